package com.tj.skyrim.launcher;

import android.app.Activity;
import android.graphics.Point;

import java.util.ArrayList;

/**
 * Resolution and aspect choices for the game's own window, in pixels, derived from the
 * panel's landscape size.
 */
public final class DisplayModes
{
	/** Aspect choices. Index 4, "Screen", means the panel's own aspect. */
	public static final String[] ASPECTS = { "16:9", "16:10", "4:3", "21:9", "Screen" };
	private static final int[][] ASPECT_VALUES = { { 16, 9 }, { 16, 10 }, { 4, 3 }, { 21, 9 }, { 0, 0 } };

	/** Standard heights offered below the panel's own maximum, highest first. */
	private static final int[] MODE_HEIGHTS = { 1080, 900, 720, 648, 576, 540, 480, 432, 360, 288, 270, 216, 180, 144, 108 };

	private final int screenWidth;
	private final int screenHeight;

	public DisplayModes(final int screenWidth, final int screenHeight)
	{
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	public static DisplayModes of(final Activity activity)
	{
		final Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getRealSize(size);
		// Width is always the longer side, whatever the current orientation.
		return new DisplayModes(Math.max(size.x, size.y), Math.min(size.x, size.y));
	}

	public int width()
	{
		return this.screenWidth;
	}

	public int height()
	{
		return this.screenHeight;
	}

	/** The [w, h] aspect an index maps to, with "Screen" resolving to the panel's own. */
	public int[] aspect(final int aspectIndex)
	{
		final int[] a = DisplayModes.ASPECT_VALUES[aspectIndex];
		// "Screen" uses the panel size itself as the ratio, such as 2400:1080. Fixed ratios return
		// the table row, which callers must not modify.
		return a[0] == 0 ? new int[] { this.screenWidth, this.screenHeight } : a;
	}

	/** A copy of the selected ratio verbatim; { 0, 0 } for "Screen". */
	public int[] rawAspect(final int aspectIndex)
	{
		return DisplayModes.ASPECT_VALUES[aspectIndex].clone();
	}

	/**
	 * Every rendering size worth offering for an aspect, native first and descending.
	 * Sizes are [width, height] pairs with width rounded down to an even number.
	 */
	public int[][] list(final int aspectIndex)
	{
		final int[] a = aspect(aspectIndex);
		// This is the tallest height whose width at this aspect still fits the panel. At 2400 x
		// 1080 and 21:9, 2400 * 9 / 21 = 1028 rows, 2398 px wide. long keeps the products from
		// overflowing.
		final int nativeHeight = (int) Math.min(this.screenHeight, (long) this.screenWidth * a[1] / a[0]);

		final ArrayList<int[]> list = new ArrayList<>();
		// & ~1 clears the low bit, so 2398.67 becomes 2398.
		list.add(new int[] { ((int) ((long) nativeHeight * a[0] / a[1])) & ~1, nativeHeight });
		for (final int h : DisplayModes.MODE_HEIGHTS)
			if (h < nativeHeight)
				list.add(new int[] { ((int) ((long) h * a[0] / a[1])) & ~1, h });
		return list.toArray(new int[0][]);
	}

	/** Labels for list(), in the same order, such as "1280 x 720". */
	public String[] names(final int aspectIndex)
	{
		final int[][] list = list(aspectIndex);
		final String[] names = new String[list.length];
		for (int i = 0; i < list.length; ++i)
			names[i] = list[i][0] + " x " + list[i][1];
		return names;
	}

	/** The position a fresh layout should select: the highest height at or below 540. */
	public int defaultIndex(final int aspectIndex)
	{
		final int[][] list = list(aspectIndex);
		// The list is descending, so the first match is the highest height at or below 540.
		for (int i = 0; i < list.length; ++i)
			if (list[i][1] <= 540)
				return i;
		return list.length - 1;
	}
}
