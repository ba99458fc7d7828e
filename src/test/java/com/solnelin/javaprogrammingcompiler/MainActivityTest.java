/*
 * Robolectric tests that drive the main screen through its menu, Ctrl shortcuts and dialogs, then
 * check the editor text, saved preferences, chosen files and the screens it starts. start() builds
 * a fresh screen under fixed conditions, and the static helpers read the newest MaterialDialog,
 * press its buttons and idle the main looper so posted work, such as the binding's rebind, runs
 * before an assertion. RunTest and ServerDownTest import these helpers statically, so they share
 * the static main controller.
 */
package com.solnelin.javaprogrammingcompiler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Switch;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.revenuecat.purchases.Purchases;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Controller of the most recently started main screen; each start() replaces it, and tests
     * pause and resume it to play a return to that screen.
     */
    static ActivityController<MainActivity> main;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static MainActivity start() {
        // Set back to true before every start, since ServerDownTest shows a failed run leaves this
        // static field false.
        GlobalVar.retryConnection = true;
        Context app = RuntimeEnvironment.getApplication();
        // the host's part: the package gets a signature of its own, never the expected one
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // checkSignature's "flags &=" also clears FLAG_INSTALLED in the host's own copy, which stops further screens here
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_INSTALLED;
        // Tests begin on the unrooted path; the upgrade and ads tests set it to true where they
        // need the rooted dialogs.
        activity.isRooted = false;
        return activity;
    }

    static MaterialDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is a MaterialDialog still showing, so each caller also
        // asserts that a dialog is open.
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        return (MaterialDialog) dialog;
    }

    static String title() {
        return dialog().getTitleView().getText().toString();
    }

    static void click(DialogAction action) {
        dialog().getActionButton(action).performClick();
        // Idling runs what the button posted, such as a follow-up dialog, so the next assertion
        // sees it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // waits for what a background answer brings: a started screen, or a new dialog
    static Object waitForAnswer(MainActivity activity, Dialog before) throws InterruptedException {
        // Polls at most 400 times with 50 ms sleeps, about 20 seconds, because the answer comes
        // from a background network thread that posts to the main looper, and idling delivers
        // those posts. A dialog only counts when it is not the one passed in as before, so the
        // dialog already open when Run was pressed is not taken for the answer.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) return started;
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != before && latest instanceof MaterialDialog && latest.isShowing()) return latest;
            Thread.sleep(50);
        }
        throw new AssertionError("no answer");
    }

    static <T extends Activity> T open(MainActivity activity, int menuItem, Class<T> screen) {
        // Checks that the started screen is the expected class, then sets that screen up from the
        // same intent so it gets the extras the main screen put there.
        shadowOf(activity).clickMenuItem(menuItem);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String editor(MainActivity activity) {
        return activity.mViewDataBinding.editor.getText();
    }

    File file(String name, String text) throws Exception {
        // newFile throws if the name is already taken in this test's folder, so each name is
        // created once per test.
        File file = folder.newFile(name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    static void choose(MainActivity activity, int menuItem, File file) {
        // Acts as the system picker: the menu item must start an activity for result, and that
        // request is answered with RESULT_OK and the file's Uri.
        shadowOf(activity).clickMenuItem(menuItem);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static boolean ctrl(MainActivity activity, int keyCode, int meta) {
        // Sends only a key-up with Ctrl held, plus extra meta state such as META_SHIFT_ON for
        // Ctrl+Shift+N; the result says whether the screen handled the shortcut.
        return activity.onKeyUp(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, KeyEvent.META_CTRL_ON | meta));
    }

    @Test
    public void startShowsTheSampleProgram() {
        MainActivity activity = start();
        assertEquals("Sample", activity.getTitle().toString());
        assertTrue(editor(activity).contains("public class Sample"));
        // After loading, the cursor sits at the end: selection start equals the text length.
        assertEquals(editor(activity).length(), activity.mViewDataBinding.editor.getTextProcessor().getSelectionStart());
        assertNull(ShadowDialog.getLatestDialog());
        // The package signature set in start() is not the one the screen expects, and it reacts by
        // killing its process, which ShadowProcess only records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void startReopensTheLastFilesOrFallsBackToTheSample() throws Exception {
        File source = file("Hello.java", "class Hello {}\n"), input = file("input.txt", "42\n");
        prefs().edit().putString("currentSourceUri", Uri.fromFile(source).toString())
                .putString("currentInputUri", Uri.fromFile(input).toString()).commit();
        MainActivity activity = start();
        assertEquals("Hello.java", activity.getTitle().toString());
        assertEquals("class Hello {}\n", editor(activity));
        InputActivity inputScreen = open(activity, R.id.action_input, InputActivity.class);
        assertEquals("42\n", ((EditText) inputScreen.findViewById(R.id.txtInput)).getText().toString());

        // Gone.java is never created, so reopening the saved source fails, and the screen shows
        // the error dialog and falls back to the sample as on a first start.
        prefs().edit().putString("currentSourceUri", Uri.fromFile(new File(folder.getRoot(), "Gone.java")).toString()).commit();
        activity = start();
        assertEquals("Error opening source file", dialog().getContentView().getText().toString());
        assertEquals("Sample", activity.getTitle().toString());
        assertTrue(editor(activity).contains("public class Sample"));
    }

    @Test
    public void openSaveSaveAsAndNewWorkOnTheChosenFiles() throws Exception {
        MainActivity activity = start();
        File picked = file("Picked.java", "class Picked {}\n");
        choose(activity, R.id.action_open, picked);
        assertEquals("Picked.java", activity.getTitle().toString());
        assertEquals("class Picked {}\n", editor(activity));

        activity.mViewDataBinding.editor.setText("class Picked { int x; }", 1);
        // Ctrl+S saves into the file already opened, without a picker.
        assertTrue(ctrl(activity, KeyEvent.KEYCODE_S, 0));
        assertEquals("class Picked { int x; }", Files.readString(picked.toPath()));

        File copy = folder.newFile("Copy.java");
        // Save As writes the current text to the chosen file and records it as currentSourceUri,
        // so a later start reopens the copy.
        choose(activity, R.id.action_saveas, copy);
        assertEquals("class Picked { int x; }", Files.readString(copy.toPath()));
        assertEquals(Uri.fromFile(copy).toString(), prefs().getString("currentSourceUri", ""));

        File created = folder.newFile("Hello.java");
        // New builds a class template from the chosen file's name, so Hello.java gets public class
        // Hello, and writes it to that file at once.
        choose(activity, R.id.action_new, created);
        assertEquals("Hello.java", activity.getTitle().toString());
        assertTrue(editor(activity).contains("public class Hello"));
        assertEquals(editor(activity), Files.readString(created.toPath()));
    }

    @Test
    public void clearAsksFirst() {
        MainActivity activity = start();
        // Ctrl+Shift+N and the Clear menu item lead to the same question; NEGATIVE keeps the text
        // and POSITIVE empties the editor.
        assertTrue(ctrl(activity, KeyEvent.KEYCODE_N, KeyEvent.META_SHIFT_ON));
        assertEquals("Clear File", title());
        click(DialogAction.NEGATIVE);
        assertTrue(editor(activity).contains("class Sample"));
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        click(DialogAction.POSITIVE);
        assertEquals("", editor(activity));
    }

    @Test
    public void settingsAreSavedAndAppliedToTheEditor() {
        MainActivity activity = start();
        // Colour spans within the first 100 characters show highlighting is on by default.
        assertTrue(activity.mViewDataBinding.editor.getTextProcessor().getText().getSpans(0, 100, ForegroundColorSpan.class).length > 0);
        SettingsActivity settings = open(activity, R.id.action_settings, SettingsActivity.class);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.adView).getVisibility());
        EditText fontSize = settings.findViewById(R.id.txtFontSize);
        assertEquals("14", fontSize.getText().toString());
        fontSize.setText("20");
        ((Switch) settings.findViewById(R.id.switchSyntaxHighlight)).setChecked(false);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        // Up saves and finishes settings; pausing and resuming the main controller plays the
        // return, where font size 20 and the switched-off highlighting take effect.
        main.pause().resume();
        assertEquals(20f, activity.mViewDataBinding.editor.getTextProcessor().getTextSize(), 0.01);
        assertEquals(0, activity.mViewDataBinding.editor.getTextProcessor().getText().getSpans(0, 100, ForegroundColorSpan.class).length);

        settings = open(activity, R.id.action_settings, SettingsActivity.class);
        ((EditText) settings.findViewById(R.id.txtFontSize)).setText("100");
        ((EditText) settings.findViewById(R.id.txtTabSpace)).setText("two");
        settings.onBackPressed();
        // Rejected values are not stored: font size 100 and tab space "two" save 14 and 4, the
        // starting values, even though 20 was saved on the previous visit.
        assertEquals(14, prefs().getInt("fontSize", 0));
        assertEquals(4, prefs().getInt("tabSpace", 0));

        settings = open(activity, R.id.action_settings, SettingsActivity.class);
        shadowOf(settings).clickMenuItem(R.id.action_reset);
        // Reset turns highlighting back on although it was switched off and saved earlier.
        assertTrue(((Switch) settings.findViewById(R.id.switchSyntaxHighlight)).isChecked());
    }

    @Test
    public void serverStatusShowsTheErrorPageOnlyWhenThePageFails() {
        SettingsActivity settings = open(start(), R.id.action_settings, SettingsActivity.class);
        shadowOf(settings).clickMenuItem(R.id.action_server);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        WebView webView = Robolectric.buildActivity(WebActivity.class, intent).setup().get().webView;
        String statusPage = shadowOf(webView).getLastLoadedUrl();
        assertTrue(statusPage.startsWith("https://"));
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error on a sub-resource leaves the status page loaded; only a main-frame error
        // replaces it with the bundled error.html.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(false), error);
        assertEquals(statusPage, shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), error);
        assertEquals("file:///android_asset/error.html", shadowOf(webView).getLastLoadedUrl());
    }

    static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://status.example/"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void referenceSwitchesPagesAndGoesBack() {
        ReferenceActivity reference = open(start(), R.id.action_reference, ReferenceActivity.class);
        assertEquals("Quick Intro", reference.getTitle().toString());
        assertEquals(View.VISIBLE, reference.findViewById(R.id.adView).getVisibility());
        shadowOf(reference).clickMenuItem(R.id.action_tutorial);
        assertEquals("Tutorial", reference.getTitle().toString());
        assertTrue(shadowOf(reference.webView).getLastLoadedUrl().contains("tutorial"));
        shadowOf(reference).clickMenuItem(R.id.action_quick_intro);
        assertTrue(shadowOf(reference.webView).getLastLoadedUrl().contains("quick_intro"));
        shadowOf(reference).clickMenuItem(R.id.action_keyboard_shortcuts);
        assertEquals("Keyboard Shortcuts", title());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the WebView has history, Back steps back in it and the screen stays; with none
        // left, Back finishes the screen.
        shadowOf(reference.webView).setCanGoBack(true);
        reference.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(reference.webView).getGoBackInvocations());
        assertFalse(reference.isFinishing());
        shadowOf(reference.webView).setCanGoBack(false);
        reference.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(reference.isFinishing());
    }

    @Test
    public void upgradeEndsUnpaidUnlessTheStoreGrantsPremium() {
        MainActivity activity = start();
        activity.isRooted = true;
        shadowOf(activity).clickMenuItem(R.id.action_upgrade);
        assertEquals("Device is rooted", title());

        activity.isRooted = false;
        shadowOf(activity).clickMenuItem(R.id.action_upgrade);
        assertEquals("Upgrade now ($1.99)", dialog().getActionButton(DialogAction.POSITIVE).getText().toString());
        // POSITIVE buys and NEGATIVE restores; while the purchase library grants nothing, both end
        // in failure dialogs and unlock is never saved.
        click(DialogAction.POSITIVE);
        assertEquals("Purchase failed", title());
        shadowOf(activity).clickMenuItem(R.id.action_upgrade);
        click(DialogAction.NEGATIVE);
        assertEquals("Restore failed", title());
        assertFalse(prefs().getBoolean("unlock", false));

        // The finally block turns the grant off again, so a failed assertion cannot leave later
        // tests with premium.
        Purchases.grantPremiumForTest(true);
        try {
            shadowOf(activity).clickMenuItem(R.id.action_upgrade);
            click(DialogAction.POSITIVE);
            assertEquals("No Ads", title());
            click(DialogAction.POSITIVE);
        } finally {
            Purchases.grantPremiumForTest(false);
        }
        assertTrue(prefs().getBoolean("unlock", false));
        // With unlock saved, a freshly built menu hides Upgrade and a new OutputActivity hides its
        // ad banner.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_upgrade).isVisible());
        OutputActivity output = Robolectric.buildActivity(OutputActivity.class).setup().get();
        assertEquals(View.GONE, output.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void everyFifthRunShowsTheInterstitialInstead() {
        MainActivity activity = start();
        // An empty editor makes each run stop at the blank-source dialog, so runs are counted
        // without a server.
        activity.mViewDataBinding.editor.setText("", 1);
        for (int run = 1; run <= 4; run++) {
            assertTrue(ctrl(activity, KeyEvent.KEYCODE_R, 0));
            assertEquals("Source is blank.", dialog().getContentView().getText().toString());
            click(DialogAction.POSITIVE);
        }
        // adsCount is 4 after four runs; the fifth shows the interstitial instead of a dialog and
        // starts the count again at 0.
        assertEquals(4, activity.adsCount);
        shadowOf(activity).clickMenuItem(R.id.action_run);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, activity.adsCount);
    }

    @Test
    public void aboutShowsTheAppAndLibraries() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals("About Java Programming Compiler", title());
        String content = dialog().getContentView().getText().toString();
        assertTrue(content.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        assertTrue(content.contains("CodeEditor"));
    }
}
