/*
 * Orders ViewEntry objects by their source placemark's zIndex, highest first.
 */
package meridian.gesture;

import java.util.Comparator;

final class ZOrderComparator
    implements Comparator
{

    final TileOverlay owner;

    ZOrderComparator(TileOverlay owner) {
        this.owner = owner;
    }

    @Override
    public final int compare(Object a, Object b) {
        int result = -1;

        ViewEntry infoA = (ViewEntry) a;
        ViewEntry infoB = (ViewEntry) b;

        // Returns -1 only when A's zIndex is greater; equal zIndex values give 1.
        if (infoA.source.zIndex > infoB.source.zIndex) result = -1;
        else result = 1;

        return result;
    }
}
