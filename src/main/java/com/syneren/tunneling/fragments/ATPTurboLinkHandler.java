package com.syneren.tunneling.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syneren.tunneling.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;

public class ATPTurboLinkHandler implements LinkHandler {

    private static final String TAG = ATPTurboLinkHandler.class.getSimpleName();
    private PDFView pdfView;
    FragmentActivity activity;
    /**
     * Reassigned from the activity on each web-link tap.
     */
    FragmentManager mFragManager;

    public ATPTurboLinkHandler(PDFView pdfView,FragmentActivity activity) {
        this.pdfView = pdfView;
        this.activity=activity;
    }

    @Override
    public void handleLinkEvent(LinkTapEvent event) {
        String uri = event.getLink().getUri();
        Integer page = event.getLink().getDestPageIdx();
        // A null or empty URI falls through to the page index.
        if (uri != null && !uri.isEmpty()) {
            if( uri.startsWith("http://") || uri.startsWith("https://") ) {

                mFragManager = activity.getSupportFragmentManager();
                FragmentTransaction ft = mFragManager.beginTransaction();
                HyperlinkLoaderFragment hyperlinkLoaderFragment = new HyperlinkLoaderFragment();
                Bundle args = new Bundle();
                // The "link" key carries the value "url" and the "weburl" key carries the tapped
                // address.
                args.putString("link","url");
                args.putString("weburl",uri);
                hyperlinkLoaderFragment.setArguments(args);
                // Replacing R.id.Container and adding a back-stack entry lets Back return to the
                // PDF.
                ft.replace(R.id.Container, hyperlinkLoaderFragment, "Hyperlinks Loader");
                ft.addToBackStack("Hyperlinks Loader");
                ft.commit();
            }
            else {
                handleUri(uri);
            }
        } else if (page != null) {
            handlePage(page);
        }
    }

    private void handleUri(String uri) {
        Uri parsedUri = Uri.parse(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
        Context context = pdfView.getContext();
        // resolveActivity guards against ActivityNotFoundException. When no app matches, only a
        // warning is logged.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Log.w(TAG, "No activity found for URI: " + uri);
        }
    }

    private void handlePage(int page) {
        pdfView.jumpTo(page);
    }
}
