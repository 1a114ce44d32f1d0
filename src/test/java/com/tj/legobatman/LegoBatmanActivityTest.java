/*
 * Starts the game activity under Robolectric on top of an SDL base class that logs, under the
 * "SDL" tag, the libraries and arguments it is given, so tests read that log to see what the
 * activity passes on. Also checks that the static sRunning flag follows the activity's lifetime
 * and what exit records get written into the game folder's port directory.
 */
package com.tj.legobatman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LegoBatmanActivityTest {
    /**
     * Nothing creates this folder beforehand, so the activity must make port itself.
     */
    private final File game = new File(Environment.getExternalStorageDirectory(), "game");

    private static ActivityController<LegoBatmanActivity> start(Intent i) {
        return Robolectric.buildActivity(LegoBatmanActivity.class, i).setup();
    }

    private static List<String> sdlLog() {
        List<String> l = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) l.add(item.msg);
        return l;
    }

    @Test public void handsLibrariesAndPathsToSdlWhileRunning() {
        ActivityController<LegoBatmanActivity> c =
                start(new Intent().putExtra("game", "/g").putExtra("save", "/g/port/save"));
        // Libraries are listed in load order; arguments are the game path followed by the save
        // path.
        assertEquals(List.of("libraries [SDL2, dxvk_d3d9, main]", "arguments [/g, /g/port/save]"), sdlLog());
        assertTrue(LegoBatmanActivity.sRunning);
        c.destroy();
        assertFalse(LegoBatmanActivity.sRunning);
    }

    @Test public void argumentsFollowTheExtrasGiven() {
        start(new Intent().putExtra("game", "/g"));
        start(new Intent());
        // Each start logs two lines, so items 1 and 3 are the two argument lines; an absent extra
        // is left out rather than passed empty.
        assertEquals(List.of("arguments [/g]", "arguments []"), List.of(sdlLog().get(1), sdlLog().get(3)));
    }

    @Test public void writesWhyTheLastProcessesEnded() throws Exception {
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        // A value with no name in the activity's reason list is written as a raw code; the file
        // lists the later-added record first and ends with a device RAM line.
        for (int reason : new int[]{ApplicationExitInfo.REASON_LOW_MEMORY, 99})
            shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                    .setReason(reason).build());
        start(new Intent().putExtra("game", game.getPath()));
        List<String> lines = Files.readAllLines(new File(game, "port/last_exit.txt").toPath());
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).contains(": reason code 99 status "));
        assertTrue(lines.get(1).contains(": reason LOW_MEMORY status "));
        assertTrue(lines.get(2).startsWith("device RAM "));
    }

    /**
     * Without exit records the port folder is still created, but no file is written.
     */
    @Test public void makesPortFolderButNoFileWithoutExitRecords() {
        start(new Intent().putExtra("game", game.getPath()));
        assertTrue(new File(game, "port").isDirectory());
        assertFalse(new File(game, "port/last_exit.txt").exists());
    }
}
