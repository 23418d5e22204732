/*
 * Callback contract letting a caller enable or disable a drawer by flag.
 */
package com.syneren.tunneling.util;

public interface DrawerLocker {
    public void setDrawerEnabled(boolean enabled);
}
