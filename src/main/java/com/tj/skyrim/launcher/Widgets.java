/*
 * Builds the themed views for the launcher screens from one held activity and one Fonts instance
 * created in the constructor. The class holds a fixed ARGB palette and dp conversion, and it
 * switches the window to fullscreen immersive mode. Every factory method makes a fresh view, sets
 * its typeface, size and colour, and marks buttons focusable for keys only. Some factories add the
 * view to the given parent with their own layout params, while the rest return it for the caller
 * to place. Pressed, focused and selected highlights come from StateListDrawable and
 * ColorStateList entries, so views need no listeners to restyle themselves.
 */
package com.tj.skyrim.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** Themed widget factory for the launcher screens. */
public final class Widgets {
  /**
   * Palette entries are ARGB ints with alpha in the top byte, and they are public so other screens
   * can reuse them.
   */
  public static final int GOLD = 0xFFC9A961;
  public static final int GOLD_BRIGHT = 0xFFE8CE93;
  public static final int GOLD_DEEP = 0xFF8C6B2F;
  public static final int TEXT = 0xFFDCD5C2;
  public static final int TEXT_DIM = 0xFF9BA1A6;
  public static final int WARN_COLOR = 0xFFE3B96B;
  public static final int BAD_COLOR = 0xFFD98C7A;
  public static final int OK_COLOR = 0xFFA6C989;
  public static final int BORDER = 0xFF6B6350;
  public static final int SURFACE = 0xF212161B;
  // Dark text drawn over the gold highlight.
  private static final int OVER_GOLD = 0xFF14100A;

  /**
   * Corner radius in dp for every rounded() shape; rounded() converts it to pixels.
   */
  private static final int RADIUS_DP = 14;

  private final Activity activity;
  private final Fonts fonts;

  public Widgets(Activity activity) {
    this.activity = activity;
    this.fonts = new Fonts(activity);
  }

  public Fonts fonts() {
    return fonts;
  }

  public Context context() {
    return activity;
  }

  /**
   * applyDimension returns a float that the cast truncates: at density 2.75, dp(14) is 38.5 and
   * becomes 38, and dp(0) is 0.
   */
  public int dp(int value) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
        activity.getResources().getDisplayMetrics());
  }

  /** Fullscreen immersive window. */
  public void applyWindow() {
    View decor = activity.getWindow().getDecorView();
    // setDecorFitsSystemWindows and getInsetsController exist only from API 30, so this branch is
    // gated, and any throw falls through to the flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        activity.getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        // The controller can come back null, so hiding is skipped then and only the flags below
        // apply.
        if (controller != null) {
          controller.hide(WindowInsets.Type.systemBars());
          controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
      } catch (Throwable ignored) {
        // Fall back to the immersive flags below.
      }
    }
    // These flags run on every API level, even after the API 30 path. IMMERSIVE_STICKY lets bars
    // swiped into view hide again on their own.
    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
  }

  /** The gold-gradient wordmark with its subtitle; returns the title view. */
  public TextView wordmark(LinearLayout parent) {
    // The title and subtitle stack in this box, and the box is what goes into parent; only the
    // title is returned.
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);

    TextView word = new TextView(activity);
    word.setText("SKYRIM");
    word.setTypeface(fonts.display);
    word.setTextSize(36f);
    word.setLetterSpacing(0.05f);
    word.setShadowLayer(dp(8), 0, 0, 0x66000000);
    // The vertical shader runs from y 0 to dp(40) with stops at 0, 0.55 and 1. CLAMP keeps any
    // glyph pixels below 40dp at GOLD_DEEP rather than repeating the gradient.
    word.getPaint().setShader(new LinearGradient(0, 0, 0, dp(40),
        new int[] {0xFFF2DFAA, GOLD, GOLD_DEEP}, new float[] {0f, 0.55f, 1f},
        Shader.TileMode.CLAMP));
    box.addView(word);

    TextView rune = new TextView(activity);
    rune.setText("ANDROIDBORN");
    rune.setTypeface(fonts.heading);
    rune.setTextSize(10f);
    rune.setLetterSpacing(0.3f);
    rune.setTextColor(TEXT_DIM);
    rune.setPadding(dp(3), dp(3), 0, 0);
    box.addView(rune);

    parent.addView(box);
    return word;
  }

  /** A main-menu entry that highlights in gold when pressed, focused or selected. */
  public Button menuButton(LinearLayout parent, String label, View.OnClickListener action) {
    Button button = new Button(activity);
    // Locale.ROOT keeps the uppercasing independent of the device locale. setAllCaps(false) below
    // then shows exactly this text with no further transform.
    button.setText(label.toUpperCase(Locale.ROOT));
    button.setTypeface(fonts.heading);
    button.setTextSize(20f);
    button.setLetterSpacing(0.04f);
    button.setAllCaps(false);
    button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    button.setPadding(dp(12), 0, dp(12), 0);
    // Text colours and background list the same states, so the text turns dark exactly when the
    // gold gradient appears behind it.
    button.setTextColor(menuTextColors());
    button.setBackground(menuBackground());
    button.setOnClickListener(action);
    focusable(button);
    // Each menu entry gets a fixed 300x40dp size and a 5dp gap above it.
    LinearLayout.LayoutParams layout =
        new LinearLayout.LayoutParams(dp(300), dp(40));
    layout.topMargin = dp(5);
    parent.addView(button, layout);
    return button;
  }

  /** The update prompt, a raised gold button. */
  public Button updateButton(String label, View.OnClickListener action) {
    Button button = new Button(activity);
    button.setText(label);
    button.setTypeface(fonts.heading);
    button.setTextSize(18f);
    button.setLetterSpacing(0.04f);
    button.setAllCaps(false);
    button.setGravity(Gravity.CENTER);
    button.setPadding(dp(24), 0, dp(24), 0);
    button.setTextColor(OVER_GOLD);
    button.setBackground(updateBackground());
    // Elevation gives the gold button a shadow above its siblings. No parent is taken, so the
    // caller must add it.
    button.setElevation(dp(8));
    button.setOnClickListener(action);
    focusable(button);
    return button;
  }

  /** Status rows under the buttons: body text with a soft dark shadow. */
  public TextView overlayText(String text, int sizeSp) {
    TextView view = new TextView(activity);
    view.setText(text);
    view.setTypeface(fonts.body);
    // sizeSp is in scaled pixels, so the text follows the user's font scale.
    view.setTextSize(sizeSp);
    view.setTextColor(TEXT);
    view.setShadowLayer(dp(5), 0, 0, 0xB3000000);
    return view;
  }

  /** The controller legend line with golden prompt glyphs. */
  public TextView legend(String text) {
    SpannableString spannable = new SpannableString(text);
    String[] tokens = {"Ⓐ", "Ⓑ", "LB", "RB"};
    for (String token : tokens) {
      int at = 0;
      // Each token is searched from the end of its last match, so every occurrence gets its own
      // gold span: "Ⓐ Select Ⓑ Back" gets two. Empty text yields no spans, and "LB" is matched
      // inside longer words too.
      while ((at = spannable.toString().indexOf(token, at)) >= 0) {
        spannable.setSpan(new ForegroundColorSpan(GOLD), at,
            at + token.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        at += token.length();
      }
    }
    TextView view = new TextView(activity);
    view.setText(spannable);
    view.setTypeface(fonts.body);
    view.setTextSize(13f);
    view.setLetterSpacing(0.05f);
    view.setTextColor(TEXT_DIM);
    return view;
  }

  /** A body-text line inside a pane. */
  public TextView text(LinearLayout parent, String value, int sizeSp, boolean bold) {
    TextView view = new TextView(activity);
    view.setText(value);
    // The bold flag only picks the bodyBold typeface, and the colour stays TEXT.
    view.setTypeface(bold ? fonts.bodyBold : fonts.body);
    view.setTextSize(sizeSp);
    view.setTextColor(TEXT);
    parent.addView(view, paneRow());
    return view;
  }

  /** A full-width labelled action button inside a pane. */
  public Button actionButton(LinearLayout parent, String label, View.OnClickListener action) {
    Button button = new Button(activity);
    button.setText(label);
    button.setTypeface(fonts.body);
    button.setTextSize(17f);
    button.setAllCaps(false);
    button.setTextColor(TEXT);
    // fillBackground() builds a new drawable per call, so each button gets its own state-tracking
    // instance.
    button.setBackground(fillBackground());
    button.setPadding(dp(16), dp(10), dp(16), dp(10));
    button.setOnClickListener(action);
    focusable(button);
    parent.addView(button, paneRow());
    return button;
  }

  /** A small inline button; the caller adds it to a layout. */
  public Button compactButton(String label, View.OnClickListener action) {
    Button button = new Button(activity);
    button.setText(label);
    button.setTypeface(fonts.body);
    button.setTextSize(14f);
    button.setAllCaps(false);
    button.setTextColor(TEXT);
    button.setBackground(fillBackground());
    button.setPadding(dp(10), dp(6), dp(10), dp(6));
    button.setOnClickListener(action);
    focusable(button);
    return button;
  }

  /**
   * The generic return hands back the same view, so calls can be chained or wrapped.
   */
  public <T extends View> T focusable(T view) {
    // Focusable for keys and controllers only, so a tap acts at once instead of first taking focus.
    view.setFocusable(true);
    view.setFocusableInTouchMode(false);
    return view;
  }

  /** Dark rounded fill; pressed and focused get a gold tint and border. */
  StateListDrawable fillBackground() {
    // StateListDrawable uses the first entry that matches, so pressed (0x4D tint) wins over
    // focused (0x2E tint) when both apply. The empty state set matches everything and must stay
    // last.
    StateListDrawable states = new StateListDrawable();
    states.addState(new int[] {android.R.attr.state_pressed},
        rounded(0x4DD8C08A, dp(2), GOLD));
    states.addState(new int[] {android.R.attr.state_focused},
        rounded(0x2ED8C08A, dp(2), GOLD));
    states.addState(new int[] {}, rounded(0x330B0E12, dp(1), 0x406B6350));
    return states;
  }

  /**
   * strokeWidth is already in pixels, since callers pass dp(1) or dp(2), while the corner radius
   * is converted here.
   */
  private GradientDrawable rounded(int fill, int strokeWidth, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(RADIUS_DP));
    drawable.setStroke(strokeWidth, stroke);
    return drawable;
  }

  /** Untinted main-menu entry that lights up in a gold gradient on select. */
  private StateListDrawable menuBackground() {
    // With no colour or stroke set, the idle shape draws nothing and the screen behind shows
    // through.
    GradientDrawable idle = new GradientDrawable();
    idle.setCornerRadius(dp(6));

    // The fill fades left to right from GOLD_BRIGHT to GOLD at zero alpha, so the highlight
    // dissolves toward the label's end.
    GradientDrawable active = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        new int[] {GOLD_BRIGHT, 0x00C9A961});
    active.setCornerRadius(dp(6));

    StateListDrawable states = new StateListDrawable();
    states.addState(new int[] {android.R.attr.state_pressed}, active);
    states.addState(new int[] {android.R.attr.state_focused}, active);
    // The selected state lets a caller light an entry with setSelected without moving focus.
    states.addState(new int[] {android.R.attr.state_selected}, active);
    states.addState(new int[] {}, idle);
    return states;
  }

  private ColorStateList menuTextColors() {
    // The rows are checked in order with the empty set last, mirroring menuBackground so text and
    // fill switch together.
    return new ColorStateList(
        new int[][] {
          new int[] {android.R.attr.state_pressed},
          new int[] {android.R.attr.state_focused},
          new int[] {android.R.attr.state_selected},
          new int[] {}
        },
        new int[] {OVER_GOLD, OVER_GOLD, OVER_GOLD, TEXT});
  }

  private StateListDrawable updateBackground() {
    StateListDrawable states = new StateListDrawable();
    // The update button is gold in every state; pressing makes it lightest, and focus makes it
    // brighter than idle.
    states.addState(new int[] {android.R.attr.state_pressed},
        rounded(0xFFF2DFAA, dp(2), 0xFFF2DFAA));
    states.addState(new int[] {android.R.attr.state_focused},
        rounded(GOLD_BRIGHT, dp(2), 0xFFF2DFAA));
    states.addState(new int[] {}, rounded(GOLD, dp(2), GOLD_DEEP));
    return states;
  }

  /**
   * A new params object is returned per call, with full width, wrapped height and an 8dp top gap.
   */
  LinearLayout.LayoutParams paneRow() {
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.topMargin = dp(8);
    return layout;
  }

  /**
   * Any lookup failure returns an empty string instead of throwing to the caller.
   */
  public String versionName() {
    try {
      return activity.getPackageManager()
          .getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (Exception exception) {
      return "";
    }
  }

  /**
   * These accessors expose the palette constants through the instance.
   */
  public int badColor() {
    return BAD_COLOR;
  }

  public int hintColor() {
    return TEXT_DIM;
  }

  public int okColor() {
    return OK_COLOR;
  }

  public int textColor() {
    return TEXT;
  }

  public int warnColor() {
    return WARN_COLOR;
  }
}
