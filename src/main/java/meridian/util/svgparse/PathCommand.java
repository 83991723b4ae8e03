package meridian.util.svgparse;

/**
 * Lists SVG path commands.
 */
enum PathCommand
{
	/**
	 * Names only; the ordinal order carries no meaning here.
	 */
	ADDARC,
	ADDCIRCLE,
	ADDOVAL,
	ADDRECT, ADDRRECT,
	ARCTO,
	CLOSE,
	CUBICTO,
	LINETO,
	MOVETO,
	OFFSET,
	QUADTO,
	/** Relative cubic */
	RQUBICTO,
	/** Relative line */
	RLINETO,
	/** Relative moveto */
	RMOVETO,
	/** Relative quadratic */
	RQUADTO,
	RESET,
	SETFILL,
	LASTPOINT,
	TOGGLE,
	TRANSFORM,
}
