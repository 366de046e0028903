package com.pelbemex.t5jool;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.util.List;

import org.libsdl.app.SDL;
import org.libsdl.app.SDLActivity;

/**
 * Il gioco vero (Black Ops Recomp via SDLActivity).
 *
 * Qui sotto solo: scelta della libreria, argomenti da map/cmd, gate "gioco pronto" che rimuove
 * il LoadingView.
 */
public class GameActivity extends SDLActivity {

    private static final String TAG = "T5Jool";
    static final String EXTRA_MP = "mp";

    private LoadingView mLoading;
    private T5Settings mSettings;

    /** Libreria .so da caricare: "main" (SP/zombie) o "main_mp" (multiplayer) — scelta dallo intent. */
    private String gameLibrary() { return getIntent().getBooleanExtra(EXTRA_MP, false) ? "main_mp" : "main"; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // carica le impostazioni e scrivi il marker PRIMA di SDLActivity.onCreate
        mSettings = T5Settings.load(this);
        // Opening the stream creates the marker file, or empties it if it exists. A failure is
        // only logged, so startup goes on without it.
        try { new FileOutputStream(T5Settings.marker(this)).close(); } //NOSONAR marker best-effort
        catch (Exception e) { Log.w(TAG, "marker: " + e); } //NOSONAR

        super.onCreate(savedInstanceState);
        applyResolution();

        String cmd = getIntent().getStringExtra("cmd");
        String map = getIntent().getStringExtra("map");
        //schermata di attesa: il titolo dice "cosa sta partendo" (mappa o rientro in partita),
        //il sottotitolo segnala il riavvio
        mLoading = LoadingView.show(this,
                cmd != null ? cmd : (map != null ? "map " + map : null),
                cmd != null); //con cmd si arriva da un riavvio
        //killSwitch: se il gioco non segnala di essere pronto entro 90s la schermata si toglie da sola
        getWindow().getDecorView().postDelayed(this::gameReady, 90_000);
    }

    /** Toglie il LoadingView quando il gioco è pronto (o allo scadere del timeout). */
    public void gameReady() {
        // This can run off the UI thread, from the game or from the 90 s timeout. mLoading is only
        // touched on the UI thread, and the null check turns the second call into a no-op.
        runOnUiThread(() -> {
            if (mLoading != null) { mLoading.hide(); mLoading = null; }
        });
    }

    @Override
    public void loadLibraries() {
        // SDL2 is loaded first, so it is already present when the game library loads.
        SDL.loadLibrary("SDL2", this);
        SDL.loadLibrary(gameLibrary(), this);
    }

    @Override
    protected String getMainSharedObject() {
        // This must name the same library as loadLibraries, e.g. ".../libmain_mp.so" when the mp
        // extra is true.
        return getApplicationInfo().nativeLibraryDir + "/lib" + gameLibrary() + ".so";
    }

    @Override
    protected String[] getArguments() {
        // This relies on mSettings, which is loaded at the top of onCreate.
        List<String> a = mSettings.arguments(this,
                getIntent().getStringExtra("map"), getIntent().getStringExtra("cmd"));
        Log.i(TAG, "argomenti: " + a);
        return a.toArray(new String[0]);
    }

    /** Riapre il launcher con il comando da eseguire al riavvio e chiude questa activity. */
    public void relaunchGame(String cmd) {
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.putExtra("t5_relaunch", cmd);
        intent.putExtra(EXTRA_MP, getIntent().getBooleanExtra(EXTRA_MP, false));
        // With CLEAR_TOP, any activities above an existing launcher instance in the task are
        // finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // relaunchGame may be called from a non-UI thread, so finish is posted to the UI thread.
        runOnUiThread(() -> finish());
    }

    @Override
    public void onBackPressed() {
        // tasto indietro ignorato durante il gioco
    }

    @Override
    protected void onDestroy() {
        // Killing the process after super means the next start begins in a fresh process with
        // fresh native state.
        super.onDestroy();
        // termina subito il processo
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** no-op: la risoluzione non viene ancora applicata qui. */
    private void applyResolution() {
    }
}
