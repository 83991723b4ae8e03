package meridian.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.List;

import meridian.routing.RouteNode;
import meridian.routing.RouteStep2;
import meridian.util.ListJoiner;

/**
 * Draws MapStep paths.
 */
final class MapRenderer
{
  /** The paint used to draw the halo around the user polyline. */
  static Paint haloPaint;

  /** The paint used to draw the user polyline. */
  static Paint selectedPaint;

  /** The debugging rectangle to draw, if any. */
  static RectF debugRect;

  /** The paint used to draw the outline polyline. */
  static Paint outlinePaint;

  /** The color to use when drawing the outline polyline. */
  static int grayColor = Color.parseColor("#aaaaaa");

  /** The color to use when drawing the user polyline. */
  static int blueColor = Color.parseColor("#0084ff");

  /** The color to use when drawing the user polyline halo. */
  static int haloColor = Color.parseColor("#7fffffff");

  /** Reused temporary path to draw polylines. */
  static final Path path = new Path();

  /**
   * Draws an arrowhead indicating the direction of a polyline.
   * @param canvas The canvas to draw to.
   * @param graph The sequence of waypoints to draw.
   * @param scale The current scale factor of the canvas.
   * @param paint The paint with which to draw the arrowhead.
   * @param predrawn The rectangle bounding what has been already drawn.
   */
  private static void drawArrowhead(
    final Canvas canvas,
    final List<RouteNode> graph,
    final float scale,
    final Paint paint,
    final RectF predrawn)
  {
    // The heading needs at least two points; it comes from the last segment.
    if(graph.size() >= 2)
    {
      // Set up the paint
      paint.setStrokeCap(Paint.Cap.BUTT);
      paint.setStrokeJoin(Paint.Join.MITER);

      // Define vertices
      final RouteNode p1 = (RouteNode) ListJoiner.last(graph);
      final RouteNode p0 = graph.get(graph.size() - 2);

      // Arrowhead size
      final float bh = 9F / scale;
      final float bw = 5F / scale;

      // Base
      float a = (float)((float)Math.atan2(
        p1.y - p0.y,
        p1.x - p0.x) + Math.PI);
      final float bx = p1.x + bh * (float)Math.cos(a);
      final float by = p1.y + bh * (float)Math.sin(a);

      // Barb 1
      a = (float)(a + (Math.PI / 2));
      final float ax = bx + bw * (float)Math.cos(a);
      final float ay = by + bw * (float)Math.sin(a);

      // Barb 2
      final float cx = bx - bw * (float)Math.cos(a);
      final float cy = by - bw * (float)Math.sin(a);

      // Compute path and bounds
      final Path arrowhead = new Path();
      arrowhead.moveTo(ax, ay);
      arrowhead.lineTo(p1.x, p1.y);
      arrowhead.lineTo(cx, cy);
      arrowhead.close();
      final RectF arrowBounds = new RectF();
      arrowhead.computeBounds(arrowBounds, false);

      // Draw only if its on the predrawn rectangle
      if (RectF.intersects(predrawn, arrowBounds))
      {
        canvas.drawPath(arrowhead, paint);
      }
    }
  }

  /**
   * Draws a polyline into the path.
   * @param canvas The canvas to draw to.
   * @param graph The collection of waypoints to draw.
   * @param paint The paint with which to draw.
   * @param predrawn The rectangle bounding what has been already drawn.
   */
  private static void drawPolyline(
    final Canvas canvas,
    final List<RouteNode> graph,
    final Paint paint,
    final RectF predrawn)
  {
    // Reuse the same path object.
    path.rewind();

    // Set up the outline.
    // Round the edges so they line up better with the main polyline.
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStyle(Paint.Style.STROKE);

    // Draw the polyline.
    RouteNode p0 = null;
    for (final RouteNode p1 : graph)
    {
      // A segment is added only if its bounding box meets the visible rectangle; otherwise the pen
      // just moves, leaving gaps for offscreen parts.
      if(p0 != null
          && predrawn.intersects(
          Math.min(p0.x, p1.x),
          Math.min(p0.y, p1.y),
          Math.max(p0.x, p1.x),
          Math.max(p0.y, p1.y)))
      {
        path.lineTo(p1.x, p1.y);
      }
      else
      {
        path.moveTo(p1.x, p1.y);
      }
      p0 = p1;
    }
    canvas.drawPath(path, paint);
  }

  /**
   * Draws the smooth polylines on the canvas.
   * @param step The map step to draw.
   * @param canvas The canvas to draw to.
   * @param scale The current scale factor of the canvas.
   * @param predrawn The rectangle bounding what has been already drawn.
   */
  static void draw(
    final RouteStep2 step,
    final Canvas canvas,
    final float scale,
    final RectF predrawn)
  {
    // Declare user polyline halo characteristics.
    if(haloPaint == null)
    {
      haloPaint = new Paint();
      haloPaint.setColor(haloColor);
      haloPaint.setAntiAlias(true);
      haloPaint.setStyle(Paint.Style.FILL_AND_STROKE);

      outlinePaint = new Paint();
      outlinePaint.setColor(grayColor);
      outlinePaint.setAntiAlias(true);
      outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);

      selectedPaint = new Paint();
      selectedPaint.setColor(blueColor);
      selectedPaint.setAntiAlias(true);
      selectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }
    // Widths are divided by scale so lines keep a constant screen width; the halo is wider to show
    // around the outline.
    haloPaint.setStrokeWidth(11.3f / scale);
    outlinePaint.setStrokeWidth(8f / scale);
    selectedPaint.setStrokeWidth(8f / scale);

    final List<RouteNode> march = step.getStepPath();

    // Draw the outline polylines.
    for (final List<RouteNode> repeat : step.getRoutePaths())
    {
      drawPolyline(canvas, repeat, haloPaint, predrawn);
      drawPolyline(canvas, repeat, outlinePaint, predrawn);
    }

    // Draw the arrowheads.
    drawArrowhead(canvas, march, scale, haloPaint, predrawn);
    drawArrowhead(canvas, march, scale, selectedPaint, predrawn);
    
    // Draw the user polyline.
    drawPolyline(canvas, march, selectedPaint, predrawn);

    // Draw the debug rectangle, if present
    if(debugRect != null)
    {
      // Stroke width 3 is in canvas units, not divided by scale.
      final Paint debug = new Paint();
      debug.setStrokeWidth(3);
      debug.setStyle(Paint.Style.STROKE);
      debug.setColor(0xFF888888);
      canvas.drawRect(MapRenderer.debugRect, debug);
    }
  }
}
