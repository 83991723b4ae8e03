/*
 * Unchecked wrapper for any failure raised while parsing an SVG stream.
 */
package meridian.util.svgparse;

public final class SvgParseException extends RuntimeException
{
	public SvgParseException(Throwable exception)
	{
		super(exception);
	}
}
