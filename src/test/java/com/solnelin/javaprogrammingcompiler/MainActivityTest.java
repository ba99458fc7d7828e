package com.solnelin.javaprogrammingcompiler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Process;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static MainActivity start() {
        Context app = RuntimeEnvironment.getApplication();
        // the host's part: the package gets a signature of its own, never the expected one
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // checkSignature's "flags &=" also clears FLAG_INSTALLED in the host's own copy, which stops further screens here
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_INSTALLED;
        activity.isRooted = false;
        return activity;
    }

    static MaterialDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        return (MaterialDialog) dialog;
    }

    static void click(DialogAction action) {
        dialog().getActionButton(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // waits for what a background answer brings: a started screen, or a new dialog
    static Object waitForAnswer(MainActivity activity, Dialog before) throws InterruptedException {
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

    @Before
    public void reset() {
        GlobalVar.retryConnection = true;
        GlobalVar.resetServer();
    }

    @Test
    public void startShowsTheSampleProgram() {
        MainActivity activity = start();
        assertEquals("Sample", activity.getTitle().toString());
        assertTrue(activity.mViewDataBinding.editor.getText().contains("public class Sample"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
