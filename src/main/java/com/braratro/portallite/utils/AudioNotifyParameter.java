package com.braratro.portallite.utils;

/**
 * Plain holder with public fields. fileName has no accessor and is read or written directly.
 */
public class AudioNotifyParameter {

    public String fileName;
    public String aesFileName;

    public String versionNames;

    public String moorcraftrerenceno;
    public String ivkNo;

    public String getAesFileName() {
        return aesFileName;
    }

    public void setAesFileName(String aesFileName) {
        this.aesFileName = aesFileName;
    }

    public String getVersionNames() {
        return versionNames;
    }

    public void setVersionNames(String versionNames) {
        this.versionNames = versionNames;
    }

    public String getIvkNo() {
        return ivkNo;
    }

    public void setIvkNo(String ivkNo) {
        this.ivkNo = ivkNo;
    }

    public String getMoorcraftrerenceno() {
        return moorcraftrerenceno;
    }

    public void setMoorcraftrerenceno(String moorcraftrerenceno) {
        this.moorcraftrerenceno = moorcraftrerenceno;
    }

}
