/*
 * Mutable holder of five public String fields, each starting as null and never validated. Four of
 * them have getter and setter pairs; fileName is read and written only directly.
 */
package com.braratro.portallite.utils;

public class AudioNotifyParameter {

    public String fileName;
    public String aesFileName;

    public String versionName;

    public String moorcraftReferenceNo;
    public String ivkNo;

    public String getAesFileName() {
        return aesFileName;
    }

    public void setAesFileName(String aesFileName) {
        this.aesFileName = aesFileName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getIvkNo() {
        return ivkNo;
    }

    public void setIvkNo(String ivkNo) {
        this.ivkNo = ivkNo;
    }

    public String getMoorcraftReferenceNo() {
        return moorcraftReferenceNo;
    }

    public void setMoorcraftReferenceNo(String moorcraftReferenceNo) {
        this.moorcraftReferenceNo = moorcraftReferenceNo;
    }

}
