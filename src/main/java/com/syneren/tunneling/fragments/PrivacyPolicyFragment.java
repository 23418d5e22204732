/*
 * Shows the privacy policy as a PDF inside the app. It reuses a local copy if one exists and
 * otherwise downloads it first. Once the view is created, the fragment sets up the host's toolbar
 * and drawer. A worker thread then fetches the file and posts the PDF load back to the UI thread.
 * A link handler is attached so that taps in the document are routed elsewhere. When the view is
 * destroyed, the action bar's home and up flags are reset.
 */
package com.syneren.tunneling.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.syneren.tunneling.R;
import com.syneren.tunneling.util.Constants;
import com.syneren.tunneling.util.DrawerLocker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Shows the privacy policy PDF. It is downloaded once per start of the app to
 * files/pp_pdf/privacypolicy.pdf (MainActivity deletes it at each start); links in it go through
 * ATPTurboLinkHandler.
 */
public class PrivacyPolicyFragment extends Fragment {

    private PDFView pdfView;
    /**
     * Kept in a field so that the worker thread and onDestroyView can still reach the host after
     * the view has started going away.
     */
    private FragmentActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.privacy_policy, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The casts below need a host that is an AppCompatActivity implementing DrawerLocker and
        // ToolbarUpdateListener.
        activity = getActivity();
        ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((DrawerLocker) activity).setDrawerEnabled(false);
        ((TunnelConnectedFragment.ToolbarUpdateListener) activity).updateToolbarHeader(false, false,
                activity.getString(R.string.menu_privacy_policy), false);

        pdfView = view.findViewById(R.id.pdfView);
        // File(parent, child) joins the leading slash onto the files directory, giving
        // files/pp_pdf/privacypolicy.pdf.
        final File pdfFile = new File(activity.getFilesDir(), "/pp_pdf/" + "privacypolicy.pdf");
        // The download runs on a worker thread; the PDF is shown on the UI thread afterwards.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A file already on disk is shown as it is, so only the first visit in a run
                    // goes to the network.
                    if (!pdfFile.exists()) {
                        // FileOutputStream does not create folders, so pp_pdf must exist before
                        // the stream is opened.
                        pdfFile.getParentFile().mkdirs();
                        try (InputStream in = new URL(Constants.PRIVACY_POLICY_URL).openStream();
                             OutputStream out = new FileOutputStream(pdfFile)) {
                            byte[] buffer = new byte[8192];
                            // Copies 8 KB at a time until read reports the end of the stream.
                            // Try-with-resources closes both streams even on failure.
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                        }
                    }
                    // PDFView is a view, so loading it has to happen on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The user may have left this screen during the download. In that case
                            // the fragment is detached and nothing is loaded into a dead view.
                            if (isAdded()) {
                                pdfView.fromFile(pdfFile)
                                        .linkHandler(new ATPTurboLinkHandler(pdfView, activity))
                                        .load();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure, whether network, file or URL, is logged and reported to
                    // Crashlytics, and the screen stays without a document.
                    Log.e("APSI", "" + e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // When the activity is finishing, its action bar is skipped and left alone.
        if (null != activity && !activity.isFinishing()) {
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }
}
