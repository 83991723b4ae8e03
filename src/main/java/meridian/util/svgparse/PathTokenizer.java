/*
 * Tokenizes SVG path data by moving a single cursor: callers step over command letters with
 * advance and read coordinates with nextFloat, which leaves pos on the next command or number.
 */
package meridian.util.svgparse;

/**
 * Reads SVG path data left to right; pos is the index of the next unread character. Numbers may
 * carry a sign, a fraction and an exponent, and are separated by whitespace, commas or just a
 * sign or second '.', e.g. "10-5.5.5" gives 10, -5.5 and 0.5.
 */
final class PathTokenizer
{
	final String data;
	int pos;

	PathTokenizer(String pathData)
	{
		data = pathData;
		pos = 0;
	}

	private static boolean isSeparator(char c)
	{
		return c == ' ' || c == ',' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
	}

	/**
	 * skips whitespace and commas
	 */
	void skipWhitespace()
	{
		int length = data.length();
		while (pos < length && isSeparator(data.charAt(pos))) {
			pos++;
		}
	}

	/**
	 * steps over one character (a command letter)
	 */
	void advance()
	{
		pos++;
	}

	/**
	 * reads the next number and the separators after it; gives 0 when no number is there
	 */
	float nextFloat()
	{
		skipWhitespace();
		int length = data.length();
		int start = pos;
		// A sign is taken only at the start, so "-" after digits ends this number and begins the
		// next one.
		if (pos < length && (data.charAt(pos) == '+' || data.charAt(pos) == '-')) {
			pos++;
		}
		boolean seenDot = false;
		boolean seenDigit = false;
		while (pos < length) {
			char c = data.charAt(pos);
			if (c >= '0' && c <= '9') {
				seenDigit = true;
				pos++;
			} else if (c == '.' && !seenDot) {
				seenDot = true;
				pos++;
			} else {
				break;
			}
		}
		// An exponent is only tried after at least one digit; for "2em" the 'e' has no digits, pos
		// returns to it, and the value is 2.
		if (seenDigit && pos < length && (data.charAt(pos) == 'e' || data.charAt(pos) == 'E')) {
			int mark = pos;
			pos++;
			if (pos < length && (data.charAt(pos) == '+' || data.charAt(pos) == '-')) {
				pos++;
			}
			int digits = pos;
			while (pos < length && data.charAt(pos) >= '0' && data.charAt(pos) <= '9') {
				pos++;
			}
			if (pos == digits) {
				// no exponent digits: the 'e' is not part of this number
				pos = mark;
			}
		}
		float value = 0.0F;
		// Without digits the result is 0, but a lone sign or '.' has still been stepped over.
		if (seenDigit) {
			value = Float.parseFloat(data.substring(start, pos));
		}
		// Trailing separators are consumed, so pos then points at a command letter, another number
		// or the end.
		skipWhitespace();
		return value;
	}
}
