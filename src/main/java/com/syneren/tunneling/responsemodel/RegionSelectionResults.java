package com.syneren.tunneling.responsemodel;

/**
 * Carries only whether a region selection succeeded, set once at construction.
 */
public class RegionSelectionResults {

    private boolean selected;

    public RegionSelectionResults(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
