/*
 * Mutable holder for one inventory item's name, serial number and part, each null until its setter
 * runs.
 */
package com.alvatia.infocare.data;

public class Inventory_Data
{
        /**
         * Package-private, so classes in this package can also read and write these fields
         * directly.
         */
        String inventory_Name ;
        String inventory_Sr_Number;
        String  inventory_Part;

    public String getInventory_Name() {
        return inventory_Name;
    }

    public void setInventory_Name(String inventory_Name) {
        this.inventory_Name = inventory_Name;
    }

    public String getInventory_Sr_Number() {
        return inventory_Sr_Number;
    }

    public void setInventory_Sr_Number(String inventory_Sr_Number) {
        this.inventory_Sr_Number = inventory_Sr_Number;
    }

    public String getInventory_Part() {
        return inventory_Part;
    }

    public void setInventory_Part(String inventory_Part) {
        this.inventory_Part = inventory_Part;
    }
}
