/*
 * Stand-in for SDL2's Android glue (org.libsdl.app.SDL), which no registry serves. It holds only
 * the member that the app calls. SDL2 and the game are native libraries that can't be had here.
 */
package org.libsdl.app;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class SDL {

    static final String TAG = "SDL";

    /** Loads lib{name}.so where the app's native library folder holds it; else logs its absence. */
    public static void loadLibrary(String libraryName, Context context) {
        File lib = new File(context.getApplicationInfo().nativeLibraryDir, "lib" + libraryName + ".so");
        if (lib.isFile()) {
            System.load(lib.getAbsolutePath());
            Log.i(TAG, "loaded " + lib);
        } else {
            Log.w(TAG, lib + " is absent");
        }
    }
}
