package com.tj.skyrim.launcher;

import java.io.File;

import org.json.JSONObject;

/**
 * A driver the user installed, described by the meta.json in its own folder.
 */
public final class Driver
{
	final File dir;
	final String label;
	final String library;

	private Driver(final File dir, final String label, final String library)
	{
		this.dir = dir;
		this.label = label;
		this.library = library;
	}

	String dirName()
	{
		return this.dir.getName();
	}

	/** Parses one driver folder, or returns null if the meta.json is missing, garbled, or
	 * does not name an actual library. */
	static Driver read(final File driverDir)
	{
		try
		{
			final File meta = new File(driverDir, "meta.json");
			if (!meta.isFile())
				return null;
			final JSONObject json = new JSONObject(Fs.readText(meta));
			// libraryName is the only required key. If it is absent or empty, the folder is
			// rejected.
			final String library = json.optString("libraryName", "");
			if (library.isEmpty())
				return null;

			final String vendor = json.optString("vendorName", "");
			// driverVersion is preferred, and versionString is the fallback.
			final String driverVersion = json.optString("driverVersion", json.optString("versionString", ""));
			// Vendor "X" with version "1.2" gives "X 1.2". Without a vendor, the folder name is
			// used.
			final String label = (vendor.isEmpty() ? driverDir.getName() : vendor) + (driverVersion.isEmpty() ? "" : " " + driverVersion);
			return new Driver(driverDir, label, library);
		}
		catch (final Exception e)
		{
			// Any read or JSON error returns null, so one bad folder is simply skipped.
			return null;
		}
	}
}
