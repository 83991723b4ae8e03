/*
 * Holds parsed SVG elements with their overall bounds and draws those that overlap a given area.
 * draw culls first by each element's bounds, then by each path's computed bounds. It asks each
 * element for a Paint built for the texture level and scale.
 */
package meridian.util.svgparse;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public final class SvgDocument implements Serializable
{
	public ArrayList elements;
	public SerializableRectF bounds = new SerializableRectF();
	/**
	 * Transient, so it is null after deserialization.
	 */
	public transient Picture picture;

	public SvgDocument(ArrayList elements, RectF bounds)
	{
		this.elements = elements;
		this.bounds.set(bounds);
	}

	public final void draw(RectF bounds, int texLevel, float texScale, Canvas canvas)
	{
		Iterator iterator = elements.iterator();

		while (iterator.hasNext())
		{
			SvgElement localSvgElement = (SvgElement)iterator.next();
			// Elements outside the requested area are skipped before any paint is built.
			if (!RectF.intersects(bounds, localSvgElement.bounds)) continue;
			RectF r = new RectF();
			boolean[] shadow = { false };
			Paint localPaint = localSvgElement.createPaint(texLevel, texScale, shadow);
			// A null paint means the element is not drawn at this level.
			if (localPaint != null)
			{
				Iterator iterPaths;
				if ((localPaint.getShader() == null) && (!shadow[0]))
				{
					localPaint.setAntiAlias(true);
					for (iterPaths = localSvgElement.paths.iterator(); iterPaths.hasNext(); ) {
						SerializablePath path = (SerializablePath)iterPaths.next();
						path.computeBounds(r, false);
						if (RectF.intersects(bounds, r)) {
							canvas.drawPath(path, localPaint);
						}
					}
				} else {
					// Paints with a shader or shadow draw while holding the element's style lock.
					synchronized (localSvgElement.style) {
						for (iterPaths = localSvgElement.paths.iterator(); iterPaths.hasNext(); ) {
							SerializablePath path = (SerializablePath)iterPaths.next();
							path.computeBounds(r, false);
							if (RectF.intersects(bounds, r)) {
								canvas.drawPath(path, localPaint);
							}
						}
					}
				}
			}
			Thread.yield();
		}
	}
}
