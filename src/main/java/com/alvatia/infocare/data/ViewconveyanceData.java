/*
 * Mutable record for one conveyance row: mostly strings plus point, distance and claim-amount
 * doubles, each reached through a getter and setter pair. A new instance is not empty: every field
 * except attachment starts with a fixed text or number, so a getter returns that default until its
 * setter is called. The field declarations sit at the end of the class but are still initialized
 * before the object is used.
 */
package com.alvatia.infocare.data;

public class ViewconveyanceData {

    /**
     * The only field with no initializer, so it reads as null until set.
     */
    private  String attachment;

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCall_Type() {
        return call_Type;
    }

    public void setCall_Type(String call_Type) {
        this.call_Type = call_Type;
    }

    public String getEntry_Date() {
        return entry_Date;
    }

    public void setEntry_Date(String entry_Date) {
        this.entry_Date = entry_Date;
    }

    public String getCall_Number() {
        return call_Number;
    }

    public void setCall_Number(String call_Number) {
        this.call_Number = call_Number;
    }

    public String getCustomer_Name() {
        return customer_Name;
    }

    public void setCustomer_Name(String customer_Name) {
        this.customer_Name = customer_Name;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public String getLocationFrom() {
        return LocationFrom;
    }

    /**
     * Assigns without this because the parameter name differs from the field LocationFrom only in
     * case.
     */
    public void setLocationFrom(String locationFrom) {
        LocationFrom = locationFrom;
    }

    public String getLocationTO() {
        return locationTO;
    }

    public void setLocationTO(String locationTO) {
        this.locationTO = locationTO;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getComments() {
        return Comments;
    }

    /**
     * As with LocationFrom, the capitalized field Comments is distinct from the lower-case
     * parameter.
     */
    public void setComments(String comments) {
        Comments = comments;
    }

    public String getSupporting() {
        return supporting;
    }

    public void setSupporting(String supporting) {
        this.supporting = supporting;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Reads the field poin, which starts at 1.
     */
    public double getPoin() {
        return poin;
    }

    public void setPoin(double poin) {
        this.poin = poin;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getClAmount() {
        return clAmount;
    }

    public void setClAmount(double clAmount) {
        this.clAmount = clAmount;
    }

    /**
     * Text defaults such as "S.No" and "Call Number" are what getters return on an instance whose
     * setters were never called.
     */
    private String  id = "S.No";
    private String  call_Type ="Installation";
    /**
     * A fixed day-month-year string, not the current date.
     */
    private String  entry_Date = "19-09-2017";
    private String call_Number="Call Number";
    private String customer_Name = "Customer Name";
    private String startTime="StartTime";
    private String finishTime="FinishTime";
    private String  LocationFrom="LocationFrom";
    private String  locationTO="LocationTO";
    private String  mode="Mode";
    private String  type="type";
    /**
     * Starts as the text "0", while the other string fields start with word labels.
     */
    private  String  Comments ="0";
    private  String  supporting="supporting";
    private  String  remark="remark";
    /**
     * All three doubles start at 1 rather than 0, so unset numeric values read as 1.
     */
    private  double poin =1;
    private  double  distance=1;
    private  double  clAmount=1;
}
