package com.pelbemex.t5jool;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/* Launch settings for T5Jool: stored in SharedPreferences and converted into
 * the client's command line (+set cvars and --t5-env interceptor envs) for every start. */
final class T5Settings
{
    /**
     * Shared by load() and save(), so renaming it starts from defaults with the old values left in
     * the previous file.
     */
    static final String PREFS = "t5jool";

    /* ---- render ---- */
    static final String[] RES_LABELS =
        {"100% (native)", "90%", "80%", "75%", "67%", "58%", "50%"};
    /**
     * Parallel to RES_LABELS, so entry i of both arrays must describe the same scale.
     */
    static final int[] RES_VALUES =
        {100, 90, 80, 75, 67, 58, 50};      // percentages

    /**
     * Parallel to UPSCALER_VALUES; the stored upscaler index selects from both.
     */
    static final String[] UPSCALER_LABELS =
        {"Snapdragon GSR 1 (recommended on Adreno)", "AMD FSR 1", "Bilinear"};
    static final String[] UPSCALER_VALUES =
        {"sgsr", "fsr", "bilinear"};        // T5_UPSCALER values

    static final String[] SHARP_LABELS =
        {"Soft (1.0)", "1.25", "1.5", "1.75", "Sharp (2.0)"};
    /**
     * Stored as percentages and divided by 100 on launch, so 125 becomes T5_SHARPNESS=1.25.
     */
    static final int[] SHARP_VALUES =
        {100, 125, 150, 175, 200};

    /* Quality presets, applied as r_picmip* and effect cvars in arguments() */
    static final String[] QUALITY_LABELS =
        {"Low", "Medium", "High", "Potato"};

    /* fps limits, 0 = unlimited */
    static final String[] FPS_LABELS =
        {"30", "45", "60", "90", "120", "Unlimited"};
    /**
     * The fps field holds one of these values itself, not an index. It goes straight into
     * com_maxfps and nx_fpsLimit, and 0 is passed on as-is.
     */
    static final int[] FPS_VALUES =
        {30, 45, 60, 90, 120, 0};

    /* Lossless Scaling frame generation multipliers */
    static final String[] LSFG_MULT_LABELS = {"2x", "3x", "4x"};
    /**
     * The stored index is clamped to this array in arguments(), so an out-of-range value picks the
     * nearest end.
     */
    static final int[] LSFG_MULT_VALUES = {2, 3, 4};
    /* optical-flow resolution (LSFG_FLOW_SCALE) */
    static final String[] LSFG_FLOW_LABELS = {"100%", "75%", "50%"};
    /**
     * Kept as strings so the exact text reaches LSFG_FLOW_SCALE; the index is clamped like the
     * multiplier.
     */
    static final String[] LSFG_FLOW_VALUES = {"1.0", "0.75", "0.5"};

    /* post-processing AA */
    static final String[] POSTAA_LABELS =
        {"Off", "FXAA (light, replaces the upscaler)"};
    /**
     * Index 0 sends nx_gyroAim=0. Index 1 also sets nx_gyroAlways=1. Index 2 enables aim without
     * always.
     */
    static final String[] GYRO_LABELS =
        {"Off", "Always", "While aiming"};

    /* T5_LOG verbosity; the detailed level also enables the game's logfile */
    static final String[] LOG_LABELS =
        {"Errors only (fastest)", "Normal (recommended)", "Detailed (for debugging)"};

    /* DXVK Hud overlay items; DXVK_HUD separates the entries with commas. */
    static final String[] HUD_KEYS =
        {"fps", "frametimes", "gpuload", "memory", "devinfo", "version",
         "api", "drawcalls", "submissions", "pipelines", "compiler"};
    /**
     * Parallel to HUD_KEYS; the keys, not these labels, end up in dxvkHudItems.
     */
    static final String[] HUD_LABELS =
        {"FPS", "Frame times (graph)", "GPU load", "GPU memory",
         "GPU and driver", "DXVK version", "Vulkan API version",
         "Draw calls", "Submissions", "Pipelines", "Shader compiling"};
    /* Hud scale - DXVK takes a float, we map it to four levels */
    static final String[] HUD_SCALES = {"0.75", "1.0", "1.25", "1.5"};
    /**
     * Index 1 ("1.0") is never written out, so the normal level adds no scale entry.
     */
    static final String[] HUD_SCALE_LABELS =
        {"Small", "Normal", "Large", "Extra large"};

    /* Physical gamepad: game actions in dropdown order */
    static final String[] PAD_ACTIONS =
        {"rt", "lt", "a", "b", "x", "y", "rb", "lb", "rs", "ls",
         "up", "down", "left", "right", "start", "back"};
    /**
     * Parallel to PAD_ACTIONS, which is in dropdown order and not in PAD_BUTTONS order.
     */
    static final String[] PAD_ACTION_LABELS =
        {"Fire", "Aim down sights", "Jump", "Crouch / prone", "Reload / use",
         "Switch weapon", "Lethal grenade", "Tactical grenade", "Melee (knife)",
         "Sprint", "D-pad up", "D-pad down", "D-pad left", "D-pad right",
         "Pause menu", "Scoreboard"};
    /* Buttons of the gamepad */
    static final String[] PAD_BUTTONS =
        {"a", "b", "x", "y", "lb", "rb", "lt", "rt", "ls", "rs",
         "start", "back", "up", "down", "left", "right"};
    /**
     * Must have the same length and order as PAD_BUTTONS, because buttonLabel() indexes both with
     * the same i.
     */
    static final String[] PAD_BUTTON_LABELS =
        {"A", "B", "X", "Y", "LB", "RB", "LT", "RT", "L3", "R3",
         "Start", "Select", "D-pad up", "D-pad down", "D-pad left", "D-pad right"};

    /**
     * Linear search; an unknown button name is returned unchanged as its own label.
     */
    static String buttonLabel(String button)
    {
        for (int i = 0; i < PAD_BUTTONS.length; i++)
            if (PAD_BUTTONS[i].equals(button))
                return PAD_BUTTON_LABELS[i];
        return button;
    }

    /* current mapping: buttons without an entry map to themselves */
    String padButtonFor(String button)
    {
        // Matching on "button=" keeps "l" from matching "lb=...". The first matching pair wins,
        // and null or "" gives the identity mapping.
        if (padMap != null)
            for (String pair : padMap.split(","))
                if (pair.startsWith(button + "="))
                    return pair.substring(button.length() + 1);
        return button;
    }

    /* set/reset an entry (format button=target,...) */
    void setPadButton(String button, String target)
    {
        // Rebuilds padMap without the old entry for button and without empty fragments. A mapping
        // to itself is left out, so padMap holds only real remaps. Example: "a=y,x=a" with
        // setPadButton("a","a") becomes "x=a". After any call padMap is non-null.
        StringBuilder sb = new StringBuilder();
        if (padMap != null)
            for (String pair : padMap.split(","))
                if (!pair.isEmpty() && !pair.startsWith(button + "="))
                    sb.append(sb.length() > 0 ? "," : "").append(pair);
        if (!button.equals(target))
            sb.append(sb.length() > 0 ? "," : "")
                .append(button).append('=').append(target);
        padMap = sb.toString();
    }

    /* ---- session ---- */
    static File lsfgDll(Context ctx)
    {   /* only present when the user supplied the dll */
        // arguments() checks isFile() here before enabling framegen, so a missing dll silently
        // turns LSFG off.
        return new File(ctx.getFilesDir(), "lsfg/Lossless.dll");
    }

    /* ---- paths ---- */
    static File root()             { return new File(Environment.getExternalStorageDirectory(), "T5Jool"); }
    static File logsDir()          { return new File(root(), "logs"); }
    static File driversDir(Context c) { return new File(c.getFilesDir(), "drivers"); }
    /* marker file passed to the game as --t5-marker */
    static File marker(Context c)  { return new File(c.getFilesDir(), "game_running"); }

    /* ---- data ---- */
    String  gameDir;
    String  driver;         // folder name under driversDir, empty = system driver
    int     resolution;     // fallback scale percentage (100 = native)
    int     renderHeight;   // render target height (0 = unused, see resolution)
    int     quality;        // index of QUALITY_LABELS
    boolean showFps;
    boolean showPing = true;
    boolean vsync;
    int     upscaler;       // index of UPSCALER_VALUES
    int     sharpness;      // percentages, 100-200
    int     postAa;         // index of POSTAA_LABELS
    boolean lsfg;           // Lossless Scaling framegen
    int     lsfgMultiplier; // index of LSFG_MULT_VALUES
    int     lsfgFlow = 1;   // index of LSFG_FLOW_VALUES
    boolean lsfgPerformance = true;
    int     fps;
    int     logLevel = 1;   // index of LOG_LABELS
    boolean rumble = true;
    int     rumbleStrength = 70; // percentages
    int     gyro = 0;       // index of GYRO_LABELS
    int     gyroSens = 150; // percentages
    boolean gyroInvertX, gyroInvertY;
    boolean dxvkHud;        // DXVK Hud overlay in the game
    String  dxvkHudItems = "fps,frametimes,gpuload,version";
    int     dxvkHudScale = 1;       // index of HUD_SCALES
    boolean touch;
    int     touchOpacity;   // percentages
    int     touchScale;     // percentages
    int     touchLook;      // look speed; percentages
    int     touchSmooth = 50; // look smoothing; 0-100
    int     fov = 65;       // camera FOV, 65-110; 65 = no override
    String  extraArgs;
    String  playerName;
    String  mod = "";       // "" = no mod, name = folder under <game>/mods
    String  envVars;        // expert: extra INTERCEPTOR envs, one KEY=value per line/;
    int    virtualControls;// 0-2, selects the bo1_touch / bo1_touch_autohide values
    String  padMap;         // remapped physical gamepad buttons, "a=y,x=a,..."
    boolean padSwap;        // swap left and right stick axes

    /* touchSmooth and fov are clamped to their ranges */
    static T5Settings load(Context c)
    {
        // Only touchSmooth and fov are clamped here. Index fields such as quality or upscaler are
        // stored unchecked, and arguments() clamps or defaults them. The touch field defaults to
        // true here, not false.
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        T5Settings s = new T5Settings();
        s.gameDir = p.getString("gameDir", new File(root(), "game").getAbsolutePath());
        s.driver = p.getString("driver", "");
        s.resolution = p.getInt("resolution", 100);
        s.renderHeight = p.getInt("renderHeight", 0);
        s.quality = p.getInt("quality", 1);
        s.upscaler = p.getInt("upscaler", 0);
        s.postAa = p.getInt("postAa", 0);
        s.lsfg = p.getBoolean("lsfg", false);
        s.lsfgMultiplier = p.getInt("lsfgMultiplier", 0);
        s.lsfgFlow = p.getInt("lsfgFlow", 1);
        s.lsfgPerformance = p.getBoolean("lsfgPerformance", true);
        s.sharpness = p.getInt("sharpness", 200);
        s.fps = p.getInt("fps", 60);
        s.showFps = p.getBoolean("showFps", false);
        s.showPing = p.getBoolean("showPing", true);
        s.vsync = p.getBoolean("vsync", false);
        s.logLevel = p.getInt("logLevel", 1);
        s.rumble = p.getBoolean("rumble", true);
        s.rumbleStrength = p.getInt("rumbleStrength", 70);
        s.gyro = p.getInt("gyro", 0);
        s.gyroSens = p.getInt("gyroSens", 150);
        s.gyroInvertX = p.getBoolean("gyroInvertX", false);
        s.gyroInvertY = p.getBoolean("gyroInvertY", false);
        s.dxvkHud = p.getBoolean("dxvkHud", false);
        s.dxvkHudItems = p.getString("dxvkHudItems", s.dxvkHudItems);
        s.dxvkHudScale = p.getInt("dxvkHudScale", 1);
        s.touch = p.getBoolean("touch", true);
        s.touchOpacity = p.getInt("touchOpacity", 45);
        s.touchScale = p.getInt("touchScale", 100);
        s.touchLook = p.getInt("touchLook", 100);
        // Example: a stored 140 loads as 100, and -5 loads as 0.
        s.touchSmooth = Math.max(0, Math.min(100, p.getInt("touchSmooth", 50)));
        s.fov = Math.max(65, Math.min(110, p.getInt("fov", 65)));
        s.extraArgs = p.getString("extraArgs", "");
        s.playerName = p.getString("playerName", "Player");
        s.mod = p.getString("mod", "");
        s.envVars = p.getString("envVars", "");
        s.virtualControls = p.getInt("virtualControls", 0);
        s.padMap = p.getString("padMap", "");
        s.padSwap = p.getBoolean("padSwap", false);
        return s;
    }

    void save(Context c)
    {
        // commit() blocks until written; its success result is not checked. Values are saved
        // unclamped, and load() clamps them again.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("gameDir", gameDir)
            .putString("driver", driver)
            .putInt("resolution", resolution)
            .putInt("renderHeight", renderHeight)
            .putInt("quality", quality)
            .putInt("upscaler", upscaler)
            .putInt("postAa", postAa)
            .putBoolean("lsfg", lsfg)
            .putInt("lsfgMultiplier", lsfgMultiplier)
            .putInt("lsfgFlow", lsfgFlow)
            .putBoolean("lsfgPerformance", lsfgPerformance)
            .putInt("sharpness", sharpness)
            .putInt("fps", fps)
            .putBoolean("showFps", showFps)
            .putBoolean("showPing", showPing)
            .putBoolean("vsync", vsync)
            .putInt("logLevel", logLevel)
            .putBoolean("rumble", rumble)
            .putInt("rumbleStrength", rumbleStrength)
            .putInt("gyro", gyro)
            .putInt("gyroSens", gyroSens)
            .putBoolean("gyroInvertX", gyroInvertX)
            .putBoolean("gyroInvertY", gyroInvertY)
            .putBoolean("dxvkHud", dxvkHud)
            .putString("dxvkHudItems", dxvkHudItems)
            .putInt("dxvkHudScale", dxvkHudScale)
            .putBoolean("touch", touch)
            .putInt("touchOpacity", touchOpacity)
            .putInt("touchScale", touchScale)
            .putInt("touchLook", touchLook)
            .putInt("fov", fov)
            .putInt("touchSmooth", touchSmooth)
            .putString("extraArgs", extraArgs)
            .putString("playerName", playerName)
            .putString("mod", mod)
            .putString("envVars", envVars)
            .putInt("virtualControls", virtualControls)
            .putString("padMap", padMap)
            .putBoolean("padSwap", padSwap)
            .commit();      // synchronous
    }

    /* ---- mods: BO1 mod packages are folders under <game>/mods with a
            mod.ff - selected via the engine's fs_game search path ---- */
    static boolean isMod(File dir)
    {
        // Names starting with "_" and the t5save folder (any case) are skipped. A folder also
        // needs a mod.ff file to count.
        String n = dir.getName();
        return dir.isDirectory() && !n.startsWith("_")
            && !n.equalsIgnoreCase("t5save")
            && new File(dir, "mod.ff").isFile();
    }

    static List<String> mods(String gameDir)
    {
        List<String> out = new ArrayList<>();
        // listFiles() returns null when mods is missing or not a directory, so the result is then
        // an empty list.
        File[] dirs = gameDir == null ? null
            : new File(gameDir, "mods").listFiles();
        if (dirs != null)
            for (File d : dirs)
                if (isMod(d))
                    out.add(d.getName());
        // Case-insensitive so that "Zombies" and "aftermath" sort alphabetically rather than by
        // upper case first.
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /* ---- translation: the client's regular args + INTERCEPTOR envs ---- */
    List<String> arguments(Context c) { return arguments(c, null); }

    List<String> arguments(Context c, String devMap)
    {
        return arguments(c, devMap, null);
    }

    /* cmds: extra +commands, ";"-separated, appended after the settings */
    List<String> arguments(Context c, String devMap, String cmds)
    {
        // Order of output: --t5 interceptor flags first, then +set cvars, then devmap, then cmds,
        // and extraArgs last so user tokens follow everything else.
        List<String> a = new ArrayList<>();

        /* interceptor bookkeeping */
        a.add("--t5-home=" + root().getAbsolutePath());
        a.add("--t5-libdir=" + c.getApplicationInfo().nativeLibraryDir);
        a.add("--t5-cache=" + new File(c.getFilesDir(), "shadercache").getAbsolutePath());
        a.add("--t5-marker=" + marker(c).getAbsolutePath());

        /* game directory and driver */
        a.add("--t5-env=BO1_GAME_DIR=" + gameDir);
        // An empty or null driver means the system driver, and no --t5-driver is passed.
        if (driver != null && !driver.isEmpty())
            a.add("--t5-driver=" + new File(driversDir(c), driver).getAbsolutePath());

        /* DXVK Hud overlay - only if enabled, separator is ",",
           scale appended unless it is the normal level */
        if (dxvkHud)
        {
            // An enabled HUD with no items still shows fps rather than an empty DXVK_HUD.
            String items = dxvkHudItems == null || dxvkHudItems.isEmpty()
                ? "fps" : dxvkHudItems;
            int sc = Math.max(0, Math.min(dxvkHudScale, HUD_SCALES.length - 1));
            if (sc != 1)
                items += ",scale=" + HUD_SCALES[sc];
            a.add("--t5-env=DXVK_HUD=" + items);
        }

        /* render scale below native: pass scale, upscaler and sharpness */
        float scale = renderScale(c);
        // Native and near-native scales pass no render scale, upscaler or sharpness. Example: 720
        // on a 1080 screen gives 0.66667.
        if (scale < 0.99f)
        {
            // Locale.US forces a '.' decimal separator whatever the device locale is.
            a.add("--t5-env=T5_RENDER_SCALE=" + String.format(Locale.US, "%.5f", scale));
            a.add("--t5-env=T5_UPSCALER=" + UPSCALER_VALUES[
                Math.max(0, Math.min(upscaler, UPSCALER_VALUES.length - 1))]);
            a.add("--t5-env=T5_SHARPNESS=" + (sharpness / 100.0f));
        }
        // Only index 1 emits anything; index 0 and any other value leave post-AA off.
        if (postAa == 1)
            a.add("--t5-env=T5_POSTAA=fxaa");

        /* Lossless Scaling framegen: only if the user has the dll */
        if (lsfg && lsfgDll(c).isFile())
        {
            a.add("--t5-env=T5_LSFG=1");
            a.add("--t5-env=LSFG_LEGACY=1");
            a.add("--t5-env=LSFG_DLL_PATH=" + lsfgDll(c).getAbsolutePath());
            a.add("--t5-env=LSFG_MULTIPLIER=" + LSFG_MULT_VALUES[
                Math.max(0, Math.min(lsfgMultiplier, LSFG_MULT_VALUES.length - 1))]);
            a.add("--t5-env=LSFG_FLOW_SCALE=" + LSFG_FLOW_VALUES[
                Math.max(0, Math.min(lsfgFlow, LSFG_FLOW_VALUES.length - 1))]);
            a.add("--t5-env=LSFG_PERFORMANCE_MODE=" + (lsfgPerformance ? "1" : "0"));
            a.add("--t5-env=TMPDIR=" + c.getCacheDir().getAbsolutePath());
            a.add("--t5-env=LSFG_CONFIG="
                + new File(c.getFilesDir(), "lsfg/conf.toml").getAbsolutePath());
        }
        // Passed verbatim in the "button=target,..." format built by setPadButton().
        if (padMap != null && !padMap.isEmpty())
            a.add("--t5-env=T5_PADMAP=" + padMap);
        if (padSwap)
            a.add("--t5-env=T5_PADSWAP=1");

        /* expert: user INTERCEPTOR envs (newline or ;) */
        if (envVars != null)
            for (String ev : envVars.split("[\\n;]"))
                if (ev.trim().contains("="))
                    a.add("--t5-env=" + ev.trim());

        /* client args - base and home paths */
        set(a, "fs_b", gameDir);
        set(a, "fs_h", new File(root(), "home").getAbsolutePath());
        /* log level; the detailed level also enables the game's logfile */
        a.add("--t5-env=T5_LOG=" + logLevel);
        set(a, "logfile", logLevel >= 2 ? "1" : "0");

        set(a, "net_ip", "0.0.0.0");
        set(a, "r_fullscreen", "1");
        set(a, "gpad_enabled", "1");
        set(a, "com_maxfps", String.valueOf(fps));
        set(a, "nx_fpsLimit", String.valueOf(fps));
        set(a, "cg_drawFPS", showFps ? "1" : "0");
        set(a, "r_vsync", vsync ? "1" : "0");
        set(a, "bo1_touch", virtualControls == 2 ? "0" : "1");
        set(a, "bo1_touch_autohide", virtualControls == 1 ? "0" : "1");

        /* Multiplayer name (empty = keep the saved value) */
        if (playerName != null && !playerName.trim().isEmpty())
            set(a, "name", playerName.trim());

        /* mod via fs_game, only if the folder is a valid mod */
        if (mod != null && !mod.isEmpty() && isMod(new File(new File(gameDir, "mods"), mod)))
            set(a, "fs_game", "mods/" + mod);
        set(a, "bo1_touch_opacity", String.valueOf(touchOpacity / 100.0f));
        set(a, "bo1_touch_scale", String.valueOf(touchScale / 100.0f));
        set(a, "bo1_touch_look", String.valueOf(touchLook / 100.0f));
        set(a, "bo1_touch_smooth", String.valueOf(touchSmooth / 100.0f));
        if (fov > 65)           /* 65 = stock, leave the engine default alone */
            set(a, "cg_fov_default", String.valueOf(fov));
        set(a, "bo1_rumble", rumble ? "1" : "0");
        set(a, "bo1_rumble_strength", String.valueOf(rumbleStrength / 100.0f));
        set(a, "nx_gyroAim", gyro == 0 ? "0" : String.valueOf(gyroSens / 100.0f));
        set(a, "nx_gyroAlways", gyro == 1 ? "1" : "0");
        set(a, "nx_gyroInvertYaw", gyroInvertX ? "1" : "0");
        set(a, "nx_gyroInvertPitch", gyroInvertY ? "1" : "0");

        /* quality presets: 0 Low, 1 Medium, 2 High, 3 Potato */
        set(a, "r_picmip_manual", "1");
        // quality is not range-checked. Any value other than 0, 2 or 3 falls to the Medium branch.
        switch (quality)
        {
            case 2:     /* High: finest textures, all effects */
                set(a, "r_picmip", "0");
                set(a, "sm_enable", "1");
                set(a, "r_dof_enable", "1");
                set(a, "r_glow", "1");
                set(a, "r_distortion", "1");
                set(a, "fx_marks", "1");
                break;
            // Potato is the only preset that also lowers bump and specular picmip plus LOD,
            // dynamic lights and brass.
            case 3:     /* Potato: lowest textures, effects and detail */
                set(a, "r_picmip", "3");
                set(a, "r_picmip_bump", "3");
                set(a, "r_picmip_spec", "3");
                set(a, "sm_enable", "0");
                set(a, "r_dof_enable", "0");
                set(a, "r_glow", "0");
                set(a, "r_distortion", "0");
                set(a, "fx_marks", "0");
                set(a, "fx_drawClouds", "0");
                set(a, "r_aaSamples", "1");
                set(a, "r_texFilterAnisoMax", "1");
                set(a, "r_lodScaleRigid", "2");
                set(a, "r_lodScaleSkinned", "2");
                set(a, "r_dlightLimit", "1");
                set(a, "cg_brass", "0");
                break;
            case 0:     /* Low */
                set(a, "r_picmip", "2");
                set(a, "sm_enable", "0");
                set(a, "r_dof_enable", "0");
                set(a, "r_glow", "0");
                set(a, "r_distortion", "0");
                set(a, "fx_marks", "0");
                set(a, "r_aaSamples", "1");
                break;
            default:    /* Medium */
                set(a, "r_picmip", "1");
                set(a, "sm_enable", "0");
                set(a, "r_dof_enable", "0");
                set(a, "r_glow", "1");
                set(a, "r_distortion", "1");
                set(a, "fx_marks", "1");
                set(a, "r_aaSamples", "1");
                break;
        }

        /* optional map to load via devmap */
        if (devMap != null && !devMap.isEmpty())
        {
            // Emitted as two tokens, the command and then the map name.
            a.add("+devmap");
            a.add(devMap);
        }

        /* extra commands, ";"-separated, each as +command followed by its args */
        if (cmds != null)
            for (String cmd : cmds.split(";"))
            {
                // Example: "give ammo; god" becomes +give ammo +god. Blank pieces between ';' are
                // skipped.
                String[] ct = cmd.trim().split("\\s+");
                if (ct.length == 0 || ct[0].isEmpty())
                    continue;
                a.add("+" + ct[0]);
                for (int i = 1; i < ct.length; i++)
                    a.add(ct[i]);
            }

        /* expert: finally the free extra args */
        if (extraArgs != null && !extraArgs.trim().isEmpty())
            for (String tok : extraArgs.trim().split("\\s+"))
                a.add(tok);
        return a;
    }

    /* physical screen (big side first) */
    static int[] screenSize(Context c)
    {
        // getRealMetrics includes system bar areas. Ordering by size gives the same result in
        // portrait and landscape, so 1080x2400 yields {2400, 1080}.
        DisplayMetrics m = new DisplayMetrics();
        ((WindowManager)c.getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay().getRealMetrics(m);
        return new int[]{Math.max(m.widthPixels, m.heightPixels),
                         Math.min(m.widthPixels, m.heightPixels)};
    }

    /* selectable render heights: native screen height first, then the common
       targets below it */
    static int[] renderHeights(Context c)
    {
        // Only the short side is used, because render heights are compared with it.
        int nativeH = screenSize(c)[1];
        int[] common = {1440, 1200, 1080, 900, 810, 720, 630, 540, 480, 432, 360, 300, 270, 240};
        List<Integer> out = new ArrayList<>();
        out.add(nativeH);
        for (int h : common)
            if (h < nativeH && h * 100 > nativeH * 21)  // floor at 21%
                out.add(h);
        int[] a = new int[out.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = out.get(i);
        return a;
    }

    /* render scale from renderHeight if set, else from the resolution percentage */
    float renderScale(Context c)
    {
        // renderHeight takes priority over resolution and is capped at 1.0. If the screen height
        // reads 0, the percentage fallback is used.
        int nativeH = screenSize(c)[1];
        if (renderHeight > 0 && nativeH > 0)
            return Math.min(1.0f, (float)renderHeight / nativeH);
        // A resolution of 100, 0 or anything out of range gives native scale 1.
        if (resolution > 0 && resolution < 100)
            return resolution / 100.0f;
        return 1f;
    }

    /**
     * Adds three separate tokens, "+set", the name and the value, so a value with spaces stays one
     * argument.
     */
    private static void set(List<String> a, String var, String value)
    {
        a.add("+set");
        a.add(var);
        a.add(value);
    }
}
