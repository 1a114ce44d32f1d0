// Stand-in for SDL's Java activity, which no registry reached here serves. The real one loads the
// native libraries and runs the game's main with its arguments on a render surface; this one asks
// for both, as SDL does when it starts the game, and logs them instead.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {
    protected String[] getLibraries() {
        return new String[0];
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("SDL", "libraries " + Arrays.toString(getLibraries()));
        Log.i("SDL", "arguments " + Arrays.toString(getArguments()));
    }
}
