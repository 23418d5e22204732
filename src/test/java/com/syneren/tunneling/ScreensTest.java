/*
 * Robolectric tests for the drawer's screens. Each test launches MainActivity afresh and walks a
 * screen through TestApp helpers and shadows. The contact form tests validation messages and the
 * mail intent. The privacy policy tests its PDF and link routing. The licences page tests its
 * progress state. The about dialog tests recreation. Back and quit handling are tested from the
 * drawer, sub-screens and home. Finally, the home and region view models are built directly on
 * real or failing data sources to test what they post.
 */
package com.syneren.tunneling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;
import com.shockwave.pdfium.PdfDocument;
import com.syneren.tunneling.activity.MainActivity;
import com.syneren.tunneling.fragments.ATPTurboInfoFragment;
import com.syneren.tunneling.fragments.ATPTurboLinkHandler;
import com.syneren.tunneling.fragments.HyperlinkLoaderFragment;
import com.syneren.tunneling.fragments.PrivacyPolicyFragment;
import com.syneren.tunneling.fragments.TunnelConnectedFragment;
import com.syneren.tunneling.items.NoDefaultSpinner;
import com.syneren.tunneling.model.HomeViewNativeDataSource;
import com.syneren.tunneling.model.RegionSelectionDataSource;
import com.syneren.tunneling.observables.HomeViewSpeedObservables;
import com.syneren.tunneling.observables.RegionSelectionViewObservables;
import com.syneren.tunneling.repository.HomeViewRepository;
import com.syneren.tunneling.repository.RegionSelectionRepository;
import com.syneren.tunneling.responsemodel.Result;
import com.syneren.tunneling.responsemodel.TunnelServer;
import com.syneren.tunneling.responsemodel.TunnelSpeed;
import com.syneren.tunneling.viewmodel.HomeViewModel;
import com.syneren.tunneling.viewmodel.RegionSelectionViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;

/** JOBS 6 to 10 and 12: the drawer's screens, back and quit, and the view models. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Kept so that a test can recreate the activity. The activity field is read once from it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestApp.newProcess();
        controller = TestApp.launch();
        activity = controller.get();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.Container);
    }

    private void type(int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    /**
     * Clicks submit and returns the message of the newest dialog, dismissing it so the next call
     * sees a new one. The final assertNull relies on the dismissed dialog no longer being
     * reported.
     */
    private String submitAndReadMessage() {
        activity.findViewById(R.id.submit_button).performClick();
        TestApp.idle();
        String message = TestApp.latestDialogMessage();
        if (message != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        return message;
    }

    @Test
    public void contactFormChecksItsFieldsSendsTheMailAndResets() {
        TestApp.drawerItem(activity, R.id.menu_go_contactsupport);
        NoDefaultSpinner reason = activity.findViewById(R.id.reason_spinner);
        // With nothing picked, the spinner reports -1 and shows its prompt text.
        assertEquals(-1, reason.getSelectedItemPosition());
        assertEquals("Select a reason", ((TextView) reason.getSelectedView()).getText().toString());

        // No reason picked, then an empty last name.
        type(R.id.first_name_edittext, "Ada");
        type(R.id.last_name_edittext, "Lovelace");
        type(R.id.emailid_edittext, "ada@example.com");
        type(R.id.phonenumber_edittext, "2015550123");
        // Every text field is filled, so the missing reason alone causes this message.
        assertEquals("Please fill in all required fields.", submitAndReadMessage());
        // Item 2 is "Product Demo", which later appears in the mail body.
        reason.setSelection(2);
        TestApp.idle();
        assertEquals("Product Demo", ((TextView) reason.getSelectedView()).getText().toString());
        // A single space counts as empty, so the fields are trimmed before the check.
        type(R.id.last_name_edittext, " ");
        assertEquals("Please fill in all required fields.", submitAndReadMessage());
        type(R.id.last_name_edittext, "Lovelace");

        // An address with no dot in its domain is rejected.
        type(R.id.emailid_edittext, "ada@example");
        assertEquals("Please enter a valid e-mail address.", submitAndReadMessage());
        type(R.id.emailid_edittext, "ada@example.com");
        // Nine digits are rejected, because exactly ten are required.
        type(R.id.phonenumber_edittext, "201555012");
        assertEquals("Please enter a phone number of 10 digits.", submitAndReadMessage());

        type(R.id.phonenumber_edittext, "2015550123");
        type(R.id.company_name_edittext, "Analytical Engines");
        type(R.id.comments_edittext, "Please get in touch.");
        activity.findViewById(R.id.receive_phone_calls_check).performClick();
        // No dialog means the form passed and the mail chooser was started.
        assertNull(submitAndReadMessage());

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(Uri.parse("mailto:"), email.getData());
        assertEquals("support@tunnelvendor.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Support request", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The ten digits are formatted as +1 201-555-0123. The ticked checkbox adds the final
        // call-back line.
        assertEquals("First name: Ada\nLast name: Lovelace\nCompany: Analytical Engines\nE-mail: ada@example.com"
                        + "\nPhone: +1 201-555-0123\nReason: Product Demo\nComments: Please get in touch.\nPlease call me back.",
                email.getStringExtra(Intent.EXTRA_TEXT));

        // Even a cancelled chooser resets the form. The fields are cleared and the spinner goes
        // back to -1, which setting its adapter again does.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        TestApp.idle();
        assertEquals("", TestApp.text(activity, R.id.first_name_edittext));
        assertEquals("", TestApp.text(activity, R.id.emailid_edittext));
        assertEquals("", TestApp.text(activity, R.id.phonenumber_edittext));
        assertEquals(-1, reason.getSelectedItemPosition());
    }

    @Test
    public void privacyPolicyShowsThePdfAndRoutesItsLinks() throws Exception {
        TestApp.drawerItem(activity, R.id.menu_go_privacypolicy);
        // Without a validated network, the screen is refused and a dialog is shown.
        assertEquals("No Internet connection. Please connect to the Internet and try again.", TestApp.latestDialogMessage());
        assertFalse(shown() instanceof PrivacyPolicyFragment);

        // The policy's host can't be reached from here: the test puts the file in place, as a
        // finished download leaves it, after the start has deleted the previous one.
        Thread.sleep(300);
        File pdf = new File(activity.getFilesDir(), "pp_pdf/privacypolicy.pdf");
        pdf.getParentFile().mkdirs();
        // A minimal PDF header and trailer are enough. Because the file exists, the fragment skips
        // the download.
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        TestApp.validatedNetwork();
        TestApp.drawerItem(activity, R.id.menu_go_privacypolicy);
        assertTrue(shown() instanceof PrivacyPolicyFragment);
        assertEquals("Privacy Policy", TestApp.text(activity, R.id.header_text));
        // The view opens the file and hands it to pdfium, whose native part is Android-only: the
        // load ends there, not at a missing file.
        TestApp.waitFor("PDF load", () -> pdfLoadError() != null);
        // An UnsatisfiedLinkError from nativeOpenDocument shows that the file was found and handed
        // to pdfium, since this host cannot run pdfium's native code.
        assertTrue(pdfLoadError() instanceof UnsatisfiedLinkError);
        assertTrue(pdfLoadError().getMessage().contains("nativeOpenDocument"));
        assertTrue(pdf.exists());
        PDFView pdfView = activity.findViewById(R.id.pdfView);

        // The link handler the screen gives its PDF view: a web link opens the in-app page on top
        // of the PDF; back walks the page's history first.
        ATPTurboLinkHandler links = new ATPTurboLinkHandler(pdfView, activity);
        links.handleLinkEvent(link("https://tunnelvendor.example/terms", null));
        TestApp.idle();
        assertTrue(shown() instanceof HyperlinkLoaderFragment);
        WebView web = activity.findViewById(R.id.hyperlink_webview);
        assertEquals("https://tunnelvendor.example/terms", shadowOf(web).getLastLoadedUrl());
        // The user follows a link on the page.
        shadowOf(web).pushEntryToHistory("https://tunnelvendor.example/terms");
        shadowOf(web).pushEntryToHistory("https://tunnelvendor.example/terms/more");
        activity.onBackPressed();
        TestApp.idle();
        assertTrue(shown() instanceof HyperlinkLoaderFragment);
        // One goBack and still the same screen: the WebView consumed the back press.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // The toolbar's back icon pops the web page and returns to the PDF.
        activity.findViewById(R.id.back_icon_view).performClick();
        TestApp.idle();
        assertTrue(shown() instanceof PrivacyPolicyFragment);

        // Other schemes go to an outside app.
        Intent mail = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:privacy@tunnelvendor.example"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Mail";
        // A registered handler lets the mailto intent resolve. Without it, there would be nothing
        // to start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        links.handleLinkEvent(link("mailto:privacy@tunnelvendor.example", null));
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("mailto:privacy@tunnelvendor.example"), started.getData());
    }

    /**
     * Finds the throwable that PDFView logged with "load pdf error". It returns null until the
     * background load has failed.
     */
    private static Throwable pdfLoadError() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PDFView")) {
            if (item.msg.equals("load pdf error")) {
                return item.throwable;
            }
        }
        return null;
    }

    private static LinkTapEvent link(String uri, Integer page) {
        RectF bounds = new RectF(0, 0, 10, 10);
        // A null page with a URI marks the link as a web or mail link, not an in-document jump.
        // The bounds and coordinates do not matter here.
        return new LinkTapEvent(1, 1, 1, 1, bounds, new PdfDocument.Link(bounds, page, uri));
    }

    @Test
    public void licencesPageShowsAProgressBarUntilItShows() {
        TestApp.drawerItem(activity, R.id.menu_licenses);
        assertEquals("No Internet connection. Please connect to the Internet and try again.", TestApp.latestDialogMessage());

        TestApp.validatedNetwork();
        TestApp.drawerItem(activity, R.id.menu_licenses);
        assertEquals("Third-Party Licenses", TestApp.text(activity, R.id.header_text));
        WebView web = activity.findViewById(R.id.third_party_licenses_webview);
        View progress = activity.findViewById(R.id.third_party_licenses_pb);
        assertEquals("https://licenses.example/", shadowOf(web).getLastLoadedUrl());
        // Until the page commits, only the progress bar shows, and the WebView stays invisible.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());

        // The host renders nothing, so the client's callback is called directly, as a visible page
        // would trigger it.
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, "https://licenses.example/");
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void aboutDialogShowsTheVersionsClosesAndComesBackAfterRecreation() {
        TestApp.drawerItem(activity, R.id.menu_go_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Tunneling", ((TextView) about.findViewById(R.id.app_name_value)).getText().toString());
        assertEquals("1.0", ((TextView) about.findViewById(R.id.app_version_value)).getText().toString());
        assertEquals("1", ((TextView) about.findViewById(R.id.build_version_value)).getText().toString());
        // The client and server versions are fixed strings read from the dialog's views.
        assertEquals("86b911b", ((TextView) about.findViewById(R.id.client_version_value)).getText().toString());
        assertEquals("619c208", ((TextView) about.findViewById(R.id.server_version_value)).getText().toString());
        about.findViewById(R.id.about_close_button_view).performClick();
        assertFalse(about.isShowing());

        TestApp.drawerItem(activity, R.id.menu_go_about);
        // Recreating with the dialog open must show it again as a new Dialog instance, not the old
        // one.
        controller.recreate();
        TestApp.idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != about && again.isShowing());
        assertEquals("619c208", ((TextView) again.findViewById(R.id.server_version_value)).getText().toString());
    }

    @Test
    public void backClosesTheDrawerLeavesSubScreensAndAsksToQuitAtHome() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The host draws no frames, so the test steps the drawer's slide as drawing would.
        activity.findViewById(R.id.nav_icon_view).performClick();
        TestApp.waitFor("drawer open", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        // With the drawer open, back only closes it, and the home screen stays.
        activity.onBackPressed();
        TestApp.waitFor("drawer closed", () -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(GravityCompat.START);
        });
        assertTrue(shown() instanceof TunnelConnectedFragment);

        TestApp.drawerItem(activity, R.id.menu_atp_info);
        assertTrue(shown() instanceof ATPTurboInfoFragment);
        // The toolbar's back icon leads from one sub-screen to the one below, and on home.
        TestApp.drawerItem(activity, R.id.menu_go_contactsupport);
        activity.findViewById(R.id.back_icon_view).performClick();
        TestApp.idle();
        assertTrue(shown() instanceof ATPTurboInfoFragment);
        activity.findViewById(R.id.back_icon_view).performClick();
        TestApp.idle();
        assertTrue(shown() instanceof TunnelConnectedFragment);

        // At home, back asks before quitting. The negative button keeps the activity, and the
        // positive one finishes it.
        activity.onBackPressed();
        TestApp.idle();
        assertEquals("Do you want to quit?", TestApp.latestDialogMessage());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        TestApp.idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewModelsPostWhatTheirRepositoriesGive() {
        Application app = RuntimeEnvironment.getApplication();
        HomeViewModel home = new HomeViewModel(app, HomeViewRepository.getInstance(new HomeViewNativeDataSource()));
        // A successful start on "::1" with MTU 1500 posts a progress of 25.
        home.initTunnelServer("::1", 1500);
        assertEquals(25, home.getInitResult().getValue().getTunnelConnectionProgress());
        home.getDisplayData();
        HomeViewSpeedObservables speed = speedPosted(home);
        // The speed figures are posted as text with two decimals.
        assertEquals("2.90", speed.getReadBytes());
        assertEquals("1.10", speed.getWrittenBytes());

        // The repository is built through its constructor by reflection, not getInstance, so this
        // instance wraps the failing source.
        HomeViewModel failing = new HomeViewModel(app, ReflectionHelpers.callConstructor(HomeViewRepository.class,
                ClassParameter.from(HomeViewNativeDataSource.class, new HomeViewNativeDataSource() {
                    @Override
                    public Result<TunnelServer> initTunnelServer(String conf, int mtu) {
                        // The raw Error can be returned as Result<TunnelServer> because Error
                        // extends the raw Result.
                        return new Result.Error(100);
                    }

                    @Override
                    public Result<TunnelSpeed> getSpeedData() {
                        return new Result.Error(100);
                    }
                })));
        failing.initTunnelServer("::1", 1500);
        // On an error, progress is 0 and both speeds show "--".
        assertEquals(0, failing.getInitResult().getValue().getTunnelConnectionProgress());
        failing.getDisplayData();
        assertEquals("--", speedPosted(failing).getReadBytes());
        assertEquals("--", speedPosted(failing).getWrittenBytes());

        RegionSelectionViewModel region = new RegionSelectionViewModel(app,
                RegionSelectionRepository.getInstance(new RegionSelectionDataSource()));
        // The region posted back carries the same region and country, marked as selected.
        region.selectRegion("West", "North America");
        RegionSelectionViewObservables selected = region.getRegionSelectionResults().getValue();
        assertEquals("West", selected.getRegion());
        assertEquals("North America", selected.getCountry());
        assertTrue(selected.isSelected());
    }

    private static HomeViewSpeedObservables speedPosted(HomeViewModel model) {
        // Reads the private LiveData by field name, so renaming that field breaks this helper.
        LiveData<HomeViewSpeedObservables> speed = ReflectionHelpers.getField(model, "homeViewSpeedResults");
        return speed.getValue();
    }
}
