/*
 * Carries one set of per-instruction rules as a mutable bean whose every field is a boxed type or
 * a String, so any value may be null until set. It validates and converts nothing: dates stay as
 * strings, times are split into separate hour and minute integers, and each min/max pair is stored
 * independently. OptionsDialogFragment reads getAllowreports() through Boolean.TRUE.equals, which
 * treats null as false; any reader that unboxes these values needs the same care.
 */
package com.braratro.portallite.data.objects;

public class Instructionrules {

    /**
     * Boxed, so null when no value was given; unboxing it straight into an int throws
     * NullPointerException.
     */
    private Integer instructiontypeid;

    private Integer instructioncode;

    private String clientname;

    private String description;

    /**
     * Boxed count with no lower or upper bound enforced here.
     */
    private Integer maxvisitsallowed;

    /**
     * The minimum and maximum delays before the first visit are separate fields; no unit is
     * recorded, and the class does not keep the minimum at or below the maximum.
     */
    private Integer mindelayuntilfirstvisit;

    private Integer maxdelayuntilfirstvisit;

    /**
     * Same shape as the first-visit pair, for later visits; each field may be null independently
     * of the other.
     */
    private Integer mindelayuntilnextvisits;

    private Integer maxdelayuntilnextvisits;

    private Integer daystoexport;

    /**
     * Three-state flag: true, false, or null when absent.
     */
    private Boolean midasexportneeded;

    /**
     * The message and its body are stored separately; either may be null or empty.
     */
    private String messagetoagent;

    private String messagetoagentbody;

    /**
     * The cut-out time is held as separate hour and minute fields with no range check, so 17:30
     * would be stored as 17 and 30.
     */
    private Integer schedulecutouthours;

    private Integer schedulecutoutminutes;

    /**
     * The cut-in time uses the same hour-and-minute split as the cut-out pair above.
     */
    private Integer schedulecutinhours;

    private Integer schedulecutinminutes;

    private Boolean ieformrequired;

    private String ieformmessage;

    /**
     * OptionsDialogFragment reads this to choose the report button label: true selects the
     * report-visit text, and false or null select the revisit text.
     */
    private Boolean allowreports;

    private String reconnectiontype;

    /**
     * Null stays distinct from false here; the class applies no default.
     */
    private Boolean enabled;

    /**
     * Timestamps are kept as raw strings; no format is parsed or checked.
     */
    private String datecreated;

    private String datelastmodified;

    public Integer getInstructiontypeid() {
        return instructiontypeid;
    }

    public void setInstructiontypeid(Integer instructiontypeid) {
        this.instructiontypeid = instructiontypeid;
    }

    public Integer getInstructioncode() {
        return instructioncode;
    }

    public void setInstructioncode(Integer instructioncode) {
        this.instructioncode = instructioncode;
    }

    public String getClientname() {
        return clientname;
    }

    public void setClientname(String clientname) {
        this.clientname = clientname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getMaxvisitsallowed() {
        return maxvisitsallowed;
    }

    public void setMaxvisitsallowed(Integer maxvisitsallowed) {
        this.maxvisitsallowed = maxvisitsallowed;
    }

    public Integer getMindelayuntilfirstvisit() {
        return mindelayuntilfirstvisit;
    }

    public void setMindelayuntilfirstvisit(Integer mindelayuntilfirstvisit) {
        this.mindelayuntilfirstvisit = mindelayuntilfirstvisit;
    }

    public Integer getMaxdelayuntilfirstvisit() {
        return maxdelayuntilfirstvisit;
    }

    public void setMaxdelayuntilfirstvisit(Integer maxdelayuntilfirstvisit) {
        this.maxdelayuntilfirstvisit = maxdelayuntilfirstvisit;
    }

    public Integer getMindelayuntilnextvisits() {
        return mindelayuntilnextvisits;
    }

    public void setMindelayuntilnextvisits(Integer mindelayuntilnextvisits) {
        this.mindelayuntilnextvisits = mindelayuntilnextvisits;
    }

    public Integer getMaxdelayuntilnextvisits() {
        return maxdelayuntilnextvisits;
    }

    public void setMaxdelayuntilnextvisits(Integer maxdelayuntilnextvisits) {
        this.maxdelayuntilnextvisits = maxdelayuntilnextvisits;
    }

    public Integer getDaystoexport() {
        return daystoexport;
    }

    public void setDaystoexport(Integer daystoexport) {
        this.daystoexport = daystoexport;
    }

    public Boolean getMidasexportneeded() {
        return midasexportneeded;
    }

    public void setMidasexportneeded(Boolean midasexportneeded) {
        this.midasexportneeded = midasexportneeded;
    }

    public String getMessagetoagent() {
        return messagetoagent;
    }

    public void setMessagetoagent(String messagetoagent) {
        this.messagetoagent = messagetoagent;
    }

    public String getMessagetoagentbody() {
        return messagetoagentbody;
    }

    public void setMessagetoagentbody(String messagetoagentbody) {
        this.messagetoagentbody = messagetoagentbody;
    }

    public Integer getSchedulecutouthours() {
        return schedulecutouthours;
    }

    public void setSchedulecutouthours(Integer schedulecutouthours) {
        this.schedulecutouthours = schedulecutouthours;
    }

    public Integer getSchedulecutoutminutes() {
        return schedulecutoutminutes;
    }

    public void setSchedulecutoutminutes(Integer schedulecutoutminutes) {
        this.schedulecutoutminutes = schedulecutoutminutes;
    }

    public Integer getSchedulecutinhours() {
        return schedulecutinhours;
    }

    public void setSchedulecutinhours(Integer schedulecutinhours) {
        this.schedulecutinhours = schedulecutinhours;
    }

    public Integer getSchedulecutinminutes() {
        return schedulecutinminutes;
    }

    public void setSchedulecutinminutes(Integer schedulecutinminutes) {
        this.schedulecutinminutes = schedulecutinminutes;
    }

    public Boolean getIeformrequired() {
        return ieformrequired;
    }

    public void setIeformrequired(Boolean ieformrequired) {
        this.ieformrequired = ieformrequired;
    }

    public String getIeformmessage() {
        return ieformmessage;
    }

    public void setIeformmessage(String ieformmessage) {
        this.ieformmessage = ieformmessage;
    }

    public Boolean getAllowreports() {
        return allowreports;
    }

    public void setAllowreports(Boolean allowreports) {
        this.allowreports = allowreports;
    }

    public String getReconnectiontype() {
        return reconnectiontype;
    }

    public void setReconnectiontype(String reconnectiontype) {
        this.reconnectiontype = reconnectiontype;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getDatecreated() {
        return datecreated;
    }

    public void setDatecreated(String datecreated) {
        this.datecreated = datecreated;
    }

    public String getDatelastmodified() {
        return datelastmodified;
    }

    public void setDatelastmodified(String datelastmodified) {
        this.datelastmodified = datelastmodified;
    }

}
