package com.braratro.portallite.data.objects;

import com.braratro.portallite.utils.AppUtils;

/**
 * A post waiting in the server_query table: the relative path, its JSON body, the method type
 * (0 GET, otherwise POST), when it was queued and an optional JPEG sent as multipart.
 */
public class ServerQuery {

    private int id;
    private String query;
    private String data;
    private int type;
    private String date;
    private byte[] image;

    public ServerQuery(String query, String data, int type) {
        this(query, data, type, null);
    }

    public ServerQuery(String query, String data, int type, byte[] image) {
        this(0, query, data, type, AppUtils.getTodayDate(AppUtils.SQL_DATETIME_FORMAT), image);
    }

    public ServerQuery(int id, String query, String data, int type, String date, byte[] image) {
        this.id = id;
        this.query = query;
        this.data = data;
        this.type = type;
        this.date = date;
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public String getQuery() {
        return query;
    }

    public String getData() {
        return data;
    }

    public int getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public byte[] getImage() {
        return image;
    }
}
