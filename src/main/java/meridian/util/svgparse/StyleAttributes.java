/*
 * Wraps one element's SAX attributes so a property is looked up in its inline style first and then
 * in the attribute of the same name. The colour and float helpers parse that value and return null
 * when it is missing or unparsable.
 */
package meridian.util.svgparse;

import org.xml.sax.Attributes;

final class StyleAttributes {
	Attributes attributes;
	StyleDeclarations style = null;

	StyleAttributes(Attributes a) {
		attributes = a;
		String styleSpec = SvgParser.getAttributeValue("style", attributes);
		if (styleSpec != null) {
			style = new StyleDeclarations(styleSpec);
		}
	}

	public final String getProperty(String key) {
		String propertyValue = null;
		if (style != null) {
			propertyValue = style.getProperty(key);
		}
		if (propertyValue == null) {
			propertyValue = SvgParser.getAttributeValue(key, attributes);
		}
		return propertyValue;
	}

	public final Integer getColor(String name) {
		Integer color = null;
		String colorVal = getProperty(name);
		// Only #-prefixed hex is read, passed through SvgParser.fullHex before base-16 parsing;
		// any other form gives null.
		if (colorVal != null && colorVal.startsWith("#")) {
			try {
				color = Integer.parseInt(SvgParser.fullHex(colorVal.substring(1)), 16);
			} catch (NumberFormatException e) {
			}
		}
		return color;
	}

	public final Float getFloat(String name) {
		Float floatVal = null;
		String floatString = getProperty(name);
		if (floatString != null) {
			try {
				floatVal = Float.parseFloat(floatString);
			} catch (NumberFormatException e) {
			}
		}
		return floatVal;
	}

}
