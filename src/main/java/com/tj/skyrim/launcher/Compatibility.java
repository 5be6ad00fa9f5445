package com.tj.skyrim.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * The device checks the port cares about, collected in one place.
 */
public final class Compatibility
{
	/** A finding worth telling the user about. A blocking problem stops the launch. */
	public static final class Problem
	{
		public final String title;
		public final String message;
		public final boolean blocking;

		Problem(final String title, final String message, final boolean blocking)
		{
			this.title = title;
			this.message = message;
			this.blocking = blocking;
		}
	}

	private static final long MIN_RAM = 0xA0000000L; // 2.5 GB

	private Compatibility()
	{ }

	/** The first finding about this device: missing Vulkan 1.1 blocks the launch, low
	 * memory only warns. Null if there is nothing to report. */
	public static Problem check(final Context context)
	{
		// Only one Problem is returned, so the blocking check goes first.
		if (!hasVulkan11(context))
			return new Problem("Vulkan 1.1 is required", "This device does not report Vulkan 1.1, which the port needs to draw "
			                                             + "anything. Update the system and the GPU driver, or try a device "
			                                             + "with a Vulkan 1.1 driver.", true);

		final long ram = totalRam(context);
		// A reading of 0 means memory could not be read, and that gives no warning rather than a
		// false alarm.
		if ((ram > 0) && (ram < MIN_RAM))
			return new Problem("Low memory", "The game needs about 3 GB of RAM; this device reports " + (ram >> 20) + " MB. It "
			                                 + "may still start, but expect it to be closed while loading.", false);

		return null;
	}

	/** Whether this device's GPU family (MediaTek, Mali, Exynos) calls for a custom driver
	 * when none is chosen yet. */
	public static boolean needsCustomDriver(final Context context, final LauncherSettings settings)
	{
		// A driver the user has already chosen always wins over the hardware guess.
		if (!settings.driver().isEmpty())
			return false; // a custom driver is already chosen
		// The SOC fields exist only from SDK 31. Older systems rely on the build strings below.
		if (Build.VERSION.SDK_INT >= 31)
		{
			final String soc = (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL).toLowerCase(Locale.ROOT);
			if (soc.contains("mediatek") || soc.contains("mali") || soc.contains("immortalis"))
				return true;
		}
		final String hw = (Build.HARDWARE + " " + Build.BOARD + " " + Build.DEVICE).toLowerCase(Locale.ROOT);
		// startsWith checks the joined string, so "mt" only matches at the start of
		// Build.HARDWARE.
		return hw.startsWith("mt") || hw.contains("mediatek") || hw.contains("mali") || hw.contains("exynos");
	}

	/** One line for the settings page, so users can say what they ran on. */
	public static String summary(final Context context)
	{
		final String soc = Build.VERSION.SDK_INT >= 31 && (Build.SOC_MODEL != null) && !Build.SOC_MODEL.isEmpty() ? Build.SOC_MODEL : Build.HARDWARE;
		return soc + ", " + (totalRam(context) >> 20) + " MB RAM";
	}

	private static boolean hasVulkan11(final Context context)
	{
		try
		{
			// hasSystemFeature with a version is true when the reported version is at least the
			// given one.
			return context.getPackageManager().hasSystemFeature("android.hardware.vulkan.version", 0x00401000);
		}
		catch (final Throwable t)
		{
			return false; // reads as missing rather than crashing the check itself
		}
	}

	private static long totalRam(final Context context)
	{
		try
		{
			final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(info);
			return info.totalMem;
		}
		catch (final Throwable t)
		{
			// 0 stands for unknown. check() skips the warning on 0, while summary() prints "0 MB".
			return 0;
		}
	}
}
