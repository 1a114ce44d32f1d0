/*
 * Lets the user choose the game folder with the system folder picker, turns the chosen tree URI
 * into a plain file path kept in SharedPreferences under "folder", and re-checks that folder for
 * required and advisory files whenever the screen resumes. Play asks for storage permission when
 * needed, prepares port/save inside the folder (copying older saves from app storage once), then
 * starts LegoBatmanActivity with the game and save paths and finishes. While
 * LegoBatmanActivity.sRunning is set, the folder section is hidden and the button resumes the
 * running game instead. The pendingPick and pendingPlay flags remember which action should
 * continue after a permission prompt.
 */
package com.tj.legobatman;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of LEGO Batman for Android. Shows the current game folder, lets the
 * user pick it, warns about a different executable build, and launches the game
 * (a fresh start or a resume of the running game).
 */
public class LauncherActivity extends Activity {
    /**
     * Request codes that separate the picker result in onActivityResult from the permission answer
     * in onRequestPermissionsResult.
     */
    private static final int REQ_FOLDER = 1;
    private static final int REQ_PERM = 2;
    // Expected SHA-1 of LEGOBatman.exe
    private static final String SHA_EXE = "ed6c37c5b896c0b91d90ebeebfe770c9a9630d32";

    /**
     * Holds the chosen folder under "folder" and cached exe hashes under keys of the form "sha1:"
     * plus the absolute path.
     */
    private SharedPreferences prefs;
    /**
     * pendingPick and pendingPlay record which action is waiting on the permission prompt, and
     * both are cleared once it answers; askedAllFiles limits the all-files settings screen to one
     * automatic request per activity instance.
     */
    private boolean pendingPick, pendingPlay, askedAllFiles;
    /**
     * Copied from LegoBatmanActivity.sRunning in refreshFolder; decides whether the big button and
     * Back resume the game.
     */
    private boolean inGame;
    private TextView folderText, folderStatus;
    private LinearLayout folderBox;
    private Button playButton;

    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        // Runs only when no folder is stored, so a folder the user chose is never replaced; the
        // app-storage game directory is adopted only if it holds GAME.DAT in any letter case.
        if (prefs.getString("folder", null) == null) {
            // Adopt a game folder already present in app storage
            File old = oldGameDir();
            if (old != null && findCi(old, "GAME.DAT") != null)
                prefs.edit().putString("folder", old.getPath()).apply();
        }
        // buildUi must run first because refreshFolder writes into the views it creates.
        buildUi();
        refreshFolder();
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Replaces the stored intent so that later getIntent() calls return the newest intent
        // rather than the one that first created the activity.
        setIntent(i);
    }

    @Override protected void onResume() {
        super.onResume();
        // Re-checks on every return to the screen, since files, permissions or the game's running
        // state may have changed meanwhile, for example after the all-files settings screen.
        refreshFolder();
    }

    // Game folder inside app storage
    private File oldGameDir() {
        File d = getExternalFilesDir(null);
        // Null when shared storage is unavailable; callers check for that.
        return d != null ? new File(d, "game") : null;
    }

    private int dp(int v) {
        // Converts density-independent pixels to whole pixels by truncation; for example, 24 dp at
        // a density of 2.0 gives 48.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    /**
     * Appends a styled label to parent and returns it, so callers can keep a handle to update
     * later, as folderText and folderStatus do.
     */
    private TextView text(LinearLayout parent, String s, int sp, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(0xFFEBEBE1);
        if (bold) t.setTypeface(null, android.graphics.Typeface.BOLD);
        t.setPadding(0, dp(6), 0, dp(2));
        parent.addView(t);
        return t;
    }

    private void buildUi() {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFF121218);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(16), dp(24), dp(24));
        sv.addView(root);

        text(root, "LEGO Batman", 28, true);

        // --- Folder section: hidden while a game is running ---
        folderBox = new LinearLayout(this);
        folderBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(folderBox);

        text(folderBox, "Game folder", 20, true);
        folderText = text(folderBox, "", 14, false);
        folderStatus = text(folderBox, "", 14, false);

        Button pick = new Button(this);
        pick.setText("Choose LEGO Batman folder");
        // Picking needs read access first; without it, the click is remembered in pendingPick and
        // the picker opens from onRequestPermissionsResult once access is granted.
        pick.setOnClickListener(v -> {
            if (hasStorage()) openPicker(); else { pendingPick = true; requestStorage(); }
        });
        folderBox.addView(pick);

        // Play, or Resume while a game is running
        playButton = new Button(this);
        playButton.setText("Play");
        playButton.setTextSize(22);
        // inGame is read at click time, so the same button switches between resume and play as
        // refreshFolder updates it.
        playButton.setOnClickListener(v -> { if (inGame) resume(); else play(); });
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(64));
        plp.topMargin = dp(16);
        root.addView(playButton, plp);

        setContentView(sv);
    }

    private boolean hasStorage() {
        // Either the classic read permission or, on Android 11 and later, all-files access counts
        // as storage access.
        return checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager());
    }

    private void requestStorage() {
        // Read and write are requested together under REQ_PERM; the answer arrives in
        // onRequestPermissionsResult.
        requestPermissions(new String[]{
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERM);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code != REQ_PERM) return;
        // Re-checks with hasStorage instead of reading res, so all-files access also counts.
        boolean granted = hasStorage();
        if (granted && pendingPick) openPicker();
        if (granted && pendingPlay) play();
        // Both flags are cleared even when access was refused, so a later grant does not trigger a
        // stale pick or play.
        pendingPlay = pendingPick = false;
        refreshFolder();
    }

    // True when a reported problem is about read access rather than a missing file
    private static boolean unreadable(List<String> bad) {
        // Matches the prefixes produced by checkFolder: "cannot read the folder" and "cannot read
        // GAME.DAT".
        for (String s : bad) if (s.startsWith("cannot read")) return true;
        return false;
    }

    private static boolean hasAllFiles() {
        // Before Android 11 there is no all-files access setting, so it is treated as already
        // held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
    }

    private void requestAllFiles() {
        // Tries the settings screen for this package first, and falls back to the general
        // all-files list if that screen cannot be opened.
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    private void openPicker() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_FOLDER);
    }

    @Override protected void onActivityResult(int code, int res, Intent data) {
        super.onActivityResult(code, res, data);
        // Cancelled picks, other request codes and results without a URI are ignored.
        if (code == REQ_FOLDER && res == RESULT_OK && data != null && data.getData() != null) {
            Uri tree = data.getData();
            String path = treeToPath(tree);
            if (path == null) {
                folderStatus.setText("That location is not a plain folder on this device; "
                        + "choose one on internal storage or the SD card.");
                return;
            }
            prefs.edit().putString("folder", path).apply();
            refreshFolder();
            // Asks for all-files access at most once, and only when the chosen folder exists but
            // could not be read; a merely missing file does not trigger it.
            if (!askedAllFiles && !hasAllFiles() && unreadable(checkFolder(path))) {
                askedAllFiles = true;
                requestAllFiles();
            }
        }
    }

    // primary:Games/LEGO Batman -> /storage/emulated/0/Games/LEGO Batman
    private static String treeToPath(Uri tree) {
        String docId;
        try { docId = DocumentsContract.getTreeDocumentId(tree); }
        catch (Exception e) { return null; }
        // A tree document id has the form volume:relative path; an id without a colon cannot be
        // mapped and yields null, as does a URI that is not a tree.
        int colon = docId.indexOf(':');
        if (colon < 0) return null;
        String vol = docId.substring(0, colon), rel = docId.substring(colon + 1);
        // The primary volume maps to the external storage root; any other volume id maps to
        // /storage/ followed by that id, so "1234-ABCD:Games" gives "/storage/1234-ABCD/Games".
        String base = vol.equalsIgnoreCase("primary")
                ? Environment.getExternalStorageDirectory().getPath()
                : "/storage/" + vol;
        // An empty relative part means the volume root itself was chosen, so no trailing slash is
        // added.
        return rel.isEmpty() ? base : base + "/" + rel;
    }

    // Case-insensitive lookup: the exact name first, then any entry matching it ignoring case
    private static File findCi(File dir, String name) {
        File f = new File(dir, name);
        // The exact name is tried first, so the directory listing is read only when the case
        // differs; a null listing (unreadable, or not a directory) yields null.
        if (f.exists()) return f;
        String[] list = dir.list();
        if (list != null)
            for (String e : list)
                if (e.equalsIgnoreCase(name)) return new File(dir, e);
        return null;
    }

    // SHA-1 of the exe, cached per path+size+mtime so an unchanged file is not re-hashed
    private String sha1(File exe) {
        // The stored value has the form "size:mtime=hex"; it is reused only while its stamp still
        // matches the file's current size and modification time, and a change to either triggers a
        // re-hash.
        String k = "sha1:" + exe.getAbsolutePath(), stamp = exe.length() + ":" + exe.lastModified();
        String cached = prefs.getString(k, null);
        if (cached != null && cached.startsWith(stamp + "="))
            return cached.substring(stamp.length() + 1);
        try (InputStream in = new FileInputStream(exe)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] b = new byte[65536];
            // Reads in 64 KiB blocks and stops at end of stream, when read returns -1.
            for (int n; (n = in.read(b)) > 0; ) md.update(b, 0, n);
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte give the 40-character string that warnFolder
            // compares with SHA_EXE.
            for (byte x : md.digest()) sb.append(String.format("%02x", x));
            String hex = sb.toString();
            prefs.edit().putString(k, stamp + "=" + hex).apply();
            return hex;
        } catch (Exception e) { return null; }
    }

    // Problems that block launching
    private List<String> checkFolder(String path) {
        List<String> bad = new ArrayList<>();
        // A missing path or a non-directory stops at one problem, since no further check could
        // succeed.
        if (path == null) { bad.add("no folder chosen"); return bad; }
        File d = new File(path);
        if (!d.isDirectory()) { bad.add("folder not found"); return bad; }
        File dat = findCi(d, "GAME.DAT");
        // When GAME.DAT is not found, the folder's readability separates a truly missing file from
        // a folder that cannot be listed; onActivityResult relies on this to decide on all-files
        // access.
        if (dat == null) bad.add(d.canRead() && d.list() != null
                ? "GAME.DAT missing" : "cannot read the folder");
        else if (!dat.canRead()) bad.add("cannot read GAME.DAT");
        if (findCi(d, "LEGOBatman.exe") == null) bad.add("LEGOBatman.exe missing");
        // Each listed library is required, and any one that is absent blocks Play.
        for (String n : new String[]{"d3dx9_35.dll", "binkw32.dll"})
            if (findCi(d, n) == null) bad.add(n + " missing");
        return bad;
    }

    // Advisory problems, checked only after the requirements pass
    private List<String> warnFolder(String path) {
        List<String> warn = new ArrayList<>();
        File d = new File(path);
        File exe = findCi(d, "LEGOBatman.exe");
        if (exe != null) {
            String h = sha1(exe);
            // A hash that could not be computed gives no warning; a mismatch shows the first 8 hex
            // digits of both hashes.
            if (h != null && !h.equals(SHA_EXE))
                warn.add("LEGOBatman.exe is a different build (SHA-1 " + h.substring(0, 8)
                        + ", expected " + SHA_EXE.substring(0, 8)
                        + "; strip the Steam version with Steamless). It will probably crash");
        }
        // These entries only warn, so Play stays enabled when they are absent.
        for (String n : new String[]{"HERO1.DAT", "Audio", "Movies"})
            if (findCi(d, n) == null) warn.add(n + " missing");
        return warn;
    }

    private File portDir() {
        String folder = prefs.getString("folder", null);
        // Null when no folder is chosen; otherwise it is the port directory inside the game
        // folder, which holds port/save.
        return folder != null ? new File(folder, "port") : null;
    }

    // Shows the folder section and its status, or only Resume while a game is running
    private void refreshFolder() {
        // Read from the game activity's static flag each time, since that activity can start or
        // end while this screen is away.
        inGame = LegoBatmanActivity.sRunning;
        folderBox.setVisibility(inGame ? View.GONE : View.VISIBLE);
        playButton.setText(inGame ? "Resume" : "Play");
        // While a game runs, no folder check is done and Resume is always allowed.
        if (inGame) { playButton.setEnabled(true); return; }
        String path = prefs.getString("folder", null);
        folderText.setText(path == null
                ? "No folder chosen yet. Copy your LEGO Batman folder "
                + "(with d3dx9_35.dll) anywhere on the phone, e.g. "
                + "Internal storage/LEGO Batman, then choose it here."
                : path);
        List<String> bad = checkFolder(path);
        // Advisory checks run only when nothing blocks, because warnFolder needs a non-null,
        // existing folder, and an empty bad list guarantees one.
        List<String> warn = bad.isEmpty() ? warnFolder(path) : new ArrayList<>();
        if (!bad.isEmpty()) folderStatus.setText("Not ready: " + String.join(", ", bad));
        else folderStatus.setText(warn.isEmpty() ? "Ready"
                : "Ready, but: " + String.join(", ", warn));
        // Uses one colour for blocked, one for ready, and one for ready with warnings.
        folderStatus.setTextColor(!bad.isEmpty() ? 0xFFE6966E
                : warn.isEmpty() ? 0xFF8CC878 : 0xFFE6C86E);
        playButton.setEnabled(bad.isEmpty());
    }

    private void migrateSaves(File save) {
        // Copy saves from the old app-storage location, only while the new location
        // holds none yet.
        File old = null, ext = getExternalFilesDir(null);
        if (ext != null) old = new File(ext, "save");
        // Nothing is copied when app storage is unavailable, the old save folder is absent, or it
        // is the same folder as the new location.
        if (old == null || !old.isDirectory() || old.getAbsoluteFile().equals(save.getAbsoluteFile()))
            return;
        // A Documents folder or touch.cfg in the new location counts as existing saves, so copying
        // never overwrites them.
        if (new File(save, "Documents").exists() || new File(save, "touch.cfg").exists())
            return;
        copyTree(old, save);
    }

    private static void copyTree(File from, File to) {
        // Copies recursively and overwrites same-named targets; a file that fails to copy is
        // skipped silently while the rest continue, and an unlistable source copies nothing.
        to.mkdirs();
        File[] files = from.listFiles();
        if (files == null) return;
        for (File f : files) {
            File t = new File(to, f.getName());
            if (f.isDirectory()) { copyTree(f, t); continue; }
            try (InputStream in = new FileInputStream(f);
                 OutputStream out = new FileOutputStream(t)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } catch (Exception ignored) {}
        }
    }

    private void resume() {
        Intent i = new Intent(this, LegoBatmanActivity.class);
        // Brings an existing game activity in the task to the front rather than creating a second
        // instance, then closes the launcher.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        finish();
    }

    @Override public void onBackPressed() {
        // While a game is running, Back returns to it
        if (inGame) resume(); else super.onBackPressed();
    }

    // Starts the game, asking for storage access first when the folder lies outside app storage
    private void play() {
        String folder = prefs.getString("folder", null);
        File ext = getExternalFilesDir(null);
        // A folder under this app's external files directory needs no storage permission; any
        // other folder does.
        boolean own = ext != null && folder.startsWith(ext.getPath());
        if (!own && !hasStorage()) {
            // Play continues from onRequestPermissionsResult once access is granted.
            pendingPlay = true;
            requestStorage();
            return;
        }
        File save = new File(portDir(), "save");
        // Creates port/save on first launch; the directory and write check below catches a failed
        // mkdirs.
        save.mkdirs();
        // Saves are migrated before launch, so the game sees them on its first read.
        migrateSaves(save);
        if (save.isDirectory() && save.canWrite()) {
            Intent i = new Intent(this, LegoBatmanActivity.class);
            // The game activity passes these on as its native arguments: game folder first, save
            // folder second.
            i.putExtra("game", folder);
            i.putExtra("save", save.getPath());
            startActivity(i);
            // The launcher closes itself; the game's Back handler starts a new launcher through an
            // intent.
            finish();
        } else {
            folderStatus.setText("Could not write to " + save);
            folderStatus.setTextColor(0xFFE6966E);
        }
    }
}
