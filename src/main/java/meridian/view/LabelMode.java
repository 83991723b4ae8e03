/*
 * Holder of plain int constants 0 to 3, with a private constructor, so it is never instantiated.
 */
package meridian.view;

/**
 * What a map label shows: nothing, an icon and a title, only an icon or only a title.
 */
final class LabelMode {
	static final int NONE = 0;
	static final int ICON_AND_TITLE = 1;
	static final int ICON = 2;
	static final int TITLE = 3;

	private LabelMode() {
	}
}
