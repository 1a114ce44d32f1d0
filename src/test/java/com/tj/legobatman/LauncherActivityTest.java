/*
 * Drives the launcher activity through Robolectric to check how it finds, validates and remembers
 * a game folder, and how Play hands off to the game activity. Each test builds a fresh launcher
 * from the app's launch intent, then reaches its views by child position through small helpers, so
 * those helpers fix the layout order the tests expect. Folder state lives in the "launcher" shared
 * preferences under "folder", with cached hashes under "sha1:" keys; tests write these before
 * starting, or between pause and resume to make the status be worked out again. Permission dialogs
 * and tree pickers are answered by feeding results back through the shadow activity.
 */
package com.tj.legobatman;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * File names a folder needs to count as complete; they are in different casing from the status
     * messages ("GAME.DAT", "d3dx9_35.dll"), so passing tests show the launcher's check ignores
     * case.
     */
    private static final String[] REQUIRED = {"game.dat", "legobatman.exe", "D3DX9_35.DLL", "binkw32.dll"};
    /**
     * Opaque ARGB status colors: orange when Play is blocked, yellow for ready with warnings,
     * green for fully ready.
     */
    private static final int ORANGE = 0xFFE6966E, YELLOW = 0xFFE6C86E, GREEN = 0xFF8CC878;

    private Application app;
    private SharedPreferences prefs;
    private ActivityController<LauncherActivity> controller;

    /**
     * Registering a "primary" volume makes Environment.getExternalStorageDirectory resolve for
     * outside() and for "primary:" tree ids; clearing the static sRunning flag keeps a game
     * activity from an earlier test from putting the launcher into its resume mode.
     */
    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        ShadowEnvironment.addExternalDir("primary");
        LegoBatmanActivity.sRunning = false;
    }

    /**
     * Each call replaces controller, so later pause().resume() calls act only on the newest
     * launcher.
     */
    private LauncherActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        return controller.get();
    }

    /**
     * The content frame's first child is a single-child wrapper around the layout that holds the
     * sections in order: index 1 is the folder box, index 2 the Play button.
     */
    private static ViewGroup root(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    // The folder section: title, folder text, status, choose button
    private static ViewGroup folderBox(Activity a) {
        return (ViewGroup) root(a).getChildAt(1);
    }

    private static TextView status(Activity a) {
        return (TextView) folderBox(a).getChildAt(2);
    }

    private static Button play(Activity a) {
        return (Button) root(a).getChildAt(2);
    }

    /**
     * Names with a dot become files whose bytes are the name itself, others become directories;
     * the dir is returned so calls can be chained. Because of those bytes, a written exe never has
     * the expected hash unless its cache entry is seeded.
     */
    private static File folder(File dir, String... names) throws Exception {
        dir.mkdirs();
        for (String n : names) {
            File f = new File(dir, n);
            if (n.contains(".")) Files.write(f.toPath(), n.getBytes()); else f.mkdirs();
        }
        return dir;
    }

    /**
     * Lies outside the app's own external files directory, which is what makes the launcher ask
     * for storage access.
     */
    private File outside() {
        return new File(Environment.getExternalStorageDirectory(), "Games/X");
    }

    /**
     * Putting the all-files-access app op back to its default makes the launcher fall back to
     * requesting the read and write runtime permissions.
     */
    private void noStorageAccess() {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_DEFAULT);
    }

    // Answers the open permission dialog the way the system does
    private void answerPermissions(Activity a, boolean grant) {
        // The permission request shows up as a started activity; taking it here routes the result
        // and leaves the next started activity to be the picker or the game.
        Intent dialog = shadowOf(a).getNextStartedActivity();
        // Granting before delivering the result lets any check the launcher makes on receipt see
        // the new state.
        if (grant) shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        int r = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        shadowOf(a).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{r, r}));
    }

    /**
     * Doc ids take the form volume:path, for example "primary:Games/X"; the picker intent is
     * consumed so it cannot be mistaken for a later start.
     */
    private static void pickTree(LauncherActivity a, String docId) {
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", docId)));
    }

    /**
     * The %040x padding keeps leading zeros, so the first 8 hex digits match the prefix the
     * launcher prints for the same bytes.
     */
    private static String otherBuild(File exe) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(exe.toPath()));
        return "Ready, but: LEGOBatman.exe is a different build (SHA-1 "
                + String.format("%040x", new BigInteger(1, d)).substring(0, 8) + ", expected ed6c37c5; "
                + "strip the Steam version with Steamless). It will probably crash";
    }

    @Test public void startsFromLaunchIntent() {
        PackageManager pm = app.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("LEGO Batman", app.getApplicationInfo().loadLabel(pm).toString());
        assertNotNull(app.getApplicationInfo().loadIcon(pm));
        LauncherActivity a = start();
        TextView hint = (TextView) folderBox(a).getChildAt(1);
        assertTrue(hint.getText().toString().startsWith("No folder chosen yet."));
        assertEquals("Not ready: no folder chosen", status(a).getText().toString());
        assertFalse(play(a).isEnabled());
    }

    /**
     * An empty "game" folder in app storage is not adopted; once it holds game.dat it is, but
     * never over a folder already stored, even one such as "/chosen" that does not exist.
     */
    @Test public void adoptsGameInAppStorageOnlyWhenNoFolderIsChosen() throws Exception {
        File game = folder(new File(app.getExternalFilesDir(null), "game"));
        start();
        assertNull(prefs.getString("folder", null));
        folder(game, "game.dat");
        start();
        assertEquals(game.getPath(), prefs.getString("folder", null));
        prefs.edit().putString("folder", "/chosen").apply();
        start();
        assertEquals("/chosen", prefs.getString("folder", null));
    }

    @Test public void missingFilesBlockPlay() throws Exception {
        prefs.edit().putString("folder", outside().getPath()).apply();
        LauncherActivity a = start();
        assertEquals("Not ready: folder not found", status(a).getText().toString());
        // Creating the folder after start and cycling pause and resume shows the status is
        // recomputed on resume; all four required names are then reported in this order.
        folder(outside());
        controller.pause().resume();
        assertEquals("Not ready: GAME.DAT missing, LEGOBatman.exe missing, d3dx9_35.dll missing, "
                + "binkw32.dll missing", status(a).getText().toString());
        assertEquals(ORANGE, status(a).getCurrentTextColor());
        assertFalse(play(a).isEnabled());
    }

    @Test public void warnsOfOtherBuildAndMissingDataUntilHashMatches() throws Exception {
        // All required names present but with other bytes: the build warning comes first, then the
        // missing optional data, and Play stays enabled.
        File exe = new File(folder(outside(), REQUIRED), "legobatman.exe");
        prefs.edit().putString("folder", outside().getPath()).apply();
        LauncherActivity a = start();
        assertEquals(otherBuild(exe) + ", HERO1.DAT missing, Audio missing, Movies missing",
                status(a).getText().toString());
        assertEquals(YELLOW, status(a).getCurrentTextColor());
        assertTrue(play(a).isEnabled());

        folder(outside(), "HERO1.DAT", "Audio", "Movies");
        // Cache entry format is "sha1:" plus absolute path mapped to size:modified=full hash; with
        // size and time matching, the launcher takes the stored hash without rereading, so the
        // status turns green.
        prefs.edit().putString("sha1:" + exe.getAbsolutePath(), exe.length() + ":" + exe.lastModified()
                + "=ed6c37c5b896c0b91d90ebeebfe770c9a9630d32").apply();
        controller.pause().resume();
        assertEquals("Ready", status(a).getText().toString());
        assertEquals(GREEN, status(a).getCurrentTextColor());

        // New contents change the size and time, so the cache entry no longer matches and the real
        // hash is worked out again; only the build warning remains since the data folders now
        // exist.
        Files.write(exe.toPath(), "changed".getBytes());
        controller.pause().resume();
        assertEquals(otherBuild(exe), status(a).getText().toString());
    }

    @Test public void choosingAFolderAsksForAccessThenStoresThePickedPath() {
        noStorageAccess();
        LauncherActivity a = start();
        View pick = folderBox(a).getChildAt(3);
        pick.performClick();
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        answerPermissions(a, true);
        pickTree(a, "primary:Games/X");
        assertEquals(outside().getPath(), prefs.getString("folder", null));

        pick.performClick();
        pickTree(a, "1A2B-3C4D:X");
        // A volume other than primary maps to /storage/<volume>/<path>, so "1A2B-3C4D:X" gives
        // "/storage/1A2B-3C4D/X".
        assertEquals("/storage/1A2B-3C4D/X", prefs.getString("folder", null));
        // Clearing first proves the rejected id stores nothing, rather than merely leaving the
        // earlier folder in place.
        prefs.edit().clear().apply();
        pick.performClick();
        // An id with no volume part is refused with a message in the status line.
        pickTree(a, "X");
        assertTrue(status(a).getText().toString().startsWith("That location is not a plain folder"));
        assertNull(prefs.getString("folder", null));
    }

    @Test public void playStartsGameWithSaveFolderAndCarriesOldSavesOver() throws Exception {
        File game = folder(new File(app.getExternalFilesDir(null), "game"), REQUIRED);
        folder(new File(app.getExternalFilesDir(null), "save/Documents"), "slot.sav");
        LauncherActivity a = start();
        play(a).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        // The save folder always sits at port/save inside the game folder; saves in the app's own
        // save folder are copied into it before the game starts.
        File save = new File(game, "port/save");
        assertEquals(LegoBatmanActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(game.getPath(), started.getStringExtra("game"));
        assertEquals(save.getPath(), started.getStringExtra("save"));
        assertTrue(new File(save, "Documents/slot.sav").isFile());
        assertTrue(a.isFinishing());

        // Saves already in place are kept
        folder(new File(outside(), "port/save"), "touch.cfg");
        prefs.edit().putString("folder", folder(outside(), REQUIRED).getPath()).apply();
        play(start()).performClick();
        assertFalse(new File(outside(), "port/save/Documents").exists());
    }

    @Test public void playOutsideAppStorageAsksForAccessFirst() throws Exception {
        noStorageAccess();
        prefs.edit().putString("folder", folder(outside(), REQUIRED).getPath()).apply();
        LauncherActivity a = start();
        play(a).performClick();
        // A denial leaves the launcher open and starts nothing; a later Play asks again and, once
        // granted, starts the game.
        answerPermissions(a, false);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        play(a).performClick();
        answerPermissions(a, true);
        assertEquals(LegoBatmanActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void playReportsUnwritableSaveFolder() throws Exception {
        File game = folder(new File(app.getExternalFilesDir(null), "game"), REQUIRED);
        // An ordinary file named "port" makes creating port/save fail, so Play reports the path
        // and starts nothing.
        Files.write(new File(game, "port").toPath(), new byte[0]);
        LauncherActivity a = start();
        play(a).performClick();
        assertEquals("Could not write to " + new File(game, "port/save"), status(a).getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * While the game runs, back sends the user to the launcher, which hides the folder box and
     * offers Resume; Resume brings the existing game forward instead of starting a new one.
     */
    @Test public void backFromGameOffersResumeUntilGameEnds() {
        ActivityController<LegoBatmanActivity> game = Robolectric.buildActivity(LegoBatmanActivity.class,
                new Intent().putExtra("game", outside().getPath())).setup();
        game.get().onBackPressed();
        Intent back = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, back).setup().get();
        assertEquals(View.GONE, folderBox(a).getVisibility());
        assertEquals("Resume", play(a).getText().toString());
        play(a).performClick();
        Intent resume = shadowOf(a).getNextStartedActivity();
        assertEquals(LegoBatmanActivity.class.getName(), resume.getComponent().getClassName());
        assertTrue((resume.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(a.isFinishing());

        a = start();
        // With the game still alive, back from a launcher returns to it; destroying the game
        // clears sRunning, and the next resume shows Play and the folder box again.
        a.onBackPressed();
        assertTrue((shadowOf(a).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        game.destroy();
        controller.pause().resume();
        assertEquals("Play", play(a).getText().toString());
        assertEquals(View.VISIBLE, folderBox(a).getVisibility());
    }
}
