/*
 * Carries one account between the data layer and the screens, together with its instruction rules
 * and payment plan. The address lines, postcode, phones, notes and both flags have setters; every
 * other field has only a getter and keeps what the parser put in.
 */
package com.braratro.portallite.data.objects;

/**
 * One scheduled account as the schedules API sends it. Gson fills the fields by name; completed and
 * updated come from the local table's flags.
 */
public class AccountDataObject {

    private String moorcroftreference;

    private String debtorsname;

    private String addressline1;

    private String addressline2;

    private String addressline3;

    private String addressline4;

    private String postcode;

    private String phone1;

    private String phone2;

    /**
     * Dates stay as the text that was sent; nothing here parses them.
     */
    private String dateofbirth;

    /**
     * A boxed Double, so an absent value stays null; unboxing it, for example into formatDecimal's
     * double, throws NullPointerException, so check for null first.
     */
    private Double balance;

    private String client;

    private String clientreference;

    private String referenceline1;

    private String referenceline2;

    private String lastpaymentdate;

    /**
     * Nullable in the same way as balance.
     */
    private Double lastpaymentamount;

    private String dateoflastvisit;

    /**
     * Boxed, so null when the value is missing rather than 0.
     */
    private Integer totalpreviousvisits;

    private String visitdate;

    private String notes;

    /**
     * AccountSummaryActivity calls getReconnectiontype on this to choose the IR or NR screen, so
     * it has to be non-null by the time an account is opened.
     */
    private Instructionrules instructionrules;

    private Paymentplan paymentplan;

    /**
     * A primitive, so it is false until set.
     */
    private boolean completed;

    private boolean updated;

    public String getMoorcroftreference() {
        return moorcroftreference;
    }

    public String getDebtorsname() {
        return debtorsname;
    }

    public String getAddressline1() {
        return addressline1;
    }

    /**
     * BaseActivity.buildAddress skips empty or null lines, so clearing a line removes it from the
     * joined address.
     */
    public void setAddressline1(String addressline1) {
        this.addressline1 = addressline1;
    }

    public String getAddressline2() {
        return addressline2;
    }

    public void setAddressline2(String addressline2) {
        this.addressline2 = addressline2;
    }

    public String getAddressline3() {
        return addressline3;
    }

    public void setAddressline3(String addressline3) {
        this.addressline3 = addressline3;
    }

    public String getAddressline4() {
        return addressline4;
    }

    public void setAddressline4(String addressline4) {
        this.addressline4 = addressline4;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getDateofbirth() {
        return dateofbirth;
    }

    public Double getBalance() {
        return balance;
    }

    public String getClient() {
        return client;
    }

    public String getClientreference() {
        return clientreference;
    }

    public String getReferenceline1() {
        return referenceline1;
    }

    public String getReferenceline2() {
        return referenceline2;
    }

    public String getLastpaymentdate() {
        return lastpaymentdate;
    }

    public Double getLastpaymentamount() {
        return lastpaymentamount;
    }

    public String getDateoflastvisit() {
        return dateoflastvisit;
    }

    public Integer getTotalpreviousvisits() {
        return totalpreviousvisits;
    }

    public String getVisitdate() {
        return visitdate;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Instructionrules getInstructionrules() {
        return instructionrules;
    }

    public Paymentplan getPaymentplan() {
        return paymentplan;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isUpdated() {
        return updated;
    }

    /**
     * Like completed, this is a primitive that reads false until it is set.
     */
    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

}
