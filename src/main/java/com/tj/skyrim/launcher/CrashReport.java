package com.tj.skyrim.launcher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The user-visible trail of launches and crashes, appended to last_exit.txt in the
 * port's own folder. Nothing is uploaded.
 */
public final class CrashReport
{
	private static final String FILE = "last_exit.txt";
	private static Thread.UncaughtExceptionHandler installed;

	private CrashReport()
	{ }

	/** Turns java crashes into post-mortem notes before the process dies. Preserves the
	 * default handler so the system's own crash record is untouched. */
	public static void install(final Context context)
	{
		// The application context keeps the handler, which lives as long as the process, from
		// holding an Activity.
		final Context app = context.getApplicationContext();
		// The earlier handler is captured before replacing it, so the chain continues. A later
		// install leaves this handler in place, so each crash is written once.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if ((installed != null) && (previous == installed))
			return;
		installed = (final Thread thread, final Throwable error) -> {
			try
			{
				write(app, "crash in thread " + thread.getName(), error);
			}
			catch (final Throwable ignored)
			{ }
			// Forwarding after the write lets the default handling still end the process.
			if (previous != null)
				previous.uncaughtException(thread, error);
		};
		Thread.setDefaultUncaughtExceptionHandler(installed);
	}

	/** Appends one record. Never throws: a crash reporter must not crash the crash. */
	public static void write(final Context context, final String event, final Throwable error)
	{
		try
		{
			final File dir = portDir(context);
			if (dir == null)
				return;
			// The file is opened in append mode, so it grows by one record per call.
			try (final FileWriter out = new FileWriter(new File(dir, FILE), true))
			{
				out.write("\n" + stamp() + "\n"
				          + describe(context) + "\n"
				          + event + "\n");
				if (error != null)
				{
					final StringWriter trace = new StringWriter();
					error.printStackTrace(new PrintWriter(trace));
					out.write(trace.toString());
				}
			}
		}
		catch (final Throwable ignored)
		{ }
	}

	/** The port's own folder: picked -> Android/data -> the app's private files. */
	static File portDir(final Context context)
	{
		final String picked = new LauncherSettings(context).folder();
		File dir = picked != null ? new File(picked, "port") : null;
		// The picked folder is used only if it exists or can be created. Otherwise external app
		// storage is used, then internal storage.
		if ((dir == null) || !(dir.isDirectory() || dir.mkdirs()))
		{
			dir = context.getExternalFilesDir(null);
			// getExternalFilesDir returns null when shared storage is unavailable.
			if (dir == null)
				dir = new File(context.getFilesDir(), "port");
			dir.mkdirs();
		}
		// If no folder could be made, the result is null and write() drops the record.
		return dir.isDirectory() ? dir : null;
	}

	/** The facts that decide which device, launcher and options a complaint was about. */
	public static String describe(final Context context)
	{
		final LauncherSettings s = new LauncherSettings(context);
		final StringBuilder out = new StringBuilder("Skyrim Androidborn ").append(version(context));
		out.append("\ndevice: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
		   .append(" (").append(Build.DEVICE).append("), Android ").append(Build.VERSION.RELEASE)
		   .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
		if (Build.VERSION.SDK_INT >= 31)
			out.append("soc: ").append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL).append('\n');
		final String folder = s.folder();
		final String driver = s.driver();
		out.append("hardware: ").append(Build.HARDWARE).append("\n")
		   .append("folder: ").append(folder == null ? "(none)" : folder).append("\n")
		   .append("driver: ").append(driver.isEmpty() ? "system" : driver).append("\n")
		   .append("preset: ").append(s.option("preset", 1))
		   .append(" res: ").append(s.option("res", 0))
		   .append(" aa: ").append(s.option("aa", 0))
		   .append(" frcap: ").append(s.option("frcap", 0))
		   .append(' ').append(s.flag("vsync", true) ? "vsync" : "novsync")
		   .append('\n');
		return out.toString();
	}

	/** versionName from the package, or "?" if it cannot be read. */
	public static String version(final Context context)
	{
		try
		{
			final String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name != null ? name : "?";
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			return "?";
		}
	}

	static String stamp()
	{
		// A new formatter is made per call because SimpleDateFormat is not thread-safe and crashes
		// arrive on any thread. The time is local time.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
