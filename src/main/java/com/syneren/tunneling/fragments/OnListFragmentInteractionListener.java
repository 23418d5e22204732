/*
 * Contract for a host that wants the server row the user tapped, given as its three identifying
 * strings.
 */
package com.syneren.tunneling.fragments;

/**
 * Receives the server tapped in the server list.
 */
public interface OnListFragmentInteractionListener {
    void onListFragmentInteraction(String country, String region, String domain);
}
