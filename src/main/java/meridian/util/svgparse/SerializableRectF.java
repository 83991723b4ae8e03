/*
 * Lets a RectF be saved with Java serialization by writing and reading its four edges by hand.
 */
package meridian.util.svgparse;

import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableRectF extends RectF implements Serializable
{
    public SerializableRectF() {
        super();
    }

    // RectF itself is not Serializable, so its four edges are written here
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeFloat(left);
        out.writeFloat(top);
        out.writeFloat(right);
        out.writeFloat(bottom);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Java evaluates the set() arguments left to right, so the four reads match the write
        // order left, top, right, bottom.
        in.defaultReadObject();
        set(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
    }
}
