/*
 * One node slot of a tree kept in an index-linked array: every link is an index, with -1 meaning
 * none, and isLeaf tests only child1.
 */
package meridian.util;

import android.graphics.RectF;

/**
 * A node of an AabbTree. A free node has height -1 and links the free list through next; a leaf
 * has height 0 and carries userData.
 */
public final class AabbTreeNode {
    public final RectF aabb = new RectF();
    public int height = -1;
    public int next = -1;
    public int parent = -1;
    public int child1 = -1;
    public int child2 = -1;
    public Object userData;

    final boolean isLeaf() {
        return child1 == -1;
    }
}
