/*
 * Plain holder of a return code, a description and an untyped Object resource that readers must
 * cast.
 */
package com.braratro.portallite.data.objects;

public class ServerQueryResponse {

    public int ReturnCode;
    public String Description;
    public Object Resource;

}
