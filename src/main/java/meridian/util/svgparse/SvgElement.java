/*
 * One styled SVG group: its paths, their union bounds, a paint style and an optional repeating
 * texture shader. loadTexture builds the shader from a named resource. Serialization leaves out
 * the bitmap and shader and rebuilds them on read. createPaint derives a per-draw Paint whose
 * shader, shadow, fill mode and alpha depend on the style class and a texture level from 0 to 7.
 * writeObject and createPaint are both synchronized, so a paint is never built while the shader is
 * detached.
 */
package meridian.util.svgparse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import meridian.util.AppConfig;
import meridian.util.ResourceUtils;

public class SvgElement implements Serializable
{
    static final String TAG = SvgElement.class.getSimpleName();

	public Bitmap fillBitmap;
	public BitmapShader shader;
	public float scale = 1.0F;
	public SerializablePaint style = new SerializablePaint();
	public ArrayList paths = new ArrayList();
	public SerializableRectF bounds = new SerializableRectF();
	public boolean hidden = false;
	public int zIndex = 0;
	String styleClass;

	private synchronized void writeObject(ObjectOutputStream out) throws IOException
	{
		Bitmap savedBitmap = fillBitmap;
		BitmapShader savedShader = shader;
		// Bitmap and BitmapShader are not Serializable, so they are detached for the write and
		// restored in finally even when it fails.
		fillBitmap = null;
		shader = null;
		try {
			out.defaultWriteObject();
		} finally {
			fillBitmap = savedBitmap;
			shader = savedShader;
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		if (styleClass != null) {
			// The texture is rebuilt only for elements with a style class, using the context held
			// by meridian.model.AppConfig.
			loadTexture(meridian.model.AppConfig.getInstance().context);
		}
	}

	/**
	 * a group's texture, when its style names one, becomes its fill shader
	 */
	void loadTexture(Context context)
	{
		if (style != null && style.textureUrl != null && style.textureUrl.length() != 0) {
			try {
				fillBitmap = ResourceUtils.loadBitmap(context, "texture_" + style.textureUrl);
				if (fillBitmap != null) {
					// The local matrix scales the tile, e.g. scale 0.5 draws the texture at half
					// size.
					Matrix m = new Matrix();
					m.setScale(scale, scale);
					shader = new BitmapShader(fillBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					shader.setLocalMatrix(m);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error", e);
			}
		}
	}

	private static void clearShadow(Paint paint, boolean[] shadow)
	{
		paint.clearShadowLayer();
		if (shadow.length > 0) {
			shadow[0] = false;
		}
	}

	public final synchronized Paint createPaint(int texLevel, float texScale, boolean[] shadow)
	{
		Paint paint = new Paint();
		paint.set(style);
		if (shader != null) {
			paint.setShader(shader);
		}

		// Clamped to 0..7, e.g. 9 becomes 7 and -2 becomes 0.
		texLevel = Math.max(Math.min(texLevel, 7), 0);

		if (texScale < 1.0F)
		{
			// Widths grow as texScale falls: width 1, density 2 and texScale 0.5 give 4.
			paint.setStrokeWidth(paint.getStrokeWidth() * AppConfig.density / texScale);
			if (style.shadowParams != null)
			{
				// The flag is never reset at entry, so callers pass an array holding false.
				shadow[0] = true;
				int r = style.shadowColor >> 16 & 0xFF;
				int g = style.shadowColor >> 8 & 0xFF;
				int b = style.shadowColor & 0xFF;
				// The shadow keeps the colour's red, green and blue but is drawn fully opaque.
				paint.setShadowLayer(
					style.shadowParams[0] * 2.0F * AppConfig.density / texScale,
					style.shadowParams[1] * AppConfig.density / texScale,
					style.shadowParams[2] * AppConfig.density / texScale,
					Color.rgb(r, g, b)
				);
			}
		}
		else if (style.shadowParams != null)
		{
			shadow[0] = true;
		}

		if ( (styleClass == null) || (styleClass.length() == 0))
		{
		    return paint;
		}
		else if ( (styleClass.compareTo("floor") == 0) || (styleClass.compareTo("floors") == 0) || (styleClass.startsWith("base_")) )
		{
			// Floors and base_ classes are filled, opaque and never shadowed, whatever texScale
			// set above.
			shadow[0] = false;
			clearShadow(paint, shadow);
			paint.setStyle(Paint.Style.FILL);
			paint.setAlpha(255);
			switch (texLevel)
			{
			case 0:
			case 1:
			    break;

			default:
				paint.setShader(null);
				break;
			}
		}
		else if ( (styleClass.compareTo("concessions") == 0) || (styleClass.startsWith("accent_")) )
		{
			// Concessions and accent_ classes are filled and opaque, and lose shadow and shader
			// above level 1.
			paint.setStyle(Paint.Style.FILL);
			paint.setAlpha(255);
			switch (texLevel)
			{
			case 0:
			case 1:
				break;

			default:
				clearShadow(paint, shadow);
				paint.setShader(null);
				break;
			}
		}
		else if ( (styleClass.compareTo("exterior-walls") == 0) || (styleClass.startsWith("outline_")) )
		{
			paint.setStyle(Paint.Style.STROKE);
			// Outlines keep their shadow through level 2 and lose it at 3 and 4; from level 5 they
			// are also opaque and have no shader.
			switch (texLevel)
			{
			case 0:
			case 1:
			case 2:
				break;

			case 3:
			case 4:
				clearShadow(paint, shadow);
				break;

			case 5:
			case 6:
			case 7:
				clearShadow(paint, shadow);
				paint.setAlpha(255);
				clearShadow(paint, shadow);
				paint.setAlpha(255);
				paint.setShader(null);
				break;

			default:
				clearShadow(paint, shadow);
				paint.setAlpha(255);
				paint.setShader(null);
				break;
			}
		}
		else if ( (styleClass.compareTo("streets") == 0) || (styleClass.compareTo("restrooms") == 0) ||
				(styleClass.compareTo("stairs-elevators") == 0) || (styleClass.compareTo("inaccessible") == 0) ||
				(styleClass.compareTo("walkways") == 0) || (styleClass.compareTo("grass") == 0) ||
				(styleClass.compareTo("concrete") == 0) || (styleClass.compareTo("water") == 0) ||
				(styleClass.startsWith("secondaryaccent_")) )
		{
			paint.setStyle(Paint.Style.FILL);
			// Level 0 keeps everything, levels 1 to 5 drop the shader, and levels 6 and 7 also
			// drop the shadow.
			switch (texLevel)
			{
			case 0:
				break;

			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				paint.setShader(null);
				break;

			default:
				clearShadow(paint, shadow);
				paint.setShader(null);
				break;
			}
		}
		else if ( (styleClass.compareTo("interior-walls") == 0) || (styleClass.startsWith("secondaryoutline_")) )
		{
			paint.setStyle(Paint.Style.STROKE);
			// Interior walls are drawn only at level 0; any higher level returns null.
			switch (texLevel)
			{
			default:
				paint = null;
				break;

			case 0:
				break;

			case 1:
				clearShadow(paint, shadow);
				paint.setAlpha(255);
				paint = null;
			}

		}

		// Any non-null paint loses its shader above level 0, so a texture survives only at level 0
		// whatever the branch above allowed.
		if ( (paint != null) && (texLevel > 0) )
		{
			paint.setShader(null);
		}

		return paint;
	}

	public final void addPath(SerializablePath path)
	{
		paths.add(path);

		RectF b = new RectF();
		path.computeBounds(b, false);
		// RectF.union replaces an empty rectangle outright, so the first non-empty path box
		// becomes the bounds, and a path with zero width or height leaves them unchanged.
		bounds.union(b);
	}
}
