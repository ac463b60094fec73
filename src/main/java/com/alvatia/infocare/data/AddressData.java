/*
 * A plain bean with a getter and setter for each field. Every value, coordinates included, is a
 * String, so a reader must parse latitude and longitude itself, and any field is null until it is
 * set.
 */
package com.alvatia.infocare.data;

/**
 * One tracked position of the server and the address parts found for it.
 */
public class AddressData {

    private String id;
    /**
     * Kept as text exactly as received; nothing here checks that it is a number.
     */
    private String latitude;
    private String longitude;
    private String street1;
    private String area;
    private String city;
    private String state;
    private String country;
    private String country_code;
    private String zipcode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }
}
