/*
 * End-to-end tests that run programs against a local compile server process: one server is started
 * on port 8095 before all tests and stopped after them, and each test types source into the
 * editor, presses Run and waits for either the output screen's intent or a new dialog.
 * MainActivityTest's helpers are reused, so start() and the dialog helpers behave as there.
 */
package com.solnelin.javaprogrammingcompiler;

import static com.solnelin.javaprogrammingcompiler.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class RunTest {
    static java.lang.Process server;

    // the compile server stand-in, on the given port of this machine
    static java.lang.Process startServer(String port) throws Exception {
        // Runs the server's source file straight through the current JDK's java launcher, relative
        // to the working directory, with stderr merged so one reader sees everything.
        java.lang.Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/CompileServer.java", port).redirectErrorStream(true).start();
        // Waits for the server's first line and requires it to name the port, so tests begin only
        // after the server has reported it.
        assertTrue(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine().contains(port));
        return process;
    }

    @BeforeClass
    public static void startPrimary() throws Exception {
        server = startServer("8095");
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.destroy();
        // waitFor keeps the server from outliving the test class.
        server.waitFor();
    }

    static Object run(MainActivity activity, String source) throws InterruptedException {
        activity.mViewDataBinding.editor.setText(source, 1);
        // The dialog open before Run is noted so waitForAnswer does not take it for the answer.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(R.id.action_run);
        return waitForAnswer(activity, before);
    }

    static String output(Object answer) {
        // A dialog answer fails here with the dialog in the message; OUTPUT carries the program's
        // output text.
        assertTrue("output screen expected, got " + answer, answer instanceof Intent);
        return ((Intent) answer).getStringExtra("OUTPUT");
    }

    static String program(String body) {
        // program("System.out.println(6 * 7);") gives a class Sample whose main prints 42.
        return "public class Sample { public static void main(String[] args) throws Exception { " + body + " } }";
    }

    @Test
    public void runShowsTheProgramOutput() throws Exception {
        MainActivity activity = start();
        Intent intent = (Intent) run(activity, editor(activity));
        assertEquals(OutputActivity.class.getName(), intent.getComponent().getClassName());
        OutputActivity output = Robolectric.buildActivity(OutputActivity.class, intent).setup().get();
        String page = shadowOf(output.webView).getLastLoadDataWithBaseURL().data;
        // pre-wrap shows word wrap is on by default; turning it off saves wordwrap=false and
        // reloads the page without it.
        assertTrue(page.contains("Hello, World!") && page.contains("pre-wrap"));
        shadowOf(output).clickMenuItem(R.id.action_wordwrap_off);
        assertFalse(prefs().getBoolean("wordwrap", true));
        assertFalse(shadowOf(output.webView).getLastLoadDataWithBaseURL().data.contains("pre-wrap"));
        assertTrue(output(run(activity, program("System.out.println(6 * 7);"))).contains("42"));
    }

    @Test
    public void rootedDeviceRunsAfterTheAdsDialog() throws Exception {
        MainActivity activity = start();
        activity.isRooted = true;
        shadowOf(activity).clickMenuItem(R.id.action_run);
        // On the rooted path Run stops at this dialog, and output arrives only after POSITIVE, so
        // waiting starts from this dialog.
        assertEquals("Cannot load ads", title());
        Dialog adsDialog = dialog();
        click(DialogAction.POSITIVE);
        assertTrue(output(waitForAnswer(activity, adsDialog)).contains("Hello, World!"));
    }

    @Test
    public void programReadsTheSavedInput() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_input);
        ActivityController<InputActivity> input = Robolectric.buildActivity(InputActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        ((EditText) input.get().findViewById(R.id.txtInput)).setText("Ada\nLovelace\n");
        input.pause();
        String source = program("java.util.Scanner in = new java.util.Scanner(System.in);"
                + " System.out.println(in.nextLine() + '+' + in.nextLine());");
        // The first run with saved input answers with an Input dialog; after NEGATIVE the next run
        // gets the file as standard input, and in.nextLine() + '+' joins the two lines as
        // Ada+Lovelace.
        MaterialDialog warning = (MaterialDialog) run(activity, source);
        assertEquals("Input", warning.getTitleView().getText().toString());
        click(DialogAction.NEGATIVE);
        assertTrue(output(run(activity, source)).contains("Ada+Lovelace"));
    }

    @Test
    public void errorsAreShown() throws Exception {
        MainActivity activity = start();
        activity.mViewDataBinding.editor.setText("", 1);
        shadowOf(activity).clickMenuItem(R.id.action_run);
        assertEquals("Source is blank.", dialog().getContentView().getText().toString());

        assertTrue(output(run(activity, "public class Sample { int x = ; }")).contains("error: illegal start of expression"));

        // The endless loop comes back as a dialog with the termination message, not as output.
        MaterialDialog killed = (MaterialDialog) run(activity, program("while (true) { }"));
        assertEquals("Your program is taking too much resources and has been terminated!",
                killed.getContentView().getText().toString());
    }
}
