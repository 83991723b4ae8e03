/*
 * Extends Android's Path so a path can go through Java serialization. Each supported drawing call
 * is forwarded to Path and also logged: a PathCommand goes into verbs and its float arguments are
 * appended to the flat coordinates list. readObject restores the two lists and replays every verb
 * against the superclass, taking from the float list as many values as the recorder appended for
 * that verb. Recorder and replay must therefore agree, verb by verb, on how many floats there are
 * and in what order.
 */
package meridian.util.svgparse;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

public final class SerializablePath extends Path implements Serializable {

	/**
	 * One PathCommand per recorded call, in call order; verb k owns the k-th run of floats in
	 * coordinates.
	 */
	private ArrayList verbs = new ArrayList();
	/**
	 * Boxed Floats stored flat; run lengths are fixed per verb, e.g. LINETO 2, ADDRRECT 13,
	 * TRANSFORM 9, CLOSE 0.
	 */
	private ArrayList coordinates = new ArrayList();
	private int fillTypeCode = 0;

	/**
	 * Encodes a direction as a float so it fits in coordinates: CCW is 1 and CW is 0, and
	 * direction() decodes it.
	 */
	private static float directionFlag(Direction dir) {
		float flags = 0;
		switch (dir) {
		case CCW:
			flags = 1.0f;
			break;
		case CW:
			flags = 0.0f;
			break;
		}
		return flags;
	}

	private void record(PathCommand v, float... coords) {
		verbs.add(v);
		for (float c : coords) {
			coordinates.add(Float.valueOf(c));
		}
	}

	@Override
	public final void addArc(RectF oval, float start, float sweep) {
		super.addArc(oval, start, sweep);
		record(PathCommand.ADDARC, oval.left, oval.top, oval.right, oval.bottom, start, sweep);
	}

	@Override
	public final void addCircle(float x, float y, float radius, Direction dir) {
		super.addCircle(x, y, radius, dir);
		record(PathCommand.ADDCIRCLE, x, y, radius, directionFlag(dir));
	}

	@Override
	public final void addOval(RectF oval, Direction dir) {
		super.addOval(oval, dir);
		record(PathCommand.ADDOVAL, oval.left, oval.top, oval.right, oval.bottom, directionFlag(dir));
	}

	/**
	 * Only logs an error: neither the path nor the recording changes, so a deserialized copy still
	 * matches the live path.
	 */
	@Override
    public final void addPath(Path src) {
		Log.e("SerializablePath", "addPath not supported!");
	}

	@Override
    public final void addPath(Path src, float dx, float dy) {
		Log.e("SerializablePath", "addPath not supported!");
	}

	@Override
    public final void addPath(Path src, Matrix matrix) {
		Log.e("SerializablePath", "addPath not supported!");
	}

	@Override
    public final void addRect(float left, float top, float right, float bottom, Direction dir) {
		super.addRect(left, top, right, bottom, dir);
		record(PathCommand.ADDRECT, left, top, right, bottom, directionFlag(dir));
	}

	@Override
	public final void addRect(RectF rect, Direction dir) {
		super.addRect(rect, dir);
		record(PathCommand.ADDRECT, rect.left, rect.top, rect.right, rect.bottom, directionFlag(dir));
	}

	@Override
	public final void addRoundRect(RectF rect, float rx, float ry, Direction dir) {
		super.addRoundRect(rect, rx, ry, dir);
		// A single rx, ry pair is repeated for all four corners, so both overloads share
		// ADDRRECT's layout of 4 edges, 8 radii and 1 direction flag, 13 floats in all.
		record(PathCommand.ADDRRECT, rect.left, rect.top, rect.right, rect.bottom, rx, ry, rx, ry, rx, ry, rx, ry,
				directionFlag(dir));
	}

	@Override
	public final void addRoundRect(RectF rect, float[] radii, Direction dir) {
		super.addRoundRect(rect, radii, dir);
		record(PathCommand.ADDRRECT, rect.left, rect.top, rect.right, rect.bottom, radii[0], radii[1], radii[2],
				radii[3], radii[4], radii[5], radii[6], radii[7], directionFlag(dir));
	}

	@Override
	public final void arcTo(RectF oval, float start, float sweep) {
		// Routes through the four-argument form so the call is recorded once, as ARCTO with
		// forceMoveTo 0.
		arcTo(oval, start, sweep, false);
	}

	@Override
    public final void arcTo(RectF oval, float start, float sweep, boolean forceMoveTo) {
		super.arcTo(oval, start, sweep, forceMoveTo);
		record(PathCommand.ARCTO, oval.left, oval.top, oval.right, oval.bottom, start, sweep, forceMoveTo ? 1.0f
				: 0.0f);
	}

	@Override
    public final void close() {
		super.close();
		record(PathCommand.CLOSE);
	}

	@Override
	public final void cubicTo(float c1x, float c1y, float c2x, float c2y, float x, float y) {
		record(PathCommand.CUBICTO, c1x, c1y, c2x, c2y, x, y);
		super.cubicTo(c1x, c1y, c2x, c2y, x, y);
	}

	@Override
    public final void lineTo(float x, float y) {
		record(PathCommand.LINETO, x, y);
		super.lineTo(x, y);
	}

	@Override
    public final void moveTo(float x, float y) {
		record(PathCommand.MOVETO, x, y);
		super.moveTo(x, y);
	}

	@Override
    public final void offset(float dx, float dy) {
		record(PathCommand.OFFSET, dx, dy);
		super.offset(dx, dy);
	}

	/**
	 * A non-null src receives the offset result and this path is unchanged, so nothing is
	 * recorded; null means an in-place offset through the recording overload.
	 */
	@Override
    public final void offset(float dx, float dy, Path src) {
		if (src == null) {
			offset(dx, dy);
		} else {
			super.offset(dx, dy, src);
		}
	}

	@Override
	public final void quadTo(float x1, float y1, float x2, float y2) {
		record(PathCommand.QUADTO, x1, y1, x2, y2);
		super.quadTo(x1, y1, x2, y2);
	}

	@Override
	public final void rCubicTo(float c1x, float c1y, float c2x, float c2y, float x, float y) {
		record(PathCommand.RQUBICTO, c1x, c1y, c2x, c2y, x, y);
		super.rCubicTo(c1x, c1y, c2x, c2y, x, y);
	}

	@Override
    public final void rLineTo(float dx, float dy) {
		record(PathCommand.RLINETO, dx, dy);
		super.rLineTo(dx, dy);
	}

	@Override
    public final void rMoveTo(float dx, float dy) {
		record(PathCommand.RMOVETO, dx, dy);
		super.rMoveTo(dx, dy);
	}

	@Override
	public final void rQuadTo(float dx1, float dy1, float dx2, float dy2) {
		record(PathCommand.RQUADTO, dx1, dy1, dx2, dy2);
		super.rQuadTo(dx1, dy1, dx2, dy2);
	}

	/**
	 * RESET adds a verb but keeps the earlier ones, so replay draws them and then clears; the
	 * lists keep growing across resets.
	 */
	@Override
	public final void reset() {
		record(PathCommand.RESET);
		super.reset();
	}

	/**
	 * Recorded as RESET, so the replayed path calls reset() instead; both leave the path empty.
	 */
	@Override
	public final void rewind() {
		record(PathCommand.RESET);
		super.rewind();
	}

	@Override
	public final void setFillType(Path.FillType ft) {
		// Codes are indexes into the replay table in readObject: EVEN_ODD 0, INVERSE_EVEN_ODD 1,
		// INVERSE_WINDING 2, WINDING 3.
		float flags = 0;
		switch (ft) {
		case WINDING:
			flags = 3.0f;
			break;
		case EVEN_ODD:
			flags = 0.0f;
			break;
		case INVERSE_EVEN_ODD:
			flags = 1.0f;
			break;
		case INVERSE_WINDING:
			flags = 2.0f;
			break;
		}
		record(PathCommand.SETFILL, flags);
		super.setFillType(ft);
	}

	@Override
    public final void setLastPoint(float dx, float dy) {
		record(PathCommand.LASTPOINT, dx, dy);
		super.setLastPoint(dx, dy);
	}

	@Override
    public final void toggleInverseFillType() {
		record(PathCommand.TOGGLE);
		super.toggleInverseFillType();
	}

	@Override
    public final void transform(Matrix matrix) {
		// The nine values are taken in Matrix.getValues order, the same order setValues reads back
		// in readObject.
		float[] coords = new float[9];
		matrix.getValues(coords);
		record(PathCommand.TRANSFORM, coords);
		super.transform(matrix);
	}

	/**
	 * Follows the same rule as offset with a path argument: only a null dst transforms and records
	 * this path.
	 */
	@Override
    public final void transform(Matrix matrix, Path dst) {
		if (dst == null) {
			transform(matrix);
		} else {
			super.transform(matrix, dst);
		}
	}

	/**
	 * Any value other than exactly 1 decodes to CW.
	 */
	private static Direction direction(float flag) {
		return flag == 1.0f ? Direction.CCW : Direction.CW;
	}

	/**
	 * Path itself is not Serializable: after the recorded verbs and floats are read back, they are
	 * replayed onto the path in order.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// c is the read cursor into f; each case advances it by its verb's run length, e.g. MOVETO
		// then LINETO read f[0..1] and then f[2..3].
		int c = 0;
		float[] f = new float[coordinates.size()];
		for (int i = 0; i < f.length; i++) {
			f[i] = ((Float) coordinates.get(i)).floatValue();
		}
		// Replay calls super directly, because the overridden methods would append each verb again
		// to the lists being read.
		for (Object verb : verbs) {
			switch ((PathCommand) verb) {
			case ADDARC:
				super.addArc(new RectF(f[c], f[c + 1], f[c + 2], f[c + 3]), f[c + 4], f[c + 5]);
				c += 6;
				break;
			case ADDCIRCLE:
				super.addCircle(f[c], f[c + 1], f[c + 2], direction(f[c + 3]));
				c += 4;
				break;
			case ADDOVAL:
				super.addOval(new RectF(f[c], f[c + 1], f[c + 2], f[c + 3]), direction(f[c + 4]));
				c += 5;
				break;
			case ADDRECT:
				super.addRect(f[c], f[c + 1], f[c + 2], f[c + 3], direction(f[c + 4]));
				c += 5;
				break;
			case ADDRRECT:
				float[] radii = new float[8];
				// The radii sit after the four rect edges, at c+4 through c+11, with the direction
				// flag at c+12.
				System.arraycopy(f, c + 4, radii, 0, 8);
				super.addRoundRect(new RectF(f[c], f[c + 1], f[c + 2], f[c + 3]), radii, direction(f[c + 12]));
				c += 13;
				break;
			case ARCTO:
				super.arcTo(new RectF(f[c], f[c + 1], f[c + 2], f[c + 3]), f[c + 4], f[c + 5], f[c + 6] == 1.0f);
				c += 7;
				break;
			case CLOSE:
				super.close();
				break;
			case CUBICTO:
				super.cubicTo(f[c], f[c + 1], f[c + 2], f[c + 3], f[c + 4], f[c + 5]);
				c += 6;
				break;
			case LINETO:
				super.lineTo(f[c], f[c + 1]);
				c += 2;
				break;
			case MOVETO:
				super.moveTo(f[c], f[c + 1]);
				c += 2;
				break;
			case OFFSET:
				super.offset(f[c], f[c + 1]);
				c += 2;
				break;
			case QUADTO:
				super.quadTo(f[c], f[c + 1], f[c + 2], f[c + 3]);
				c += 4;
				break;
			case RQUBICTO:
				super.rCubicTo(f[c], f[c + 1], f[c + 2], f[c + 3], f[c + 4], f[c + 5]);
				c += 6;
				break;
			case RLINETO:
				super.rLineTo(f[c], f[c + 1]);
				c += 2;
				break;
			case RMOVETO:
				super.rMoveTo(f[c], f[c + 1]);
				c += 2;
				break;
			case RQUADTO:
				super.rQuadTo(f[c], f[c + 1], f[c + 2], f[c + 3]);
				c += 4;
				break;
			case RESET:
				super.reset();
				break;
			case SETFILL:
				Path.FillType[] types = {Path.FillType.EVEN_ODD, Path.FillType.INVERSE_EVEN_ODD,
						Path.FillType.INVERSE_WINDING, Path.FillType.WINDING};
				// The stored code indexes this table, which mirrors the coding in setFillType;
				// e.g. 3 selects WINDING.
				super.setFillType(types[(int) f[c]]);
				c += 1;
				break;
			case LASTPOINT:
				super.setLastPoint(f[c], f[c + 1]);
				c += 2;
				break;
			case TOGGLE:
				super.toggleInverseFillType();
				break;
			case TRANSFORM:
				Matrix m = new Matrix();
				float[] values = new float[9];
				System.arraycopy(f, c, values, 0, 9);
				m.setValues(values);
				super.transform(m);
				c += 9;
				break;
			}
		}
	}
}
