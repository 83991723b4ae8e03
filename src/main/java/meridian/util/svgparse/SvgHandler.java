/*
 * SAX handler that turns SVG elements into paths and paints on SvgElement groups. groups is a flat
 * list with a root group at index 0; each g element appends a new group and stores its parent's
 * index in zIndex, so endElement can return to it. Shape elements build a SerializablePath, add it
 * to the current group, then apply class-sheet defaults, fill and stroke to currentGroup.style.
 * Style text inside defs is collected through characters and turned into the StyleSheet when its
 * element closes, so only elements that start after that point see the sheet.
 */
package meridian.util.svgparse;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import meridian.model.AppConfig;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class SvgHandler extends DefaultHandler {
	RectF bounds = new RectF();
	RectF viewBox = new RectF();
	String pendingId;

	/**
	 * Keyed by the text between url( and ), so a fill of url(#g) looks up "#g", hash included.
	 */
	HashMap shaders;

	/**
	 * Index 0 is the root group from the constructor, so a top-level g always has a parent index
	 * to return to.
	 */
	ArrayList groups = new ArrayList();

	int groupDepth;
	SvgElement currentGroup;
	private boolean inDefs;
	private String pendingClass;
	private StyleSheet styleSheet;
	/**
	 * Text buffers for open style elements inside defs; styleIndex is the position of the last one
	 * and -1 when none is open.
	 */
	private ArrayList styleTexts;
	private int styleIndex;

	SvgHandler() {
		groupDepth = 0;
		currentGroup = new SvgElement();
		inDefs = false;
		shaders = new HashMap();

		styleTexts = new ArrayList();
		styleIndex = -1;
		// So there's always a group
		groups.add(currentGroup);
	}

	/**
	 * Copies a class rule's properties into the element's inline style only where getProperty
	 * finds nothing, so inline style and attributes win over the sheet. An element without inline
	 * style gets an empty StyleDeclarations to hold them.
	 */
	private void applyClassStyle(String styleClass, StyleAttributes attrs) {
		if (styleSheet != null && styleClass != null && styleClass.length() != 0) {
			StyleDeclarations styleDef = (StyleDeclarations)styleSheet.rules.get(styleClass);
			if (styleDef != null) {
				for(String element : (Set<String>)styleDef.properties.keySet()) {
					if (attrs.getProperty(element) == null) {
						String value = styleDef.getProperty(element);
						if (attrs.style == null) {
							attrs.style = new StyleDeclarations("");
						}
						attrs.style.properties.put(element, value);
					}
				}
			}
		}
	}

	/**
	 * Forces the colour's alpha byte to FF, then sets alpha from opacity, else from fill-opacity
	 * or stroke-opacity depending on isFill, else 255.
	 */
	private static void applyColor(StyleAttributes attrs, Integer color, boolean isFill, Paint paint) {

		// Set the color and opacity
		color = color | 0xFF000000;
		paint.setColor(color);
		Float opacity = attrs.getFloat("opacity");
		if (opacity == null) {
			opacity = attrs.getFloat(isFill ? "fill-opacity" : "stroke-opacity");
		}
		if (opacity == null) {
			paint.setAlpha(255);
		} else {
			// For example, opacity 0.5 gives (int) 127.5 = 127; values outside 0 to 1 are not
			// clamped here.
			paint.setAlpha((int) (opacity * 255));
		}
	}

	private static boolean applyFill(StyleAttributes attrs, HashMap shaders, SerializablePaint paint) {
		boolean hasFill = false;
		// display:none makes the paint transparent rather than skipping it; the element's path has
		// already been added.
		if ("none".equals(attrs.getProperty("display"))) {
			paint.setAlpha(0);
			hasFill = false;
		} else {

			// Fill color
			String textureName = attrs.getProperty("fill-texture");
			if (textureName != null && textureName.startsWith("url(")) {
				paint.textureUrl = textureName.substring(4, textureName.length() - 1);
			}

			String shadowParams = attrs.getProperty("client_shadow");
			if (shadowParams != null) {
				// client_shadow is comma-separated: fields 0 and 1 are dx and dy, 3 is the radius
				// and 4 a hex colour. Field 2 is not read, and fewer than five fields throw.
				String parts[] = shadowParams.split(",");
				paint.setShadowLayer(Float.valueOf(parts[3]), Float.valueOf(parts[0]), Float.valueOf(parts[1]), SvgParser.parseHexColor(parts[4]));
			}

			String fillString = attrs.getProperty("fill");
			if (fillString != null && fillString.startsWith("url(#")) {
				// It's a reference to a fill pattern, which we have to look up
				// in the shaders map
				Shader shader = (Shader) shaders.get(fillString.substring(4, fillString.length() - 1));
				// A url pointing to an unknown id leaves the paint's shader and style untouched
				// and reports no fill.
				if (shader != null) {
					paint.setShader(shader);
					paint.setStyle(Paint.Style.FILL);
					hasFill = true;
				}
			} else {
				// Clears any shader set earlier on this paint so the plain colour shows.
				paint.setShader(null);
				Integer color = attrs.getColor("fill");
				if (color != null) {
					applyColor(attrs, color, true, paint);
					paint.setStyle(Paint.Style.FILL);
					hasFill = true;
				} else if (attrs.getProperty("fill") == null && attrs.getProperty("stroke") == null) {
					// Default is black fill
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(0xFF000000);
					hasFill = true;
				}
			}
		}
		return hasFill;
	}

	/**
	 * Only a #hex stroke colour switches the paint to STROKE, and width, cap and join change only
	 * when given. Fill and stroke write to the same paint with stroke second, so an element with
	 * both ends up stroked in the stroke colour.
	 */
	private static boolean applyStroke(StyleAttributes attrs, SerializablePaint paint) {

		boolean hasStroke = false;
		if ("none".equals(attrs.getProperty("display"))) {
			paint.setAlpha(0);
		} else {
			String shadowParams = attrs.getProperty("client_shadow");
			if (shadowParams != null) {
				String parts[] = shadowParams.split(",");
				paint.setShadowLayer(Float.valueOf(parts[3]), Float.valueOf(parts[0]), Float.valueOf(parts[1]), SvgParser.parseHexColor(parts[4]));
			}

			Integer color = attrs.getColor("stroke");
			if (color != null) {
				applyColor(attrs, color, false, paint);
				// Check for other stroke attributes
				Float width = attrs.getFloat("stroke-width");
				if (width != null) {
					paint.setStrokeWidth(width);
				}
				String linecap = attrs.getProperty("stroke-linecap");
				if ("round".equals(linecap)) {
					paint.setStrokeCap(Paint.Cap.ROUND);
				} else if ("square".equals(linecap)) {
					paint.setStrokeCap(Paint.Cap.SQUARE);
				} else if ("butt".equals(linecap)) {
					paint.setStrokeCap(Paint.Cap.BUTT);
				}
				String linejoin = attrs.getProperty("stroke-linejoin");
				if ("miter".equals(linejoin)) {
					paint.setStrokeJoin(Paint.Join.MITER);
				} else if ("round".equals(linejoin)) {
					paint.setStrokeJoin(Paint.Join.ROUND);
				} else if ("bevel".equals(linejoin)) {
					paint.setStrokeJoin(Paint.Join.BEVEL);
				}
				paint.setStyle(Paint.Style.STROKE);
				hasStroke = true;
			}
		}

		return hasStroke;
	}

	@Override
	public final void characters(char[] ch, int start, int length) {
		// Appends because SAX may split one element's text over several calls; text outside a defs
		// style is dropped.
		if (styleIndex >= 0) {
			styleTexts.set(styleIndex, (String) styleTexts.get(styleIndex) + new String(ch, start, length));
		}
	}

	@Override
	public final void endElement(String namespaceURI, String localName, String qName) {
		if (localName.equals("svg")) {

		} else if (localName.equals("g")) {

			// Only a group that had an id, stored as styleClass, loads its texture with the
			// application context.
			if (currentGroup.styleClass != null) {
				Context context = AppConfig.getInstance().context;
				currentGroup.loadTexture(context);
				pendingId = null;
			}

			// When leaving a group, make the parent be the active group again
			currentGroup = (SvgElement) groups.get(currentGroup.zIndex);
		} else if (localName.equals("defs")) {
			inDefs = false;
		} else if (localName.equals("style") && inDefs) {
			// The closed style's text replaces any earlier sheet; removing its buffer moves
			// styleIndex back to the enclosing buffer or to -1.
			String styleText = (String) styleTexts.get(styleIndex);
			styleTexts.remove(styleIndex--);
			styleSheet = new StyleSheet(styleText);
		}

	}

	@Override
	public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		if (localName.equals("svg")) {
			Float svgWidth = SvgParser.parseFloatAttribute("width", atts);
			Float svgHeight = SvgParser.parseFloatAttribute("height", atts);
			if (svgWidth != null && svgHeight != null) {
				// Sizes are rounded up, so width 10.2 and height 5 give a rectangle from 0,0 to
				// 11,5; an empty viewBox takes it whole.
				RectF rect = new RectF(0, 0, (float) Math.ceil(svgWidth), (float) Math.ceil(svgHeight));
				viewBox.union(rect);
			}

		} else if (localName.equals("defs")) {
			inDefs = true;
		} else if (localName.equals("g")) {
			SvgElement parent = currentGroup;
			currentGroup = new SvgElement();
			currentGroup.scale = SvgParser.scale;
			// zIndex records the parent's index in groups, used to return to the parent in
			// endElement.
			currentGroup.zIndex = groups.indexOf(parent);
			// groupDepth is never decremented, so once it is incremented below it counts every g
			// opened and equals this new group's index; e.g. the third g opened sits at index 3.
			groups.add(currentGroup);

			// Keep track of group depth so we know when we're done
			currentGroup = (SvgElement) groups.get(++groupDepth);

			// If this group has an id, then remember that
			pendingId = SvgParser.getAttributeValue("id", atts);
			currentGroup.styleClass = pendingId;
			pendingClass = SvgParser.getAttributeValue("class", atts);

			// A group is hidden if its parent is hidden or its display is none; the shape branches
			// below skip hidden groups.
			if (parent.hidden || "none".equals(SvgParser.getAttributeValue("display", atts))) {
				((SvgElement) groups.get(groupDepth)).hidden = true;
			}
		} else if (!currentGroup.hidden && localName.equals("rect")) {
			// Missing x or y default to 0; width and height have no default, so a missing one
			// throws when unboxed.
			Float x = SvgParser.parseFloatAttribute("x", atts);
			if (x == null)
				x = 0f;
			Float y = SvgParser.parseFloatAttribute("y", atts);
			if (y == null)
				y = 0f;
			Float width = SvgParser.parseFloatAttribute("width", atts);
			Float height = SvgParser.parseFloatAttribute("height", atts);
			SerializablePath path = new SerializablePath();
			path.addRect(x, y, x + width, y + height, Path.Direction.CW);
			currentGroup.addPath(path);

			StyleAttributes attrs = new StyleAttributes(atts);
			// pendingClass is the class of the latest g element, not the shape's own class
			// attribute.
			applyClassStyle(pendingClass, attrs);
			applyFill(attrs, shaders, currentGroup.style);
			applyStroke(attrs, currentGroup.style);
		} else if (!currentGroup.hidden && localName.equals("line")) {
			Float x1 = SvgParser.parseFloatAttribute("x1", atts);
			if (x1 == null)
				x1 = 0f;
			Float x2 = SvgParser.parseFloatAttribute("x2", atts);
			if (x2 == null)
				x2 = 0f;
			Float y1 = SvgParser.parseFloatAttribute("y1", atts);
			if (y1 == null)
				y1 = 0f;
			Float y2 = SvgParser.parseFloatAttribute("y2", atts);
			if (y2 == null)
				y2 = 0f;
			SerializablePath path = new SerializablePath();
			path.moveTo(x1, y1);
			path.lineTo(x2, y2);
			currentGroup.addPath(path);

			StyleAttributes attrs = new StyleAttributes(atts);
			applyClassStyle(pendingClass, attrs);
			// A line gets only stroke styling, never fill.
			applyStroke(attrs, currentGroup.style);
		} else if (!currentGroup.hidden && localName.equals("circle")) {
			Float centerX = SvgParser.parseFloatAttribute("cx", atts);
			Float centerY = SvgParser.parseFloatAttribute("cy", atts);
			Float radius = SvgParser.parseFloatAttribute("r", atts);
			// A circle missing cx, cy or r adds no path and changes no style.
			if (centerX != null && centerY != null && radius != null) {
				SerializablePath path = new SerializablePath();
				path.addCircle(centerX, centerY, radius, Path.Direction.CW);
				currentGroup.addPath(path);

				StyleAttributes attrs = new StyleAttributes(atts);
				applyClassStyle(pendingClass, attrs);
				applyFill(attrs, shaders, currentGroup.style);
				applyStroke(attrs, currentGroup.style);
			}
		} else if (!currentGroup.hidden && localName.equals("ellipse")) {
			Float centerX = SvgParser.parseFloatAttribute("cx", atts);
			Float centerY = SvgParser.parseFloatAttribute("cy", atts);
			Float radiusX = SvgParser.parseFloatAttribute("rx", atts);
			Float radiusY = SvgParser.parseFloatAttribute("ry", atts);
			if (centerX != null && centerY != null && radiusX != null && radiusY != null) {
				SerializablePath path = new SerializablePath();
				// bounds is a reused handler field; addOval and the recording copy its edges at
				// once, so later reuse leaves this path alone.
				bounds.set(centerX - radiusX, centerY - radiusY, centerX + radiusX, centerY + radiusY);
				path.addOval(bounds, Path.Direction.CW);
				currentGroup.addPath(path);

				StyleAttributes attrs = new StyleAttributes(atts);
				applyClassStyle(pendingClass, attrs);
				applyFill(attrs, shaders, currentGroup.style);
				applyStroke(attrs, currentGroup.style);

			}
		} else if (!currentGroup.hidden && (localName.equals("polygon") || localName.equals("polyline"))) {
			PointList polyPoints = SvgParser.getNumberAttribute("points", atts);
			if (polyPoints != null) {
				SerializablePath path = new SerializablePath();
				ArrayList pointStrs = polyPoints.points;

				// Values alternate x and y, so one pair is the minimum; e.g. 0,0 10,0 10,10 gives
				// moveTo(0,0), lineTo(10,0), lineTo(10,10).
				if (pointStrs.size() > 1) {
					StyleAttributes attrs = new StyleAttributes(atts);
					applyClassStyle(pendingClass, attrs);

					path.moveTo((Float) pointStrs.get(0), (Float) pointStrs.get(1));
					for (int p = 2; p < pointStrs.size(); p += 2) {
						path.lineTo((Float) pointStrs.get(p), (Float) pointStrs.get(p + 1));
					}
					// if polygon element, close shape
					if (localName.equals("polygon")) {
						path.close();
					}
					currentGroup.addPath(path);

					applyFill(attrs, shaders, currentGroup.style);
					applyStroke(attrs, currentGroup.style);
				}
			}
		} else if (!currentGroup.hidden && localName.equals("path")) {
			SerializablePath path = SvgParser.parsePath(SvgParser.getAttributeValue("d", atts));
			currentGroup.addPath(path);

			StyleAttributes attrs = new StyleAttributes(atts);
			applyClassStyle(pendingClass, attrs);
			applyFill(attrs, shaders, currentGroup.style);
			applyStroke(attrs, currentGroup.style);
		} else if (!currentGroup.hidden && localName.equals("style") && inDefs) {
			// Opens a fresh buffer for this style; characters fills it until endElement turns it
			// into the sheet.
			styleIndex++;
			styleTexts.add("");
		} else if (!currentGroup.hidden) {
			Log.d("SVGAndroid", "UNRECOGNIZED SVG COMMAND: " + localName);
		}
	}

}
