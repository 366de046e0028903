/*
 * Stand-in for SDL2's Android glue (org.libsdl.app.SDLActivity), which no registry serves. It holds
 * only the members that GameActivity calls or overrides. SDL2 and the game are native and can't be
 * had here, so onCreate loads the libraries and logs the start that SDL would hand the game.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadLibraries();
        // SDL runs SDL_main of this library with these arguments on its own thread.
        Log.i(SDL.TAG, "SDL_main " + getMainSharedObject() + " " + Arrays.toString(getArguments()));
    }

    public void loadLibraries() {
        SDL.loadLibrary("SDL2", this);
        SDL.loadLibrary("main", this);
    }

    protected String getMainSharedObject() {
        return getApplicationInfo().nativeLibraryDir + "/libmain.so";
    }

    protected String[] getArguments() {
        return new String[0];
    }
}
