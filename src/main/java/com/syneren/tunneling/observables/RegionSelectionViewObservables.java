/*
 * Immutable triple of region, country and a selected flag. It is set once in the constructor and
 * only read afterwards, so observers never see a half-updated value.
 */
package com.syneren.tunneling.observables;

/**
 * Holder for the region selection posted to the region screen's observers.
 */
public class RegionSelectionViewObservables {
    private String region;
    private String country;
    private boolean selected;

    public RegionSelectionViewObservables(String region, String country, boolean selected) {
        this.region = region;
        this.country = country;
        this.selected = selected;
    }

    public String getRegion() {
        return region;
    }

    public String getCountry() {
        return country;
    }

    public boolean isSelected() {
        return selected;
    }
}
