/*
 * Parses a CSS declaration list such as "fill:#fff; stroke:none" into a name-to-value map. Entries
 * without exactly one colon are skipped, and a later duplicate overwrites an earlier one.
 */
package meridian.util.svgparse;

import java.util.HashMap;

final class StyleDeclarations {
	HashMap properties = new HashMap();

	StyleDeclarations(String styleSpec) {
		String[] rules = styleSpec.split(";");
		for (String rule : rules) {
			String[] tokens = rule.split(":");
			if (tokens.length == 2) {
				for (int i = 0; i < tokens.length; i++) {
					tokens[i] = tokens[i].trim();
				}
				properties.put(tokens[0], tokens[1]);
			}
		}
	}

	public final String getProperty(String name) {
		return (String) properties.get(name);
	}
}
