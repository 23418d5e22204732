/*
 * Shows the server selection screen: it loads the stored server list, marks the server whose
 * country and display region match the saved selection, and passes the list to
 * ServerListRecyclerViewAdapter with itself as the tap listener. Taps are forwarded to the host
 * activity through ServerSelectedListener. The host must also be an AppCompatActivity, a
 * DrawerLocker and a TunnelConnectedFragment.ToolbarUpdateListener, since onViewCreated casts it
 * to each to hide the title, lock the drawer and set the toolbar header.
 */
package com.syneren.tunneling.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syneren.tunneling.R;
import com.syneren.tunneling.api.ManualServerSelectionInterface;
import com.syneren.tunneling.api.TunnelConnection;
import com.syneren.tunneling.items.Server;
import com.syneren.tunneling.util.Constants;
import com.syneren.tunneling.util.DrawerLocker;
import com.syneren.tunneling.util.JSONReader;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerSelectionFragment extends Fragment implements OnListFragmentInteractionListener,
        ManualServerSelectionInterface {

    private FragmentActivity activity;
    private TunnelConnectedFragment.ToolbarUpdateListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.server_selection, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host stored here is reused by the tap and destroy callbacks; until onViewCreated
        // runs it is null.
        activity = getActivity();
        listener = (TunnelConnectedFragment.ToolbarUpdateListener) activity;
        Context mContext = this.getContext();

        // Passes this fragment as the ManualServerSelectionInterface callback, whose results
        // arrive through onPingSpeedCalculated.
        TunnelConnection.getPingSpeed(this);
        ArrayList<Server> servers = new ArrayList<>();

        ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((DrawerLocker) activity).setDrawerEnabled(false);
        RecyclerView recyclerView = view.findViewById(R.id.files_auto_download_rv);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        servers.addAll(JSONReader.getOldServers(activity));
        // The saved selection is read from the tunnel preferences file; a missing key yields an
        // empty string.
        SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.TUNNEL_SHAREDPREF_FILE, Context.MODE_PRIVATE);
        String selectedCountry = sharedPreferences.getString(Constants.SELECTED_COUNTRY_KEY, "");
        String selectedRegion = sharedPreferences.getString(Constants.SELECTED_REGION_KEY, "");

        // Both country and display region must match, so a server in the saved country but another
        // region stays unselected.
        for (Server server : servers) {
            if(server.getCountry().equals(selectedCountry) && server.getDisplayRegion().equals(selectedRegion)){
                server.setSelected(true);
            }
        }

        // The adapter adds its scroll listener in its constructor, which works because the
        // LinearLayoutManager was set above.
        ServerListRecyclerViewAdapter adapter = new ServerListRecyclerViewAdapter(servers, recyclerView, this);
        recyclerView.setAdapter(adapter);
        listener.updateToolbarHeader(false, false,
                "Region Selection", false);
    }

    @Override
    public void onListFragmentInteraction(String country, String region, String domain) {
        // Casting null yields null, so this check also covers a host that was never captured.
        ServerSelectedListener listener = (ServerSelectedListener) activity;
        if (null != listener) {
            listener.onServerSelected(country, region, domain);
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Action bar changes are skipped when the activity is finishing or was never captured.
        if (null != activity && !activity.isFinishing()) {
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }
    public interface ServerSelectedListener {
        void onServerSelected(String country, String region, String domain);
    }

    @Override
    public void onPingSpeedCalculated(HashMap<String, String> pingData) {
    }
}
