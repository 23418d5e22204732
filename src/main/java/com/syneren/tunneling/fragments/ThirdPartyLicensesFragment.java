/*
 * Shows third-party licenses as a web page in a WebView, with a spinner visible until the page
 * first becomes visible. Like the server selection screen, it needs a host that is an
 * AppCompatActivity, a DrawerLocker and a ToolbarUpdateListener, sets the toolbar title from a
 * string resource and restores the action bar home settings when its view is destroyed.
 */
package com.syneren.tunneling.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syneren.tunneling.R;
import com.syneren.tunneling.util.DrawerLocker;

public class ThirdPartyLicensesFragment extends Fragment {

    private WebView webView;
    private FragmentActivity activity;
    private ProgressBar mProgressBar;
    private TunnelConnectedFragment.ToolbarUpdateListener listener;
    /**
     * onPageCommitVisible runs when the new page's content is about to be drawn and swaps the
     * spinner for the WebView; both fields it reads are assigned in onViewCreated before loading
     * starts.
     */
    private final WebViewClient licensesWebViewClient = new WebViewClient() {
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            mProgressBar.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.third_party_licenses, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        activity = getActivity();
        listener = (TunnelConnectedFragment.ToolbarUpdateListener) activity;

        ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((DrawerLocker) activity).setDrawerEnabled(false);

        webView = view.findViewById(R.id.third_party_licenses_webview);
        mProgressBar = view.findViewById(R.id.third_party_licenses_pb);

        final WebSettings webSettings = webView.getSettings();
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        // A cached copy is used whenever one exists, even if expired, and the network only when
        // nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDomStorageEnabled(true);

        // The client is set before loadUrl so that the first page's commit callback reaches it and
        // hides the spinner.
        webView.setWebViewClient(licensesWebViewClient);
        mProgressBar.setVisibility(View.VISIBLE);
        webView.loadUrl("https://licenses.example/");

        listener.updateToolbarHeader(false, false,
                activity.getString(R.string.menu_licenses), false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Same guard as the server selection screen: nothing is changed when the activity is
        // finishing or was never captured.
        if (null != activity && !activity.isFinishing()) {
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }
}
