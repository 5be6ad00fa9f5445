/*
 * Holds one snapshot of the launcher's options as package-visible final fields: integer settings
 * such as preset, aspect, resolution, quality levels, frame cap, camera mode and language, plus
 * on/off flags for rendering, performance and controls. The constructor stores each value as given
 * and checks no ranges.
 */
package com.tj.skyrim.launcher;

public final class LauncherChoices {
    final int preset;
    final int aspect;
    final int width;
    final int height;
    final int antialiasing;
    final int anisotropy;
    final int textureQuality;
    final int shadowDetail;
    final int decals;
    final int blur;
    final int fade;
    final int frameCap;
    final int cameraMode;
    final int language;

    final boolean fxaa;
    final boolean vsync;
    final boolean depthOfField;
    final boolean disableShadows;
    final boolean teofis;
    final boolean disableTreeAnimations;
    final boolean asyncRendering;
    final boolean sustainedPerformance;
    final boolean showFps;
    final boolean touchControls;
    final boolean nintendoLayout;

    /**
     * The parameter order differs from the field order: language comes right after frameCap, and
     * cameraMode comes last, after nintendoLayout. Callers pass the values by position, so a swap
     * of two ints or two booleans still compiles and ends up in the wrong field.
     */
    LauncherChoices(int preset, int aspect, int width, int height,
                    int antialiasing, int anisotropy, int textureQuality,
                    int shadowDetail, int decals, int blur, int fade,
                    int frameCap, int language,
                    boolean fxaa, boolean vsync, boolean depthOfField,
                    boolean disableShadows, boolean teofis, boolean disableTreeAnimations,
                    boolean asyncRendering, boolean sustainedPerformance, boolean showFps,
                    boolean touchControls, boolean nintendoLayout, int cameraMode) {
        this.preset = preset;
        this.aspect = aspect;
        this.width = width;
        this.height = height;
        this.antialiasing = antialiasing;
        this.anisotropy = anisotropy;
        this.textureQuality = textureQuality;
        this.shadowDetail = shadowDetail;
        this.decals = decals;
        this.blur = blur;
        this.fade = fade;
        this.frameCap = frameCap;
        this.language = language;
        this.fxaa = fxaa;
        this.vsync = vsync;
        this.depthOfField = depthOfField;
        this.disableShadows = disableShadows;
        this.teofis = teofis;
        this.disableTreeAnimations = disableTreeAnimations;
        this.asyncRendering = asyncRendering;
        this.sustainedPerformance = sustainedPerformance;
        this.showFps = showFps;
        this.touchControls = touchControls;
        this.nintendoLayout = nintendoLayout;
        this.cameraMode = cameraMode;
    }
}
