package meridian.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

import meridian.routing.RouteNode;
import meridian.routing.RouteStep2;
import meridian.util.ListJoiner;

final class MapOverlayPainter {
	static int colorGray = Color.parseColor("#aaaaaa");
	static int colorBlue = Color.parseColor("#0084ff");
	static int colorHalo = Color.parseColor("#7fffffff");

	static Paint haloPaint;
	static Paint borderPaint;
	static Paint routePaint;

	static RectF targetRect;

	private static void drawPolyline(Canvas canvas, List<RouteNode> nodes, Paint paint) {
		// Paint should have AA, Fill and Stroke set
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);

		RouteNode n1 = null;
		RouteNode n2;
		for (RouteNode cur : nodes) {
			n2 = cur;

			if (n1 != null) {
				canvas.drawLine(n1.x, n1.y, n2.x, n2.y, paint);
			}

			n1 = n2;
		}
	}

	/**
	 * Draws the step's other paths in gray, then its own path with an arrow at the end in blue,
	 * and finally the target rectangle if one is set.
	 */
	static void drawStep(RouteStep2 step, Canvas c) {
		// Paints are created once on first use and then shared across all calls.
		if (haloPaint == null) {
			haloPaint = new Paint();
			haloPaint.setColor(colorHalo);
			// The halo is wider than the 8 px line so a light edge shows on each side of it.
			haloPaint.setStrokeWidth(11.3f);
			haloPaint.setAntiAlias(true);
			haloPaint.setStyle(Paint.Style.FILL_AND_STROKE);

			borderPaint = new Paint();
			borderPaint.setColor(colorGray);
			borderPaint.setStrokeWidth(8);
			borderPaint.setAntiAlias(true);
			borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);

			routePaint = new Paint();
			routePaint.setColor(colorBlue);
			routePaint.setStrokeWidth(8);
			routePaint.setAntiAlias(true);
			routePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		}

		List<RouteNode> path = step.getStepPath();
		List<List<RouteNode>> sfps = step.getRoutePaths();

		for (List<RouteNode> sfp : sfps) {
			// draw the two lines straight away
			drawPolyline(c, sfp, haloPaint);
			drawPolyline(c, sfp, borderPaint);
		}

		// Halo first, then the blue arrow and line over it, so the halo stays underneath.
		drawArrow(c, path, haloPaint);
		drawArrow(c, path, routePaint);
		drawPolyline(c, path, routePaint);

		if (targetRect != null) {
			Paint paint = new Paint();
			paint.setStrokeWidth(3f);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xff888888);
			c.drawRect(targetRect, paint);
		}
	}

	private static void drawArrow(Canvas canvas, List<RouteNode> nodes, Paint paint) {
		// The arrow needs a final segment to take its direction from.
		if (nodes.size() < 2) {
			return;
		}

		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setStrokeJoin(Paint.Join.MITER);

		RouteNode e1 = ListJoiner.last(nodes);
		RouteNode s1 = nodes.get(nodes.size() - 2); // the node before the end one

		// Angle of rotation of the last section of the route path
		// We will use this to calculate the angle of the arrow
		PointF sp = s1.toPoint();
		PointF ep = e1.toPoint();

		// The angle will be in the range -PI:PI
		float angle = (float) Math.atan2(ep.y - sp.y, ep.x - sp.x);
		// Adding PI turns the angle to point back from the end node, so the barbs sit behind the
		// tip.
		angle += Math.PI;

		// Control points for the arrow
		float l = 9f; // Length.
		float w = 5f; // Distance over which the barbs are drawn.

		float cp1x = ep.x;
		float cp1y = ep.y;

		// Example: a segment heading right gives angle PI, so cp2 lies 9 px left of the tip and
		// cp3/cp4 5 px above and below it.
		float cp2x = (float) (cp1x + (l * Math.cos(angle)));
		float cp2y = (float) (cp1y + (l * Math.sin(angle)));

		float perpendicular = (float) (angle + (Math.PI / 2));

		float cp3x = (float) (cp2x + (w * Math.cos(perpendicular)));
		float cp3y = (float) (cp2y + (w * Math.sin(perpendicular)));

		float cp4x = (float) (cp2x - (w * Math.cos(perpendicular)));
		float cp4y = (float) (cp2y - (w * Math.sin(perpendicular)));

		Path p = new Path();
		p.moveTo(cp3x, cp3y);
		p.lineTo(cp1x, cp1y);
		p.lineTo(cp4x, cp4y);
		p.close();

		canvas.drawPath(p, paint);
	}
}
