package com.tj.legobatman;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.List;

import org.libsdl.app.SDLActivity;

/**
 * This activity hosts the game through SDL and receives the game and save paths from the launcher.
 */
public class LegoBatmanActivity extends SDLActivity {
    // True between onCreate and onDestroy. The launcher reads it to offer "Resume"
    // over the running game.
    static volatile boolean sRunning;
    @Override protected String[] getLibraries() {
        // dxvk_d3d9.so = Direct3D 9 via DXVK.
        // main.so      = the game's native code.
        return new String[] { "SDL2", "dxvk_d3d9", "main" };
    }

    // The game folder and the save location port/save arrive from the launcher
    @Override protected String[] getArguments() {
        // The arguments are [game] or [game, save], or none when started without the "game" extra.
        String game = getIntent().getStringExtra("game");
        String save = getIntent().getStringExtra("save");
        if (game == null) return new String[0];
        return save == null ? new String[]{game} : new String[]{game, save};
    }

    @Override protected void onCreate(Bundle savedState) {
        // This records why the previous process ended before this one starts the game.
        saveLastExit();
        super.onCreate(savedState);
        sRunning = true;
    }

    @Override protected void onDestroy() {
        // The flag is cleared before teardown, so the launcher stops offering Resume.
        sRunning = false;
        super.onDestroy();
    }

    // Back out of the game to the launcher without ending the session
    @Override public void onBackPressed() {
        // The game is not finished here. It stays in the back stack, and the launcher's Resume or
        // Back reorders it to the front.
        Intent i = new Intent(this, LauncherActivity.class);
        i.putExtra("ingame", true);
        startActivity(i);
    }

    // Writes why the last (up to 3) processes ended (API 30+) and the device's current
    // memory state to port/last_exit.txt in the game folder, replacing the previous file.
    private void saveLastExit() {
        // getHistoricalProcessExitReasons exists only from API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            ActivityManager am =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ApplicationExitInfo> l =
                am.getHistoricalProcessExitReasons(null, 0, 3);
            String game = getIntent().getStringExtra("game");
            File dir = game != null ? new File(game, "port") : null;
            if (dir != null) dir.mkdirs();
            // The port directory is created even when there are no records, but the file is
            // written only when at least one exists.
            if (l.isEmpty() || dir == null) return;
            try (FileWriter w = new FileWriter(new File(dir, "last_exit.txt"))) {
                for (ApplicationExitInfo e : l) {
                    w.write(new Date(e.getTimestamp()) + ": reason " + reasonName(e.getReason())
                        + " status " + e.getStatus() + " importance " + e.getImportance()
                        + " pss " + (e.getPss() / 1024) + "MB rss " + (e.getRss() / 1024) + "MB"
                        + " desc " + e.getDescription() + "\n");
                }
                // Current device memory state
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                w.write("device RAM " + mi.totalMem / (1024 * 1024) + "MB"
                    + ", available now " + mi.availMem / (1024 * 1024) + "MB"
                    + ", low-memory threshold " + mi.threshold / (1024 * 1024) + "MB"
                    + ", " + Build.MANUFACTURER + " " + Build.MODEL
                    + ", Android " + Build.VERSION.RELEASE + "\n");
            }
        } catch (Exception ignored) {}
    }

    private static String reasonName(int r) {
        switch (r) {
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_CRASH: return "CRASH_JAVA";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_OTHER: return "OTHER";
            case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            // Reason codes not listed above are written as numbers.
            default: return "code " + r;
        }
    }
}
