package com.alvolor.applicationexitinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ApplicationExitInfoPluginTest {
    private static final String TRACE = "----- pid 1 -----\n"
            + "\"Signal Catcher\" daemon prio=10\n"
            + "  at java.lang.Object.wait(Native Method)\n"
            + "\"main\" prio=5 tid=1 Blocked\n"
            + "  | group=\"main\"\n"
            + "  at android.os.MessageQueue.nativePollOnce(Native Method)\n"
            + "  at android.os.MessageQueue.next(MessageQueue.java:335)\n"
            + "  at android.os.Looper.loop(Looper.java:183)\n"
            + "  at android.app.ActivityThread.main(ActivityThread.java:7656)\n"
            + "  at java.lang.reflect.Method.invoke(Native Method)\n"
            + "  at com.alvolor.game.Saver.save(Saver.java:42)\n"
            + "  at com.alvolor.game.Menu.onClick(Menu.java:10)\n"
            + "\"Thread-2\" prio=5\n"
            + "  at com.alvolor.game.Other.run(Other.java:1)\n";

    private static AnrTraceParser.AnrReport parse(String trace) {
        return AnrTraceParser.parseAnrTrace(new ByteArrayInputStream(trace.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void exitReasonsReachUnityWithTheAnrTrace() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        UnityPlayer.currentActivity = activity;
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setReason(4).setPid(11)
                .setProcessName("com.alvolor.pocketfamily").setTimestamp(1000).build());
        shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setReason(6).setPid(12)
                .setProcessName("com.alvolor.pocketfamily").setDescription("Input dispatching timed out").setTimestamp(2000)
                .setTraceInputStream(new ByteArrayInputStream(TRACE.getBytes(StandardCharsets.UTF_8))).build());

        JSONObject result = new JSONObject(ApplicationExitInfoPlugin.getApplicationExitInfo(0));

        assertTrue(result.getBoolean("success"));
        JSONArray reasons = result.getJSONArray("exitInfoList");
        assertEquals(2, reasons.length());
        for (int i = 0; i < 2; i++) {
            JSONObject reason = reasons.getJSONObject(i);
            if (reason.getInt("reason") == 6) {
                assertEquals("ANR", reason.getString("reasonString"));
                assertEquals("Input dispatching timed out", reason.getString("description"));
                assertEquals("com.alvolor.game.Saver.save(Saver.java:42)", reason.getString("anrName"));
                assertEquals("  at android.os.MessageQueue.nativePollOnce(Native Method)\\n"
                        + "  at android.os.MessageQueue.next(MessageQueue.java:335)\\n"
                        + "  at android.os.Looper.loop(Looper.java:183)\\n"
                        + "... [system loops skipped] ...\\n"
                        + "  at com.alvolor.game.Saver.save(Saver.java:42)\\n"
                        + "  at com.alvolor.game.Menu.onClick(Menu.java:10)", reason.getString("anrStackTrace"));
            } else {
                assertEquals("CRASH", reason.getString("reasonString"));
                assertEquals(11, reason.getInt("pid"));
                assertEquals("", reason.getString("anrName"));
            }
        }
    }

    @Test
    public void withoutAnActivityAnErrorComesBack() throws Exception {
        UnityPlayer.currentActivity = null;

        JSONObject result = new JSONObject(ApplicationExitInfoPlugin.getApplicationExitInfo(5));

        assertFalse(result.getBoolean("success"));
        assertTrue(result.getString("error").startsWith("Error retrieving exit info"));
    }

    @Test
    public void anAppFrameAmongTheTopFramesNamesTheAnr() {
        AnrTraceParser.AnrReport report = parse("\u201Cmain\u201D prio=5\n  at com.alvolor.game.Loop.tick(Loop.java:3)\n"
                + "  native: #00 pc 0001 /system/lib64/libc.so\n  at android.os.Handler.dispatchMessage(Handler.java:1)\n");

        assertEquals("com.alvolor.game.Loop.tick(Loop.java:3)", report.anrName);
        assertEquals("  at com.alvolor.game.Loop.tick(Loop.java:3)\\n  native: #00 pc 0001 /system/lib64/libc.so\\n"
                + "  at android.os.Handler.dispatchMessage(Handler.java:1)", report.stackTrace);
    }

    @Test
    public void onlySystemFramesNameTheAnrAfterTheTopFrame() {
        StringBuilder trace = new StringBuilder("\"main\" prio=5\n");
        for (int i = 0; i < 120; i++) {
            trace.append("  at android.os.Frame").append(i).append(".run(Frame.java:1)\n");
        }
        trace.append("  at com.alvolor.game.Late.run(Late.java:1)\n");

        AnrTraceParser.AnrReport report = parse(trace.toString());

        // the 100-line cap ends the scan before the late app frame
        assertEquals("android.os.Frame0.run(Frame.java:1)", report.anrName);
        assertFalse(report.stackTrace.contains("Late"));
        assertEquals("Unknown ANR", AnrTraceParser.parseAnrTrace(null).anrName);
        assertEquals("Unknown ANR", parse("\"Binder\" prio=5\n  at com.alvolor.game.A.b(A.java:1)\n").anrName);
    }

    @Test
    public void framesAfterTheFirstAppFrameStopAtFifteen() {
        StringBuilder trace = new StringBuilder("\"main\" prio=5\n");
        for (int i = 0; i < 20; i++) {
            trace.append("  at com.alvolor.game.F").append(i).append(".run(F.java:1)\n");
        }

        String[] lines = parse(trace.toString()).stackTrace.split("\\\\n");

        assertEquals(16, lines.length);
        assertEquals("  at com.alvolor.game.F15.run(F.java:1)", lines[15]);
    }

    @Test
    public void textIsEscapedForJson() {
        assertEquals("a\\\"b\\\\c\\nd\\re\\tf g", AnrTraceParser.escapeJson("a\"b\\c\nd\re\tf\u0001g"));
        assertTrue(AnrTraceParser.isAppFrame("at com.alvolor.game.A.b(A.java:1)"));
        assertFalse(AnrTraceParser.isAppFrame("native: #01 pc 0002 /apex/com.android.art/lib64/libart.so"));
    }
}
