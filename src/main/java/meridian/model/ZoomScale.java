/*
 * Works in a mapped zoom space where zooms below 1 become -1/z + 2, so 0.5 maps to 0 and the scale
 * stays continuous at 1.
 */
package meridian.model;

/**
 * Converts zoom values into marker scales relative to a base zoom.
 */
final class ZoomScale {
    public float maxScale;

    float offset;

    public ZoomScale(float baseZoom, float maxZoom) {

        float zoom = baseZoom;
        if (zoom < 1.0f) {
            zoom = -1.0f / zoom + 2;
        }
        float max = maxZoom;
        if (max < 1.0f) {
            max = -1.0f / max + 2;
        }
        this.maxScale = max - zoom;
        this.offset = 1.0f - zoom;
    }

    /**
     * Inverts that mapping for mapped base zoom plus deltaB, x: gives x when x is at least 1, else
     * 1/(2 - x); base 2 with delta 6 gives 8.
     */
    public final float scaleFor(float deltaB) {
        float diff = (offset - deltaB);
        return diff > 0 ? 1 / (1 + diff) : -diff + 1;
    }
}
