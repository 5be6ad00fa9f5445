package com.tj.skyrim.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

/**
 * The menu background. Unless a wallpaper is set, it is drawn live: a cool sky gradient,
 * a field of stars, a pale moon with a soft halo, aurora curtains, layered mountain ridges
 * fading into mist, and a vignette that keeps the menu readable. Everything derives from
 * the view size, so it reads the same on any screen.
 */
public final class BackdropView extends View
{
	private Bitmap wallpaper; // if set, replaces the drawn scene as the backdrop

	public BackdropView(final Context context)
	{
		super(context);
		this.setFocusable(false);
		this.setClickable(false);
	}

	public void setWallpaper(final Bitmap bitmap)
	{
		this.wallpaper = bitmap;
		this.invalidate();
	}

	/** Decodes an asset image, downsampled so a huge wallpaper isn't held at full size. */
	public static Bitmap loadAsset(final Context context, final String name)
	{
		try
		{
			// The whole asset is buffered in memory because it is decoded twice, once for bounds
			// and once for pixels, and a stream would be spent by the first pass.
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (final InputStream in = context.getAssets().open(name))
			{
				final byte[] buf = new byte[65536];
				int n;
				// read() returns -1 at the end of the asset, which ends the loop.
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
			}
			final byte[] data = out.toByteArray();
			final BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
			// The bounds pass allocates no pixels. A width of 0 or less means the data is not a
			// decodable image.
			if (bounds.outWidth <= 0)
				return null;
			int sample = 1;
			final int longest = Math.max(bounds.outWidth, bounds.outHeight);
			// The sample size doubles until the longest side divided by it is at most 2048. A 5000
			// px side gives 5000, then 2500, then 1250, so the sample is 4.
			while (longest / sample > 2048)
				sample *= 2;
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		}
		catch (final Exception e)
		{
			// Any Exception yields null, which setWallpaper takes as no wallpaper, so the drawn
			// scene shows instead.
			return null;
		}
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		final int w = this.getWidth();
		final int h = this.getHeight();
		// Before layout the size is zero, and the gradients below would be degenerate.
		if ((w == 0) || (h == 0))
			return;

		// A wallpaper replaces only the scene. The vignette and scrim still go on top so the menu
		// reads the same either way.
		if (this.wallpaper != null)
		{
			this.drawWallpaper(canvas, w, h);
			this.drawVignette(canvas, w, h);
			this.drawMenuScrim(canvas, w, h);
			return;
		}

		// These are drawn in painter's order, each layer over the last. The sky must come first
		// because it covers everything, and the vignette and scrim must come last to darken the
		// whole result.
		this.drawSky(canvas, w, h);
		this.drawStars(canvas, w, h);
		this.drawMoon(canvas, w, h);
		this.drawAurora(canvas, w, h);
		this.drawMountains(canvas, w, h);
		this.drawFog(canvas, w, h);
		this.drawVignette(canvas, w, h);
		this.drawMenuScrim(canvas, w, h);
	}

	private void drawSky(final Canvas canvas, final int w, final int h)
	{
		final Paint p = paint();
		p.setShader(new LinearGradient(0, 0, 0, h, new int[] { 0xFF060D14, 0xFF0E1B26, 0xFF1B303C }, new float[] { 0f, 0.55f, 1f },
		                               Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, w, h, p);
	}

	/** Stretches the wallpaper over the whole view, then lays a dark wash over it so the
	 *  menu text stays readable and the scene sits in the background. */
	private void drawWallpaper(final Canvas canvas, final int w, final int h)
	{
		final Paint p = paint();
		p.setFilterBitmap(true);
		final Rect src = new Rect(0, 0, this.wallpaper.getWidth(), this.wallpaper.getHeight());
		final Rect dst = new Rect(0, 0, w, h);
		canvas.drawBitmap(this.wallpaper, src, dst, p);
		p.setColor(0x59000000); // ~35% dark scrim across the whole screen
		canvas.drawRect(0, 0, w, h, p);
	}

	private void drawStars(final Canvas canvas, final int w, final int h)
	{
		// Deterministic so the field is stable between redraws.
		final Random r = new Random(7);
		final Paint p = paint();
		// The Random is reseeded on every draw, so the same 90 stars reappear. They sit in the top
		// 55% of the height, with alpha 40..149 and radius 0.8..2.2 px.
		for (int i = 0; i < 90; ++i)
		{
			final float x = r.nextFloat() * w;
			final float y = r.nextFloat() * h * 0.55f;
			final int a = 40 + r.nextInt(110);
			p.setShader(null);
			p.setColor(Color.argb(a, 232, 230, 220));
			canvas.drawCircle(x, y, 0.8f + r.nextFloat() * 1.4f, p);
		}
	}

	private void drawMoon(final Canvas canvas, final int w, final int h)
	{
		final float cx = w * 0.78f;
		final float cy = h * 0.20f;
		// The halo is 7 times the disc. At h = 1080 the disc radius is 48.6 px and the halo radius
		// is 340 px.
		final float radius = h * 0.045f;
		final Paint p = paint();
		// Soft halo behind the disc.
		p.setShader(new RadialGradient(cx, cy, radius * 7f, 0x55E8E4D8, 0x00000000, Shader.TileMode.CLAMP));
		canvas.drawCircle(cx, cy, radius * 7f, p);
		p.setShader(null);
		p.setColor(0xFFEAE6DA);
		canvas.drawCircle(cx, cy, radius, p);
	}

	private void drawAurora(final Canvas canvas, final int w, final int h)
	{
		// Three curtains of colour that undulate across the upper midfield.
		final int[] shades = new int[] { 0x503FD0A0, 0x3A59C9C0, 0x2A7FD1B0 };
		for (int band = 0; band < 3; ++band)
		{
			// The band bases sit at 0.16, 0.23 and 0.30 of h, and each band is taller and swings
			// wider than the one before.
			final float base = h * (0.16f + band * 0.07f);
			final float amp = h * (0.05f + band * 0.02f);
			final float thickness = h * (0.09f + band * 0.03f);
			final double phase = band * 2.1;
			final double waves = 1.3 + band * 0.4;
			final Path wave = new Path();
			final int steps = 24;
			final float dx = w / (float) steps;
			for (int i = 0; i <= steps; ++i)
			{
				// x runs from -0.05w to -0.05w + 24 * (w / 24) * 1.1 = 1.05w, so the ribbon
				// overshoots both edges and never shows an end.
				final float x = -w * 0.05f + i * dx * 1.1f;
				final float y = (float) (base + Math.sin((i / (double) steps) * Math.PI * 2.0 * waves + phase) * amp);
				if (i == 0)
					wave.moveTo(x, y);
				else
					wave.lineTo(x, y);
			}
			// This walks back over the same x positions shifted down by thickness, which closes a
			// ribbon of constant thickness.
			for (int i = steps; i >= 0; --i)
			{
				final float x = -w * 0.05f + i * dx * 1.1f;
				final float y = (float) (base + Math.sin((i / (double) steps) * Math.PI * 2.0 * waves + phase) * amp) + thickness;
				wave.lineTo(x, y);
			}
			wave.close();

			final Paint p = paint();
			// Colour fades from the crest top to transparent below the lowest trough.
			p.setShader(new LinearGradient(0, base - amp, 0, base + thickness + amp, shades[band], 0x00000000,
			                               Shader.TileMode.CLAMP));
			canvas.drawPath(wave, p);
		}
	}

	private void drawMountains(final Canvas canvas, final int w, final int h)
	{
		// Far to near, each ridge darker and larger, ending in silhouettes at the fog.
		final int[] tones = new int[] { 0xFF16242E, 0xFF101B24, 0xFF0A1218 };
		final float[] baselines = new float[] { 0.45f, 0.55f, 0.68f };
		final float[] heights = new float[] { 0.10f, 0.14f, 0.19f };
		for (int layer = 0; layer < 3; ++layer)
		{
			// Each layer gets its own fixed seed, so the ridges differ from each other but stay
			// stable between redraws.
			final Random r = new Random(11 + layer);
			final int points = 12 + layer * 5;
			// points + 1 vertices spaced over 1.1w, starting at -0.05w, end at 1.05w.
			final float dx = w * 1.1f / points;
			final float baseline = h * baselines[layer];
			final float amp = h * heights[layer];
			final Path ridge = new Path();
			for (int i = 0; i <= points; ++i)
			{
				final float x = -w * 0.05f + i * dx;
				// Raising to 1.6 pulls most values toward 0, so most points stay near the baseline
				// and only a few rise as tall peaks.
				final float jitter = (float) Math.pow(r.nextFloat(), 1.6);
				final float y = baseline - jitter * amp;
				if (i == 0)
					ridge.moveTo(x, y);
				else
					ridge.lineTo(x, y);
			}
			// The copy leaves ridge as an open polyline for the rim stroke, while filled drops to
			// the bottom corners.
			final Path filled = new Path(ridge);
			filled.lineTo(w * 1.05f, h);
			filled.lineTo(-w * 0.05f, h);
			filled.close();

			final Paint p = paint();
			p.setShader(null);
			p.setColor(tones[layer]);
			canvas.drawPath(filled, p);

			// A faint bright rim on the nearer ridges.
			if (layer >= 1)
			{
				final Paint rim = paint();
				rim.setColor(0x2E9FB4BE);
				// The stroke is at least 1 px and scales with height, so h = 1440 gives 2 px.
				rim.setStrokeWidth(Math.max(1, h / 720f));
				rim.setStyle(Paint.Style.STROKE);
				canvas.drawPath(ridge, rim);
				rim.setStyle(Paint.Style.FILL);
			}
		}
	}

	private void drawFog(final Canvas canvas, final int w, final int h)
	{
		final Paint p = paint();
		// Fog covers the bottom 28% of the view, rising from fully clear to alpha 0x99 at the
		// bottom edge.
		p.setShader(new LinearGradient(0, h * 0.72f, 0, h, 0x0016242C, 0x9916242C, Shader.TileMode.CLAMP));
		canvas.drawRect(0, h * 0.72f, w, h, p);
	}

	private void drawVignette(final Canvas canvas, final int w, final int h)
	{
		final Paint p = paint();
		// The centre sits slightly above the middle. Past 0.75 of the longer side, CLAMP holds the
		// darkest edge colour.
		p.setShader(new RadialGradient(w * 0.5f, h * 0.45f, Math.max(w, h) * 0.75f, 0x00000000, 0x96000000,
		                               Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, w, h, p);
	}

	private void drawMenuScrim(final Canvas canvas, final int w, final int h)
	{
		// Darken the left side a touch so the title and menu stay legible.
		final Paint p = paint();
		// The scrim covers the left 55% of the width, opaque-ish at the left edge and clear at its
		// right end.
		p.setShader(new LinearGradient(0, 0, w * 0.55f, 0, 0xE6000000, 0x00000000, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, w * 0.55f, h, p);
	}

	private static Paint paint()
	{
		final Paint p = new Paint();
		// A fresh Paint per call keeps one layer's shader or colour from leaking into the next.
		p.setAntiAlias(true);
		return p;
	}
}
