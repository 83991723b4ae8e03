/*
 * Splits CSS text on closing braces into rules and keys each rule's declarations by its selector
 * minus the first character, so ".road { fill:red }" is stored under "road".
 */
package meridian.util.svgparse;

import java.util.HashMap;

final class StyleSheet {
	HashMap rules = new HashMap();

	StyleSheet(String sheet) {
		String[] styles = sheet.split("\\}");
		String[] tokens;
		for (String styleExpr : styles) {
			tokens = styleExpr.split("\\{");
			if (tokens.length == 2) {
				for (int i = 0; i < tokens.length; i++) {
					tokens[i] = tokens[i].trim();
				}
				rules.put(tokens[0].substring(1), new StyleDeclarations(tokens[1]));
			}
		}
	}

}
