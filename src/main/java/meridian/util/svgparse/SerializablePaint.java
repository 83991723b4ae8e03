/*
 * Extends Android's Paint so a paint styled by the SVG parser can go through Java serialization.
 * The shadow setter scales what it passes to Paint but keeps the unscaled radius, offsets and
 * colour in public fields. The colour-filter, mask-filter and xfermode setters reset their
 * recorded fields when given null. writeObject appends flags, colour, style, stroke width, miter,
 * cap and join after the default fields; readObject reads them back in that order, applies them,
 * then re-applies the stored shadow.
 */
package meridian.util.svgparse;

import android.graphics.AvoidXfermode;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.Rasterizer;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.Xfermode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import meridian.util.AppConfig;

public final class SerializablePaint extends Paint implements Serializable {
	/**
	 * Unscaled radius, dx and dy from the last setShadowLayer call; null means there is no shadow
	 * to restore.
	 */
	public float[] shadowParams = null;
	public int shadowColor = 0;

	private int colorFilterKind = 0;
	private int colorFilterExtra = 0;
	private PorterDuff.Mode colorFilterMode = null;
	private float[] colorFilterMatrix = null;
	String textureUrl;

	private int xfermodeParamA = 0;
	private int xfermodeParamB = 0;
	private int xfermodeParamC = 0;
	private PorterDuff.Mode xfermodeMode = null;
	private AvoidXfermode.Mode avoidMode = null;

	private int maskFilterKind = 0;
	private float maskRadius = 0;
	private float maskOffsetX = 0;
	private float maskOffsetY = 0;
	private float[] maskParams = null;
	private BlurMaskFilter.Blur blurStyle = null;

	/**
	 * Dropping shadowParams keeps readObject from bringing back a shadow that was cleared.
	 */
	@Override
	public final void clearShadowLayer() {
		super.clearShadowLayer();
		shadowParams = null;
	}

	@Override
	public final ColorFilter setColorFilter(ColorFilter colorFilter) {
		// Only null resets the recorded fields; a non-null filter goes straight to Paint.
		if (colorFilter == null) {
			colorFilterKind = 0;
			colorFilterMatrix = null;
		}
		return super.setColorFilter(colorFilter);
	}

	@Override
    public final MaskFilter setMaskFilter(MaskFilter maskFilter) {
		if (maskFilter == null) {
			maskFilterKind = 0;
			blurStyle = null;
			maskRadius = 0;
			maskOffsetX = 0;
			maskOffsetY = 0;
			maskParams = null;
		}
		return super.setMaskFilter(maskFilter);
	}

	@Override
	public final PathEffect setPathEffect(PathEffect effect) {
		return super.setPathEffect(effect);
	}

	@Override
	public final Rasterizer setRasterizer(Rasterizer rasterizer) {
		return super.setRasterizer(rasterizer);
	}

	@Override
	public final Shader setShader(Shader shader) {
		return super.setShader(shader);
	}

	/**
	 * Paint gets the radius doubled and multiplied by AppConfig.density, so radius 3 at density 2
	 * becomes 12, and Color.rgb keeps only the low three bytes of color, making the shadow opaque.
	 * The stored values stay unscaled, so a replay from readObject scales once rather than
	 * compounding.
	 */
	@Override
    public final void setShadowLayer(float radius, float dx, float dy, int color) {
		// Shadow geometry is scaled to the display; the unscaled values are kept below
		super.setShadowLayer(radius * 2.00f * AppConfig.density, dx * AppConfig.density, dy * AppConfig.density, Color.rgb((color >> 16) & 0xff, (color >> 8) & 0xff, (color & 0xff)));

		if (shadowParams == null) {
			shadowParams = new float[3];
		}
		shadowParams[0] = radius;
		shadowParams[1] = dx;
		shadowParams[2] = dy;
		shadowColor = color;
	}

	@Override
    public final Typeface setTypeface(Typeface typeface) {
		return super.setTypeface(typeface);
	}

	@Override
    public final Xfermode setXfermode(Xfermode xfermode) {
		if (xfermode == null) {
			xfermodeParamA = 0;
			xfermodeParamB = 0;
			xfermodeParamC = 0;
			xfermodeMode = null;
			avoidMode = null;
		}
		return super.setXfermode(xfermode);
	}

	/**
	 * Paint itself is not Serializable: the state the SVG parser sets (flags, colour, style,
	 * stroke) is written after the fields, and the shadow is set again from shadowParams.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeInt(getFlags());
		out.writeInt(getColor());
		// Enums are written as ordinals, so Style, Cap and Join must have the same constant order
		// when they are read back.
		out.writeInt(getStyle().ordinal());
		out.writeFloat(getStrokeWidth());
		out.writeFloat(getStrokeMiter());
		out.writeInt(getStrokeCap().ordinal());
		out.writeInt(getStrokeJoin().ordinal());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		setFlags(in.readInt());
		setColor(in.readInt());
		setStyle(Style.values()[in.readInt()]);
		setStrokeWidth(in.readFloat());
		setStrokeMiter(in.readFloat());
		setStrokeCap(Cap.values()[in.readInt()]);
		setStrokeJoin(Join.values()[in.readInt()]);
		// Goes through the overridden setShadowLayer, which scales again using the density current
		// at read time.
		if (shadowParams != null) {
			setShadowLayer(shadowParams[0], shadowParams[1], shadowParams[2], shadowColor);
		}
	}
}
