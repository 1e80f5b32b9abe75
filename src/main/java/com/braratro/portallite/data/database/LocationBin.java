/*
 * Holds one location row as read back by AppDatabaseHelper.getLocationList, with a private field,
 * getter and setter for each column except _id. It implements Serializable, so a list of these can
 * be serialized as a whole.
 */
package com.braratro.portallite.data.database;

import java.io.Serializable;

public class LocationBin implements Serializable {

    private String latLon;

    private String time;

    private String foId;

    /**
     * Read from a float column with getDouble.
     */
    private double accuracy;

    private double age;

    private String source;

    public String getSource() {
        return source;
    }

    public void setSource( String source ) {
        this.source = source;
    }

    public double getAge() {
        return age;
    }

    public void setAge( double age ) {
        this.age = age;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy( double accuracy ) {
        this.accuracy = accuracy;
    }

    public String getFoId() {
        return foId;
    }

    public void setFoId( String foId ) {
        this.foId = foId;
    }

    public String getLatLon() {
        return latLon;
    }

    public void setLatLon( String latLon ) {
        this.latLon = latLon;
    }

    public String getTime() {
        return time;
    }

    public void setTime( String time ) {
        this.time = time;
    }
}
