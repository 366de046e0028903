package com.pelbemex.t5jool;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The app's start: the splash over the launcher screen, the two game cards and a map field. Started
 * again by GameActivity.relaunchGame (t5_relaunch), it starts the next game at once.
 */
public class LauncherActivity extends Activity {

    static final String EXTRA_RELAUNCH = "t5_relaunch";

    private T5Settings mSettings;
    private LinearLayout mList;
    private View mScreen;
    private EditText mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettings = T5Settings.load(this);
        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        mList.setPadding(dp(16), dp(16), dp(16), dp(16));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(mList);
        mScreen = scroll;
        buildPlay();
        setContentView(mScreen);

        if (savedInstanceState == null) {
            String relaunch = getIntent().getStringExtra(EXTRA_RELAUNCH);
            if (relaunch != null) {
                startGame(getIntent().getBooleanExtra(GameActivity.EXTRA_MP, false), relaunch);
            } else {
                SplashView.show(this, this::askStorage);
            }
        }
    }

    private void buildPlay() {
        LinearLayout cards = new LinearLayout(this);
        cards.addView(card(R.drawable.card_zombies, "Campaign / Zombies", false));
        cards.addView(card(R.drawable.card_mp, "Multiplayer", true));
        mList.addView(cards);
        mMap = new EditText(this);
        mMap.setSingleLine();
        mMap.setHint("Map (optional), e.g. zombie_theater");
        mList.addView(mMap);
    }

    private View card(int background, String word, boolean mp) {
        LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.CENTER);
        card.setBackgroundResource(background);
        card.addView(new IconView(this, IconView.PLAY, Color.WHITE), new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView t = new TextView(this);
        t.setText(word);
        t.setTextColor(Color.WHITE);
        t.setTextSize(22);
        card.addView(t);
        card.setOnClickListener(v -> startGame(mp, null));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(120), 1f);
        lp.setMargins(dp(8), dp(8), dp(8), dp(8));
        card.setLayoutParams(lp);
        return card;
    }

    /** Saves the settings and starts the game in its mode, with the relaunch cmd or the map. */
    private void startGame(boolean mp, String cmd) {
        mSettings.save(this);
        Intent game = new Intent(this, GameActivity.class).putExtra(GameActivity.EXTRA_MP, mp);
        String map = mMap.getText().toString().trim();
        if (cmd != null) {
            game.putExtra("cmd", cmd);
        } else if (!map.isEmpty()) {
            game.putExtra("map", map);
        }
        startActivity(game);
    }

    /** T5Settings.root() is on shared storage: asks for it while the app may not use it. */
    private void askStorage() {
        if (Build.VERSION.SDK_INT >= 30) {
            if (!Environment.isExternalStorageManager(T5Settings.root())) {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
