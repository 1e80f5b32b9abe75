/*
 * Holds one payment plan as a mutable bean with no logic; every field is boxed or a String, so
 * each reads null until set, and the dates stay unparsed strings.
 */
package com.braratro.portallite.data.objects;

public class Paymentplan {

    private Integer paymentplanid;

    private String createddate;

    private String modifieddate;

    private String paymentfrequency;

    private String paymenttype;

    /**
     * A boxed Double: null if unset, and binary floating point, so a value such as 0.1 is not held
     * exactly and sums of many amounts can drift by tiny fractions.
     */
    private Double offeramount;

    public Integer getPaymentplanid() {
        return paymentplanid;
    }

    public void setPaymentplanid(Integer paymentplanid) {
        this.paymentplanid = paymentplanid;
    }

    public String getCreateddate() {
        return createddate;
    }

    public void setCreateddate(String createddate) {
        this.createddate = createddate;
    }

    public String getModifieddate() {
        return modifieddate;
    }

    public void setModifieddate(String modifieddate) {
        this.modifieddate = modifieddate;
    }

    public String getPaymentfrequency() {
        return paymentfrequency;
    }

    public void setPaymentfrequency(String paymentfrequency) {
        this.paymentfrequency = paymentfrequency;
    }

    public String getPaymenttype() {
        return paymenttype;
    }

    public void setPaymenttype(String paymenttype) {
        this.paymenttype = paymenttype;
    }

    public Double getOfferamount() {
        return offeramount;
    }

    public void setOfferamount(Double offeramount) {
        this.offeramount = offeramount;
    }

}
