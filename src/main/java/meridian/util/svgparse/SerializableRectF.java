package meridian.util.svgparse;

import android.graphics.RectF;

import java.io.Serializable;

/**
 * RectF marked Serializable so it can be held as a field of the SVG element and document classes
 */
public class SerializableRectF extends RectF implements Serializable
{
    public SerializableRectF() {
        super();
    }
}
