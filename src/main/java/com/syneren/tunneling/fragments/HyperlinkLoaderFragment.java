/*
 * Shows a web page inside the app for a link passed in as the "weburl" argument. Once the view
 * exists, the fragment sets up the host's toolbar and drawer, then loads the page into a WebView
 * that follows links itself. The host's back handling calls onBackPressed first and pops the
 * screen only when it returns false. That ties back presses to the WebView's own history.
 */
package com.syneren.tunneling.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syneren.tunneling.R;
import com.syneren.tunneling.util.DrawerLocker;

/**
 * Shows the "weburl" argument, a link tapped in the privacy policy PDF, in a WebView. Links on
 * the page open in the same view, so back walks its history first.
 */
public class HyperlinkLoaderFragment extends Fragment {

    /**
     * Stays null until onViewCreated runs, which is why onBackPressed checks for null before using
     * it.
     */
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hyperlink_loader, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The host must be an AppCompatActivity that also implements DrawerLocker and
        // ToolbarUpdateListener. Any other host fails here with a ClassCastException.
        FragmentActivity activity = getActivity();
        ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((DrawerLocker) activity).setDrawerEnabled(false);
        ((TunnelConnectedFragment.ToolbarUpdateListener) activity).updateToolbarHeader(true, false, null, false);

        webView = view.findViewById(R.id.hyperlink_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps link clicks inside this WebView instead of handing them to
        // another app, which builds the history that onBackPressed walks.
        webView.setWebViewClient(new WebViewClient());
        // The arguments bundle must be set and hold "weburl", or this line throws.
        webView.loadUrl(getArguments().getString("weburl"));
    }

    /**
     * Goes one page back in the web history and returns true, or returns false when there is
     * none, so that the activity pops this screen.
     */
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
