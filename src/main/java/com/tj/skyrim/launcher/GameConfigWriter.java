/*
 * Turns the launcher's choices into the game's configuration files under the game folder's port
 * directory. write is the single entry point: it rewrites SkyrimPrefs.ini and Skyrim.ini through
 * IniFile (load, merge, put, save), has PluginFiles write the plugin list, writes the one-line
 * display.cfg and touch.cfg, toggles empty marker files and rebuilds port/dxvk.conf. Most choice
 * fields are indexes into the static tables below, so each must stay within its table's range or
 * the lookup throws ArrayIndexOutOfBoundsException. Preset 0 is treated as a low setting that
 * turns shadows and grass off and adds fixed distance, water and particle values.
 */
package com.tj.skyrim.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GameConfigWriter {
    /**
     * The same interior shadow distance is written for every shadow detail level; only the outdoor
     * distance varies, through SHADOW_DISTANCE.
     */
    private static final String INTERIOR_SHADOW_DISTANCE = "3000.0000";

    /**
     * Indexed by choices.preset; presets 0 and 1 both merge low.ini, and what sets 0 apart is the
     * extra low handling in writePrefs and writeLanguageIni.
     */
    private static final String[] PRESET_FILES =
            {"low.ini", "low.ini", "medium.ini", "high.ini", "VeryHigh.ini"};

    private static final int[] AA_VALUES = {1, 2, 4, 8};
    private static final int[] ANISO_VALUES = {1, 2, 4, 8, 16};
    /**
     * Indexed by choices.textureQuality as a count of skipped mip levels, so index 0 skips two and
     * index 2 skips none.
     */
    private static final int[] TEXQ_SKIP = {2, 1, 0};
    /**
     * These four tables share the index choices.shadowDetail (0 to 3), so they must keep the same
     * length; detail 2, for example, gives resolution 2048, distance 6000 and bias 0.25.
     */
    private static final int[] SHADOW_RESOLUTION = {512, 1024, 2048, 4096};
    private static final String[] SHADOW_DISTANCE =
            {"4000.0000", "5000.0000", "6000.0000", "8000.0000"};
    private static final String[] SHADOW_BIAS = {"0.5000", "0.3000", "0.2500", "0.1500"};
    private static final String[] SHADOW_BLUR = {"3", "3", "3", "3"};
    private static final int[] DECAL_COUNT = {0, 100, 250, 1000};
    private static final String[] FADE_MULT = {"2.5", "4.5", "6.5", "9.0"};
    /**
     * Indexed by choices.language and written verbatim as sLanguage in Skyrim.ini.
     */
    private static final String[] LANG_CODES = {"ENGLISH", "FRENCH", "GERMAN", "ITALIAN",
            "SPANISH", "POLISH", "RUSSIAN", "JAPANESE"};

    private final DisplayModes modes;

    public GameConfigWriter(DisplayModes modes) {
        this.modes = modes;
    }

    public void write(LaunchPlan plan) throws Exception {
        LauncherChoices choices = plan.choices;
        File app = new File(plan.folder);
        File save = new File(app, "port/save");
        File prefDir = new File(save, "Documents/My Games/Skyrim");
        // mkdirs also creates port/save, which writeLine and writeSwitch below need as a parent
        // directory, since FileOutputStream does not create one.
        prefDir.mkdirs();

        writePrefs(app, new File(prefDir, "SkyrimPrefs.ini"), choices);
        writeLanguageIni(new File(prefDir, "Skyrim.ini"), app, choices);
        PluginFiles.write(plan.folder, plan.plugins);

        int[] raw = modes.rawAspect(choices.aspect);
        // display.cfg holds the first two numbers that modes.rawAspect returns for the chosen
        // aspect, separated by a space.
        writeLine(new File(save, "display.cfg"), raw[0] + " " + raw[1]);
        // touch.cfg is three space-separated fields: touch on or off, Nintendo layout on or off,
        // then the camera mode, e.g. 1 0 2 for touch on, layout off and camera mode 2.
        writeLine(new File(save, "touch.cfg"), (choices.touchControls ? 1 : 0)
                + " " + (choices.nintendoLayout ? 1 : 0) + " " + choices.cameraMode);
        new File(save, "nativeui.txt").delete();
        writeSwitch(save, "teofis.txt", choices.teofis);
        // Inverted: the noasync.txt marker exists only while async rendering is off.
        writeSwitch(save, "noasync.txt", !choices.asyncRendering);
        writeDxvkConf(new File(app, "port/dxvk.conf"), choices);
    }

    private void writePrefs(File app, File prefs, LauncherChoices choices) throws Exception {
        IniFile ini = IniFile.load(prefs);
        // When Fs.findCi returns null no preset is merged, and the prefs keep whatever was loaded
        // from the existing file.
        File preset = Fs.findCi(app, PRESET_FILES[choices.preset]);
        if (preset != null) {
            ini.merge(preset);
        }

        ini.put("Display", "iSize W", Integer.toString(choices.width));
        ini.put("Display", "iSize H", Integer.toString(choices.height));
        ini.put("Display", "bFull Screen", "1");
        ini.put("Display", "iMultiSample", Integer.toString(AA_VALUES[choices.antialiasing]));
        ini.put("Display", "iMaxAnisotropy", Integer.toString(ANISO_VALUES[choices.anisotropy]));
        ini.put("Display", "iTexMipMapSkip", Integer.toString(TEXQ_SKIP[choices.textureQuality]));

        int shadowRes = SHADOW_RESOLUTION[choices.shadowDetail];
        // Shadow maps are still sized from shadowDetail when shadows are off; only bDrawShadows
        // reflects the switch and preset 0.
        boolean shadowsOff = choices.disableShadows || choices.preset == 0;
        ini.put("Display", "iShadowMapResolution", Integer.toString(shadowRes));
        ini.put("Display", "iShadowMapResolutionPrimary", Integer.toString(shadowRes));
        // The secondary map is half the primary but at least 512: detail 0 gives 512 rather than
        // 256, detail 3 gives 2048.
        ini.put("Display", "iShadowMapResolutionSecondary",
                Integer.toString(Math.max(512, shadowRes / 2)));
        ini.put("Display", "fShadowDistance", SHADOW_DISTANCE[choices.shadowDetail]);
        ini.put("Display", "fInteriorShadowDistance", INTERIOR_SHADOW_DISTANCE);
        ini.put("Display", "fShadowBiasScale", SHADOW_BIAS[choices.shadowDetail]);
        ini.put("Display", "iBlurDeferredShadowMask", SHADOW_BLUR[choices.shadowDetail]);
        ini.put("Display", "iShadowFilter", "3");
        ini.put("Display", "iShadowMode", "3");
        ini.put("Display", "iShadowMaskQuarter", "4");
        ini.put("Display", "bDrawShadows", shadowsOff ? "0" : "1");
        ini.put("Display", "bDeferredShadows", "0");
        ini.put("Display", "bDrawLandShadows", "0");
        ini.put("Display", "bShadowsOnGrass", "0");
        ini.put("Display", "bShadowMaskZPrepass", "0");
        ini.put("Display", "bMainZPrepass", "0");

        // Every decal budget derives from one count with integer division; index 2 gives 250
        // decals, 25 skin decals, 25 per frame and 6 skin decals per frame (250 / 40), and index 0
        // turns both decal switches off.
        int decals = DECAL_COUNT[choices.decals];
        ini.put("Decals", "bDecals", decals > 0 ? "1" : "0");
        ini.put("Decals", "bSkinnedDecals", decals > 0 ? "1" : "0");
        ini.put("Decals", "uMaxDecals", Integer.toString(decals));
        ini.put("Decals", "uMaxSkinDecals", Integer.toString(decals / 10));
        ini.put("Display", "iMaxDecalsPerFrame", Integer.toString(decals / 10));
        ini.put("Display", "iMaxSkinDecalsPerFrame", Integer.toString(decals / 40));

        ini.put("Imagespace", "iRadialBlurLevel", Integer.toString(choices.blur));
        ini.put("Imagespace", "bDoDepthOfField", choices.depthOfField ? "1" : "0");

        String fade = FADE_MULT[choices.fade];
        ini.put("LOD", "fLODFadeOutMultObjects", fade);
        ini.put("LOD", "fLODFadeOutMultItems", fade);
        ini.put("LOD", "fLODFadeOutMultActors", fade);

        ini.put("Display", "bFXAAEnabled", choices.fxaa ? "1" : "0");
        ini.put("Display", "iPresentInterval", choices.vsync ? "1" : "0");
        ini.put("MAIN", "bGamepadEnable", "1");
        ini.put("Controls", "bGamePadRumble", "1");

        boolean low = choices.preset == 0;
        if (low) {
            // These run after the FADE_MULT values above, so on preset 0 they replace them with
            // lower fixed values.
            ini.put("LOD", "fLODFadeOutMultObjects", "2.0");
            ini.put("LOD", "fLODFadeOutMultItems", "1.0");
            ini.put("LOD", "fLODFadeOutMultActors", "2.0");
            ini.put("Display", "fTreesMidLODSwitchDist", "1800.0000");
            ini.put("Display", "fMeshLODLevel2FadeTreeDistance", "1024.0000");
            ini.put("Display", "fMeshLODLevel1FadeTreeDistance", "1422.0000");
            ini.put("Display", "fMeshLODLevel2FadeDist", "1536.0000");
            ini.put("Display", "fMeshLODLevel1FadeDist", "2048.0000");
            ini.put("Display", "fLightLODStartFade", "500.0000");
            ini.put("Display", "fSpecularLODStartFade", "250.0000");
            ini.put("Display", "fDecalLOD1", "500.0000");
            ini.put("Display", "fDecalLOD2", "750.0000");
            ini.put("Display", "fShadowLODStartFade", "100.0000");
            ini.put("TerrainManager", "fTreeLoadDistance", "12000.0000");
            ini.put("TerrainManager", "fBlockMaximumDistance", "50000.0000");
            ini.put("TerrainManager", "fBlockLevel1Distance", "16384.0000");
            ini.put("TerrainManager", "fBlockLevel0Distance", "10240.0000");
            ini.put("TerrainManager", "fSplitDistanceMult", "0.4000");
            ini.put("Particles", "iMaxParticles", "100");
            ini.put("Water", "bUseWaterDisplacements", "0");
            ini.put("Water", "bUseWaterRefractions", "0");
            ini.put("Water", "bUseWaterReflections", "0");
            ini.put("Water", "bUseWaterDepth", "0");
            ini.put("Water", "iWaterReflectHeight", "64");
            ini.put("Water", "iWaterReflectWidth", "64");
        }

        // Skinned trees render only when neither the switch nor preset 0 applies; the cap is 20 on
        // preset 0 and 40 otherwise, including when only the switch is set.
        if (choices.disableTreeAnimations || low) {
            ini.put("Trees", "bRenderSkinnedTrees", "0");
            ini.put("Trees", "uiMaxSkinnedTreesToRender", low ? "20" : "40");
        } else {
            ini.put("Trees", "bRenderSkinnedTrees", "1");
            ini.put("Trees", "uiMaxSkinnedTreesToRender", "40");
        }

        ini.save(prefs);
    }

    private void writeLanguageIni(File ini, File app, LauncherChoices choices) throws Exception {
        IniFile game = IniFile.load(ini);
        // Checked after load, so a missing Skyrim.ini starts from the game folder's
        // Skyrim_default.ini, while an existing file is not re-seeded.
        if (!ini.isFile()) {
            game.merge(Fs.findCi(app, "Skyrim_default.ini"));
        }
        game.put("General", "sLanguage", LANG_CODES[choices.language]);

        boolean low = choices.preset == 0;
        game.put("Grass", "bAllowCreateGrass", low ? "0" : "1");
        game.put("Grass", "bAllowLoadGrass", low ? "0" : "1");
        game.put("Grass", "bDrawShaderGrass", low ? "0" : "1");
        game.put("Display", "fSunShadowUpdateTime", "0.0000");
        game.put("Display", "fSunUpdateThreshold", "0.1000");
        // Zero budget under the same condition that stops skinned trees in writePrefs.
        game.put("Trees", "fUpdateBudget",
                low || choices.disableTreeAnimations ? "0.0000" : "1.5000");
        game.save(ini);
    }

    /**
     * On creates an empty marker file if none exists and off deletes it; nothing happens when the
     * file already matches.
     */
    private void writeSwitch(File save, String name, boolean on) throws IOException {
        File file = new File(save, name);
        if (on && !file.isFile()) {
            new FileOutputStream(file).close();
        }
        if (!on && file.isFile()) {
            file.delete();
        }
    }

    private void writeDxvkConf(File file, LauncherChoices choices) throws IOException {
        // Keys the launcher owns; LinkedHashMap keeps this order when they are appended at the end
        // of the file.
        Map<String, String> managed = new LinkedHashMap<>();
        // A frame cap of zero or below is written as 0.
        managed.put("d3d9.maxFrameRate",
                choices.frameCap > 0 ? Integer.toString(choices.frameCap) : "0");
        managed.put("d3d9.presentInterval", choices.vsync ? "1" : "0");
        managed.put("d3d9.floatEmulation", "True");
        managed.put("dxvk.enableAsync", choices.asyncRendering ? "True" : "False");
        managed.put("dxvk.enableStateCache", "False");

        List<String> out = new ArrayList<>();
        if (file.isFile()) {
            // Other lines, comments and blank lines are copied unchanged; a line is dropped only
            // when the text before its first '=' trims to a managed key, so the old value is
            // replaced rather than duplicated, and a line starting with '=' gets an empty key and
            // stays.
            for (String line : Fs.readText(file).split("\n", -1)) {
                String trimmed = line.trim();
                int eq = trimmed.indexOf('=');
                String key = eq > 0 ? trimmed.substring(0, eq).trim() : "";
                if (!managed.containsKey(key)) {
                    out.add(line);
                }
            }
        }
        // split with -1 keeps trailing empty strings, so trailing blank lines are stripped before
        // the managed block; a file with a dxvk.hud line and a d3d9.maxFrameRate line keeps only
        // the hud line, followed by the five managed lines.
        while (!out.isEmpty() && out.get(out.size() - 1).trim().isEmpty()) {
            out.remove(out.size() - 1);
        }
        for (Map.Entry<String, String> entry : managed.entrySet()) {
            out.add(entry.getKey() + " = " + entry.getValue());
        }

        StringBuilder text = new StringBuilder();
        for (String line : out) {
            text.append(line).append('\n');
        }
        writeRaw(file, text.toString());
    }

    private static void writeLine(File file, String line) throws IOException {
        writeRaw(file, line + "\n");
    }

    private static void writeRaw(File file, String text) throws IOException {
        // Truncates and rewrites the whole file, using the platform default charset.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file))) {
            w.write(text);
        }
    }
}
