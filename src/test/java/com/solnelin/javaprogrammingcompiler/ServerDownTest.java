/*
 * Tests failover: with only the backup server started on port 8096 and the primary not started
 * here, a run gets no answer, is retried once, and ends in the Compilation Aborted dialog with
 * retryConnection false and the server swapped to localhost:8096; the next run then gets its
 * output from the backup.
 */
package com.solnelin.javaprogrammingcompiler;

import static com.solnelin.javaprogrammingcompiler.MainActivityTest.*;
import static org.junit.Assert.*;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {
    @Test
    public void noAnswerRetriesOnceThenAbortsAndSwapsToTheBackup() throws Exception {
        java.lang.Process backup = RunTest.startServer("8096");
        try {
            MainActivity activity = start();
            MaterialDialog aborted = (MaterialDialog) RunTest.run(activity, editor(activity));
            assertEquals("Compilation Aborted", aborted.getTitleView().getText().toString());
            assertFalse(GlobalVar.retryConnection);
            assertEquals("localhost:8096", GlobalVar.getServer(activity));
            click(DialogAction.POSITIVE);
            assertTrue(RunTest.output(RunTest.run(activity, editor(activity))).contains("Hello"));
        } finally {
            backup.destroy();
            backup.waitFor();
        }
    }
}
