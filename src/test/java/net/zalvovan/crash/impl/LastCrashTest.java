/*
 * Checks what a start does with crashes from the previous run kept under nmscrash/dump_last. A
 * Java crash sets didCrashOnLastLoad and is shown in CrashReportDialog when the popup setting is
 * on, or deleted unshown when it is off. A saved native trace is sent once and then removed.
 * crashInThisRun makes the crash, and the next initialize acts as the next launch.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

import net.zalvovan.crash.CrashReporter;
import net.zalvovan.crash.utils.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LastCrashTest extends CrashTestBase {

    /**
     * Files from the last run live in the dump_last folder under the app's files directory.
     */
    private File lastFile(String name) {
        return new File(context.getFilesDir(), "nmscrash/dump_last/" + name);
    }

    private void crashInThisRun(String message) throws Exception {
        start();
        CrashReporter.logHandledException(new RuntimeException(message));
        // Waits for the report to reach the server so it has been handled before the next start.
        server.takeReport(10);
    }

    @Test
    public void lastCrashOpensTheDialogWhenPopupIsOn() throws Exception {
        startServer("4");
        char[] longMessage = new char[3000];
        Arrays.fill(longMessage, 'x');
        // 3000 characters, longer than the 2048 the dialog is expected to show.
        crashInThisRun(new String(longMessage));
        assertTrue(lastFile("lastCrash.stacktrace").exists());

        CrashReporter.getConfiguration(context).setLastCrashReportPopup(true);
        CrashReporter.initialize(context, "game1", "crit-app");
        assertTrue(CrashReporter.didCrashOnLastLoad());
        // The start itself launches the dialog activity, with no user step.
        Intent dialogIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CrashReportDialog.class.getName(), dialogIntent.getComponent().getClassName());

        Robolectric.buildActivity(CrashReportDialog.class, dialogIntent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ViewGroup root = (ViewGroup) shadowOf(dialog).getView();
        // The text view is reached by position: the first child, three levels down from the
        // dialog's root view.
        TextView text = (TextView) ((ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getChildAt(0);
        String header = "* Last Crash Report *\n";
        assertTrue(text.getText().toString().startsWith(header + "java.lang.RuntimeException: xxx"));
        // The 22-character header plus exactly 2048 characters of the trace: 22 + 2048 = 2070.
        assertEquals(header.length() + 2048, text.length());
        // Showing the report also deletes its file, so it is shown only once.
        assertFalse(lastFile("lastCrash.stacktrace").exists());
    }

    @Test
    public void lastCrashIsDeletedUnshownWhenPopupIsOff() throws Exception {
        startServer("4");
        crashInThisRun("last run");

        CrashReporter.initialize(context, "game1", "crit-app");
        assertTrue(CrashReporter.didCrashOnLastLoad());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(lastFile("lastCrash.stacktrace").exists());
    }

    @Test
    public void nativeCrashOfTheLastRunIsReportedOnce() throws Exception {
        startServer("3");
        start();
        String trace = "Native Crash Reason : SIGSEGV\n#00 pc 00001234 libgame.so (update+8)\n";
        // A native trace as the last run would leave it; its first line becomes exceptionName and
        // the whole text exceptionDetail.
        FileUtils.saveFile(lastFile("native.stacktrace"), trace);
        // as in a new process, the constants are in the cache only
        Field consts = CrashReporterImpl.class.getDeclaredField("consts");
        consts.setAccessible(true);
        consts.set(CrashReporterImpl.getInstance(), new HashMap<String, String>());

        CrashReporter.initialize(context, "game1", "crit-app");
        JSONObject report = server.takeReport(10);
        assertEquals("3", report.getString("type"));
        assertEquals("Native Crash Reason : SIGSEGV", report.getString("exceptionName"));
        assertEquals(trace, report.getString("exceptionDetail"));
        assertFalse(lastFile("native.stacktrace").exists());
        await(() -> CrashReportPersister.getCrashReportFiles(context, "/dump_current").length == 0);
        // Empties the queue so the check below sees only what the third start sends.
        while (server.takeReport(1) != null) {
            // the start's two send workers may both have sent it
        }

        CrashReporter.initialize(context, "game1", "crit-app");
        // The native file is gone, so another start must send nothing within two seconds.
        assertNull(server.takeReport(2));
    }
}
