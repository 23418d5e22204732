/*
 * Bean for one server entry. Country, region, display region, domain and the selection flag all
 * have getters and setters. The IP address and signal strength can only be read here.
 */
package com.syneren.tunneling.items;

/**
 * One entry of servers.json: country, region and display region, domain, and the list's
 * selection flag. The IP address and signal strength stay unset until a measurement fills them.
 */
public class Server {
    private String country;
    private String region;
    private String displayRegion;
    private String domain;
    /**
     * There is no setter in this class, so this reads null unless something else assigns it.
     */
    private String ipAddress;
    /**
     * A primitive double, so it reads 0.0 until it is filled.
     */
    private double signalStrength;
    /**
     * Set for the entry matching the stored country and region, as the data pump test checks.
     */
    private boolean selected;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getDisplayRegion() {
        return displayRegion;
    }

    public void setDisplayRegion(String displayRegion) {
        this.displayRegion = displayRegion;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public double getSignalStrength() {
        return signalStrength;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
