package com.solnelin.javaprogrammingcompiler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static MainActivity start() {
        Context app = RuntimeEnvironment.getApplication();
        // the host's part: the package gets a signature of its own, never the expected one
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsTheSampleProgram() {
        MainActivity activity = start();
        assertEquals("Sample", activity.getTitle().toString());
        assertTrue(activity.mViewDataBinding.editor.getText().contains("public class Sample"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
