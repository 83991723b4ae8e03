/*
 * Builds an AabbTree of 300 random boxes, one leaf each, then checks the node count, that the root
 * stays shallow, and that a query reports an overlap exactly when a brute-force scan of all boxes
 * finds one. The fixed seed makes every run use the same boxes and queries.
 */
package meridian.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AabbTreeTest {

    @Test
    public void queriesFindExactlyTheOverlappingLeavesAndTheTreeStaysShallow() {
        final AabbTree tree = new AabbTree();
        List<RectF> boxes = new ArrayList<RectF>();
        Random random = new Random(7);
        for (int i = 0; i < 300; i++) {
            float x = random.nextFloat() * 1000;
            float y = random.nextFloat() * 1000;
            RectF box = new RectF(x, y, x + 5 + random.nextFloat() * 30, y + 5 + random.nextFloat() * 30);
            boxes.add(box);
            // Each leaf's box is set before insertLeaf is called, and userData keeps the box for
            // the filter below.
            int id = tree.allocateNode();
            tree.nodes.get(id).aabb.set(box);
            tree.nodes.get(id).userData = box;
            tree.insertLeaf(id);
        }
        // A binary tree with 300 leaves has 299 inner nodes: 300 + 299 = 599.
        assertEquals(599, tree.nodeCount);
        // a balanced tree of 300 leaves is about 9 levels deep; an unbalanced one can reach 299
        assertTrue(tree.nodes.get(tree.root).height < 16);

        SpatialFilter filter = new SpatialFilter() {
            @Override
            public boolean intersects(RectF box, int proxyId) {
                return RectF.intersects(box, (RectF) tree.nodes.get(proxyId).userData);
            }
        };
        for (int i = 0; i < 200; i++) {
            float x = random.nextFloat() * 1000;
            float y = random.nextFloat() * 1000;
            RectF query = new RectF(x, y, x + 10, y + 10);
            boolean expected = false;
            for (RectF box : boxes) {
                expected |= RectF.intersects(query, box);
            }
            // Queries are 10 by 10, and the yes/no answer must match the scan over every box.
            assertEquals(expected, tree.query(filter, query));
        }
    }
}
