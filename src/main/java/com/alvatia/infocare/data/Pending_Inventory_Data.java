/*
 * A record made only of strings. It has no constructor arguments and no checks, so each field
 * keeps whatever its setter was given and stays null until then.
 */
package com.alvatia.infocare.data;

/**
 * One inventory item assigned to the employee (pending or active), as the server lists it.
 */
public class Pending_Inventory_Data {

    /**
     * Values are stored exactly as passed in, without trimming or validation.
     */
    private String assign_by;
    private String part_number;
    private String against_call;
    private String customer_name;
    private String courier_name;
    private String tracking_number;
    private String product_name;
    private String description;
    private String serial_number;
    private String conditions;
    private String item_id;

    public String getAssign_by() {
        return assign_by;
    }

    public void setAssign_by(String assign_by) {
        this.assign_by = assign_by;
    }

    public String getPart_number() {
        return part_number;
    }

    public void setPart_number(String part_number) {
        this.part_number = part_number;
    }

    public void setAgainst_call(String against_call) {
        this.against_call = against_call;
    }

    public void setCustomer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public void setCourier_name(String courier_name) {
        this.courier_name = courier_name;
    }

    public void setTracking_number(String tracking_number) {
        this.tracking_number = tracking_number;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    public String getItem_id() {
        return item_id;
    }

    public void setItem_id(String item_id) {
        this.item_id = item_id;
    }
}
