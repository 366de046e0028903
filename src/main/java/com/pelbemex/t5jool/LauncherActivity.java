/*
 * Builds the launcher screen as one scrolling vertical list: two mode cards and a map field at the
 * top, then sections of settings rows. Each row comes from a small helper that reads a T5Settings
 * field through a getter lambda and writes it through a setter lambda. Every change is saved at
 * once with mSettings.save, so the next game starts with what the screen shows. Starting a game
 * saves again and hands GameActivity the mode and either a relaunch command or the typed map.
 * Picked files come back through onActivityResult, which unpacks a driver zip or copies the
 * frame-generation dll.
 */
package com.pelbemex.t5jool;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * The app's start: the splash over the launcher screen, the two game cards, a map field and the
 * launch settings, saved on every change. Started again by GameActivity.relaunchGame (t5_relaunch),
 * it starts the next game at once.
 */
public class LauncherActivity extends Activity {

    /**
     * Intent extra whose string, when present, is passed on to the game as its "cmd" extra and
     * makes onCreate skip the splash.
     */
    static final String EXTRA_RELAUNCH = "t5_relaunch";
    /**
     * Request codes for startActivityForResult; onActivityResult tells the two pickers apart by
     * them.
     */
    private static final int PICK_DRIVER = 1, PICK_LSFG_DLL = 2;
    /** virtualControls 0 to 2, as arguments() reads them. */
    static final String[] VIRTUAL_CONTROLS_LABELS =
        {"On, hidden automatically", "Always on", "Off"};

    /**
     * Loaded once in onCreate and shared by the lambdas of every settings row; all of them change
     * this one object and save it.
     */
    private T5Settings mSettings;
    private LinearLayout mList;
    /**
     * The scroll view holding the whole list, kept so that setContentView can put it back after
     * the touch layout editor has replaced it.
     */
    private View mScreen;
    /**
     * Read only when a game starts; the text is trimmed, and it is ignored when a relaunch command
     * is given.
     */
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
        // Both calls append to mList in order, so the cards and map field must be added before the
        // settings to sit above them.
        buildPlay();
        buildSettings();
        setContentView(mScreen);

        // Only on a fresh start: when the activity is recreated with saved state, neither a game
        // nor the splash is started a second time.
        if (savedInstanceState == null) {
            String relaunch = getIntent().getStringExtra(EXTRA_RELAUNCH);
            if (relaunch != null) {
                // A relaunch keeps the mode from GameActivity.EXTRA_MP (false if absent) and skips
                // the splash entirely.
                startGame(getIntent().getBooleanExtra(GameActivity.EXTRA_MP, false), relaunch);
            } else {
                // The storage request is handed to SplashView.show, which decides when to run it.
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

    /**
     * A width of 0 with weight 1 gives each card an equal share of the row, 120 dp tall; a tap
     * starts the game in mode mp with no relaunch command.
     */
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
        // Saved again before starting, so the stored settings match mSettings when the game
        // begins.
        mSettings.save(this);
        Intent game = new Intent(this, GameActivity.class).putExtra(GameActivity.EXTRA_MP, mp);
        String map = mMap.getText().toString().trim();
        // A relaunch command wins over the map: with cmd "map mp_nuked" and the field "
        // zombie_moon ", only cmd is sent, and an empty trimmed map sends neither extra.
        if (cmd != null) {
            game.putExtra("cmd", cmd);
        } else if (!map.isEmpty()) {
            game.putExtra("map", map);
        }
        startActivity(game);
    }

    private void buildSettings() {
        final T5Settings s = mSettings;
        section("Game", IconView.STORAGE);
        // Rows get getter and setter lambdas rather than values, so the helpers can read the
        // current value again after each change.
        text("Game folder", () -> s.gameDir, v -> s.gameDir = v, false);
        // Index 0 is "None", so indexes shift by one: a stored mod that is not in the list gives
        // indexOf -1, plus 1, which shows "None", and picking 0 stores an empty mod. The list is
        // scanned again from gameDir on each call, so changing the game folder changes the offered
        // mods.
        choice("Mod", () -> withNone("None", T5Settings.mods(s.gameDir)),
                () -> T5Settings.mods(s.gameDir).indexOf(s.mod) + 1,
                i -> s.mod = i == 0 ? "" : T5Settings.mods(s.gameDir).get(i - 1));
        text("Player name", () -> s.playerName, v -> s.playerName = v, false);

        section("Graphics", IconView.GPU);
        choice("Quality", () -> T5Settings.QUALITY_LABELS, () -> s.quality, i -> s.quality = i);
        // The stored fps is a value, not an index, so it is mapped through FPS_VALUES; a value
        // that is not in the table gives -1, and the button then shows nothing after the colon.
        choice("FPS limit", () -> T5Settings.FPS_LABELS, () -> indexOf(T5Settings.FPS_VALUES, s.fps),
                i -> s.fps = T5Settings.FPS_VALUES[i]);
        toggle("V-sync", () -> s.vsync, v -> s.vsync = v);
        toggle("Show FPS", () -> s.showFps, v -> s.showFps = v);
        choice("Post-processing AA", () -> T5Settings.POSTAA_LABELS, () -> s.postAa, i -> s.postAa = i);
        amount("Field of view", 65, 110, () -> s.fov, v -> s.fov = v);

        section("Resolution", IconView.SCREEN);
        // The same shift by one as Mod: item 0 stores renderHeight 0, and item i stores
        // renderHeights()[i - 1]. If the heights were {1080, 720}, item 2 would store 720.
        choice("Render resolution", this::heightLabels,
                () -> indexOf(T5Settings.renderHeights(this), s.renderHeight) + 1,
                i -> s.renderHeight = i == 0 ? 0 : T5Settings.renderHeights(this)[i - 1]);
        choice("Resolution scale", () -> T5Settings.RES_LABELS,
                () -> indexOf(T5Settings.RES_VALUES, s.resolution), i -> s.resolution = T5Settings.RES_VALUES[i]);
        choice("Upscaler", () -> T5Settings.UPSCALER_LABELS, () -> s.upscaler, i -> s.upscaler = i);
        choice("Sharpness", () -> T5Settings.SHARP_LABELS, () -> indexOf(T5Settings.SHARP_VALUES, s.sharpness),
                i -> s.sharpness = T5Settings.SHARP_VALUES[i]);

        section("Frame generation", IconView.IMAGE);
        button("Import Lossless.dll", v -> pick(PICK_LSFG_DLL, "*/*"));
        toggle("Frame generation (LSFG)", () -> s.lsfg, v -> s.lsfg = v);
        choice("LSFG multiplier", () -> T5Settings.LSFG_MULT_LABELS, () -> s.lsfgMultiplier, i -> s.lsfgMultiplier = i);
        choice("LSFG flow scale", () -> T5Settings.LSFG_FLOW_LABELS, () -> s.lsfgFlow, i -> s.lsfgFlow = i);
        toggle("LSFG performance mode", () -> s.lsfgPerformance, v -> s.lsfgPerformance = v);

        section("Driver", IconView.DRIVER);
        // System driver is item 0 and stores an empty driver; the folder list is read again on
        // every use.
        choice("Driver", () -> withNone("System driver", drivers()), () -> drivers().indexOf(s.driver) + 1,
                i -> s.driver = i == 0 ? "" : drivers().get(i - 1));
        button("Add driver (.zip)", v -> pick(PICK_DRIVER, "application/zip"));
        toggle("DXVK HUD", () -> s.dxvkHud, v -> s.dxvkHud = v);
        // One checkbox per HUD_KEYS entry, matched by index with HUD_LABELS; each reads and
        // rewrites the comma-joined dxvkHudItems string.
        for (int k = 0; k < T5Settings.HUD_KEYS.length; k++) {
            final String key = T5Settings.HUD_KEYS[k];
            toggle("HUD: " + T5Settings.HUD_LABELS[k], () -> hudItems().contains(key), on -> setHudItem(key, on));
        }
        choice("HUD scale", () -> T5Settings.HUD_SCALE_LABELS, () -> s.dxvkHudScale, i -> s.dxvkHudScale = i);

        // An icon of -1 makes section add the title without an icon.
        section("Touch controls", -1);
        choice("Touch controls", () -> VIRTUAL_CONTROLS_LABELS, () -> s.virtualControls, i -> s.virtualControls = i);
        amount("Touch opacity", 0, 100, () -> s.touchOpacity, v -> s.touchOpacity = v);
        amount("Touch size", 50, 200, () -> s.touchScale, v -> s.touchScale = v);
        amount("Look speed", 10, 300, () -> s.touchLook, v -> s.touchLook = v);
        amount("Look smoothing", 0, 100, () -> s.touchSmooth, v -> s.touchSmooth = v);
        button("Edit touch layout", v -> editTouchLayout());

        section("Gamepad", -1);
        toggle("Rumble", () -> s.rumble, v -> s.rumble = v);
        amount("Rumble strength", 0, 100, () -> s.rumbleStrength, v -> s.rumbleStrength = v);
        choice("Gyro aim", () -> T5Settings.GYRO_LABELS, () -> s.gyro, i -> s.gyro = i);
        amount("Gyro sensitivity", 10, 400, () -> s.gyroSens, v -> s.gyroSens = v);
        toggle("Invert gyro X", () -> s.gyroInvertX, v -> s.gyroInvertX = v);
        toggle("Invert gyro Y", () -> s.gyroInvertY, v -> s.gyroInvertY = v);
        toggle("Swap sticks", () -> s.padSwap, v -> s.padSwap = v);
        // One choice per pad button; the stored action is a string, so PAD_ACTIONS maps it to the
        // index of its label.
        for (final String b : T5Settings.PAD_BUTTONS) {
            choice(T5Settings.buttonLabel(b), () -> T5Settings.PAD_ACTION_LABELS,
                    () -> indexOf(T5Settings.PAD_ACTIONS, s.padButtonFor(b)),
                    i -> s.setPadButton(b, T5Settings.PAD_ACTIONS[i]));
        }

        section("Expert", IconView.BUG);
        choice("Log level", () -> T5Settings.LOG_LABELS, () -> s.logLevel, i -> s.logLevel = i);
        text("Extra arguments", () -> s.extraArgs, v -> s.extraArgs = v, false);
        text("Environment (one KEY=value a line)", () -> s.envVars, v -> s.envVars = v, true);
    }

    /** The editor over the whole screen; its Done saves the layout and brings this screen back. */
    private void editTouchLayout() {
        // The touchScale percentage becomes a factor, so 150 gives 1.5f; the callback restores
        // mScreen, reusing the existing rows without building them again.
        setContentView(new TouchLayoutView(this, mSettings.touchScale / 100f, () -> setContentView(mScreen)));
    }

    private void section(String title, int icon) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(20), 0, dp(4));
        if (icon >= 0) {
            row.addView(new IconView(this, icon, 0xFFDE3428), new LinearLayout.LayoutParams(dp(24), dp(24)));
        }
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextSize(20);
        t.setPadding(dp(8), 0, 0, 0);
        row.addView(t);
        mList.addView(row);
    }

    /** A button "label: choice" that picks one of items in a dialog. */
    private void choice(String label, Supplier<String[]> items, IntSupplier get, IntConsumer set) {
        Button b = new Button(this);
        b.setAllCaps(false);
        // Recomputes the caption from the current value; an index out of range, such as -1, shows
        // the label with an empty choice.
        Runnable show = () -> {
            String[] it = items.get();
            int i = get.getAsInt();
            b.setText(label + ": " + (i >= 0 && i < it.length ? it[i] : ""));
        };
        show.run();
        // Items and the checked index are read at click time, so lists that depend on other
        // settings are fresh; a checked index of -1 leaves no item checked.
        b.setOnClickListener(v -> new AlertDialog.Builder(this, R.style.T5JoolDialog).setTitle(label)
                .setSingleChoiceItems(items.get(), get.getAsInt(), (d, i) -> {
                    // Store, save, then refresh the caption, in that order, so the caption shows
                    // the value just stored.
                    set.accept(i);
                    mSettings.save(this);
                    show.run();
                    d.dismiss();
                }).show());
        mList.addView(b);
    }

    private void toggle(String label, BooleanSupplier get, Consumer<Boolean> set) {
        CheckBox c = new CheckBox(this);
        c.setText(label);
        // Set before the listener is attached, so building the screen saves nothing.
        c.setChecked(get.getAsBoolean());
        c.setOnCheckedChangeListener((v, on) -> {
            set.accept(on);
            mSettings.save(this);
        });
        mList.addView(c);
    }

    /** A slider from min to max. */
    private void amount(String label, int min, int max, IntSupplier get, IntConsumer set) {
        TextView t = new TextView(this);
        t.setText(label + ": " + get.getAsInt());
        SeekBar bar = new SeekBar(this);
        // The bar counts from 0, so it spans max - min and values are shifted by min: for Field of
        // view, 65 to 110, progress 25 means 90.
        bar.setMax(max - min);
        // An out-of-range stored value is clamped for the bar only: fov 120 puts the bar at its
        // end, 45, while the label and the setting keep 120 until the bar moves.
        bar.setProgress(Math.max(0, Math.min(max - min, get.getAsInt() - min)));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // fromUser is ignored, so a change made from code also stores and saves the value.
                set.accept(min + progress);
                mSettings.save(LauncherActivity.this);
                t.setText(label + ": " + (min + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        mList.addView(t);
        mList.addView(bar);
    }

    private void text(String label, Supplier<String> get, Consumer<String> set, boolean lines) {
        TextView t = new TextView(this);
        t.setText(label);
        EditText e = new EditText(this);
        // Multi-line only when lines is true, as for the environment variables.
        e.setSingleLine(!lines);
        e.setText(get.get());
        // Added after setText, so filling in the stored value saves nothing; after that, every
        // edit stores and saves the whole text.
        e.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence c, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence c, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable v) {
                set.accept(v.toString());
                mSettings.save(LauncherActivity.this);
            }
        });
        mList.addView(t);
        mList.addView(e);
    }

    private void button(String word, View.OnClickListener click) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setText(word);
        b.setOnClickListener(click);
        mList.addView(b);
    }

    /**
     * Copies names with none put first, so for any i of 1 or more, item i of the result is names[i
     * - 1].
     */
    private static String[] withNone(String none, List<String> names) {
        List<String> all = new ArrayList<>(names);
        all.add(0, none);
        return all.toArray(new String[0]);
    }

    /**
     * Returns -1 when v is absent, which the choice rows show as an empty choice.
     */
    private static int indexOf(int[] values, int v) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == v) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOf(String[] values, String v) {
        return Arrays.asList(values).indexOf(v);
    }

    /** "Use the resolution scale" (renderHeight 0), then renderHeights(), native first. */
    private String[] heightLabels() {
        int[] heights = T5Settings.renderHeights(this);
        String[] labels = new String[heights.length + 1];
        labels[0] = "Use the resolution scale";
        for (int i = 0; i < heights.length; i++) {
            labels[i + 1] = heights[i] + "p" + (i == 0 ? " (native)" : "");
        }
        return labels;
    }

    private List<String> hudItems() {
        // An empty dxvkHudItems splits into one empty string, which matches no HUD key, so every
        // HUD box starts unchecked.
        return Arrays.asList(mSettings.dxvkHudItems.split(","));
    }

    /** Keeps dxvkHudItems in HUD_KEYS order. */
    private void setHudItem(String key, boolean on) {
        // Rebuilds the list from HUD_KEYS instead of editing it, so no key appears twice and items
        // unknown to HUD_KEYS are dropped: with keys {a, b, c}, items "c" and a turned on, the
        // result is "a,c".
        List<String> items = hudItems();
        List<String> out = new ArrayList<>();
        for (String k : T5Settings.HUD_KEYS) {
            if (k.equals(key) ? on : items.contains(k)) {
                out.add(k);
            }
        }
        // Not saved here; the toggle that calls this saves right after.
        mSettings.dxvkHudItems = String.join(",", out);
    }

    /** The custom drivers: folders under driversDir. */
    private List<String> drivers() {
        List<String> names = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty; plain files in the folder are not listed.
        File[] dirs = T5Settings.driversDir(this).listFiles(File::isDirectory);
        if (dirs != null) {
            for (File d : dirs) {
                names.add(d.getName());
            }
        }
        // Sorted so that the same index means the same driver in each of the separate calls that
        // show the dialog and resolve the pick.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private void pick(int request, String type) {
        // Opens the system document picker filtered by the given MIME type; the result comes back
        // to onActivityResult under request.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(type), request);
    }

    /** A picked .zip is unpacked into driversDir/name, a picked dll copied to lsfgDll. */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled pick, or one that returns no document, does nothing.
        if (result != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (request == PICK_DRIVER) {
                // The folder takes the file's name minus a .zip ending in any case, so
                // "turnip-24.zip" unpacks into driversDir/turnip-24.
                String name = fileName(uri).replaceFirst("(?i)\\.zip$", "");
                File dir = new File(T5Settings.driversDir(this), name);
                ZipInputStream zip = new ZipInputStream(in);
                ZipEntry e = zip.getNextEntry();
                // A stream that is not a zip yields no first entry rather than an error, so this
                // is reported as one; nothing has been written yet, so no driver folder appears.
                if (e == null) {
                    throw new ZipException(name + " is no .zip");
                }
                for (; e != null; e = zip.getNextEntry()) {
                    // Each entry is placed by its own path under dir; copy creates parent folders,
                    // so zips without folder entries still unpack.
                    File f = new File(dir, e.getName());
                    if (e.isDirectory()) {
                        f.mkdirs();
                    } else {
                        copy(zip, f);
                    }
                }
                Toast.makeText(this, "Driver " + name + " added", Toast.LENGTH_SHORT).show();
            } else if (request == PICK_LSFG_DLL) {
                copy(in, T5Settings.lsfgDll(this));
                Toast.makeText(this, "Lossless.dll imported", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException | SecurityException e) {
            Toast.makeText(this, "Import failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prefers the provider's display name over the last path segment, then keeps only the text
     * after the final slash, if there is one.
     */
    private String fileName(Uri uri) {
        String name = uri.getLastPathSegment();
        try (Cursor c = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
            }
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * Creates the parent folders, overwrites the target, and copies in 64 KiB chunks until read
     * returns no more bytes. It leaves the input open, which lets the zip loop read the next entry
     * from the same stream.
     */
    private static void copy(InputStream in, File to) throws IOException {
        to.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }

    /** T5Settings.root() is on shared storage: asks for it while the app may not use it. */
    private void askStorage() {
        // From API 30, all-files access can only be granted on a system settings page, so that
        // page is opened for this package. Below API 30, read and write are requested at runtime,
        // but only if write is not granted yet.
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

    /**
     * Converts density-independent pixels to pixels, rounded: at density 2.625, 16 dp gives 42.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
