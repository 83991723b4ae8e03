/*
 * Keeps rectangles in a binary tree so a query can skip whole groups whose combined box misses the
 * search box. Callers allocate a node, set its aabb and pass it to insertLeaf. insertLeaf picks a
 * sibling by perimeter cost, splices in a new parent, then walks to the root, rebalancing and
 * refitting boxes. query descends only into overlapping boxes and lets a SpatialFilter decide each
 * leaf.
 */
package meridian.util;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A dynamic bounding-box tree: leaves hold boxes, each inner node the union of its two children,
 * and inserts keep the tree balanced by rotation. Nodes live in a list indexed by id and unused
 * ones form a free list; root is -1 while the tree is empty.
 */
public final class AabbTree {
    /**
     * Ids are indices into this list, and nodes are only ever appended.
     */
    public final ArrayList<AabbTreeNode> nodes = new ArrayList<AabbTreeNode>();
    public int nodeCapacity;
    public int nodeCount = 0;
    /**
     * Head of the chain of unused nodes linked through next; -1 when none are left.
     */
    public int freeList = 0;
    public int root = -1;

    /**
     * Stack for query's depth-first walk, kept between calls and doubled when it would overflow.
     */
    private int[] stack = new int[64];
    /**
     * Scratch box shared by insertLeaf and descendCost. insertLeaf therefore reads its perimeter
     * before calling descendCost, which overwrites it.
     */
    private final RectF combined = new RectF();

    public AabbTree() {
        nodeCapacity = 16;
        // Chains the first 16 nodes as 0, 1, …, 15, -1, with freeList starting at 0.
        for (int i = 0; i < nodeCapacity; i++) {
            AabbTreeNode node = new AabbTreeNode();
            node.next = i + 1 < nodeCapacity ? i + 1 : -1;
            nodes.add(node);
        }
    }

    /**
     * Takes a node from the free list, doubling the pool when it is empty; the node comes back
     * with no parent, no children, no data and height 0.
     */
    public final int allocateNode() {
        // Example: with all 16 nodes taken, capacity becomes 32, nodes 16 to 31 are chained, and
        // freeList starts at 16.
        if (freeList == -1) {
            int oldCapacity = nodeCapacity;
            nodeCapacity *= 2;
            for (int i = oldCapacity; i < nodeCapacity; i++) {
                AabbTreeNode node = new AabbTreeNode();
                node.next = i + 1 < nodeCapacity ? i + 1 : -1;
                nodes.add(node);
            }
            freeList = oldCapacity;
        }
        int id = freeList;
        AabbTreeNode node = nodes.get(id);
        freeList = node.next;
        node.parent = -1;
        node.next = -1;
        node.child1 = -1;
        node.child2 = -1;
        node.height = 0;
        node.userData = null;
        nodeCount++;
        return id;
    }

    private static float perimeter(RectF r) {
        return 2.0f * (r.width() + r.height());
    }

    private static void union(RectF out, RectF a, RectF b) {
        out.set(Math.min(a.left, b.left), Math.min(a.top, b.top),
                Math.max(a.right, b.right), Math.max(a.bottom, b.bottom));
    }

    /**
     * Adds an allocated node (with its aabb set) as a leaf, next to the sibling that grows the
     * tree's total perimeter least, then refits and rebalances the ancestors.
     */
    public final void insertLeaf(int leaf) {
        if (root == -1) {
            root = leaf;
            nodes.get(root).parent = -1;
            return;
        }

        RectF leafBox = nodes.get(leaf).aabb;
        int index = root;
        while (!nodes.get(index).isLeaf()) {
            AabbTreeNode node = nodes.get(index);
            int child1 = node.child1;
            int child2 = node.child2;

            float area = perimeter(node.aabb);
            union(combined, node.aabb, leafBox);
            float combinedArea = perimeter(combined);
            // cost of making a new parent for this node and the leaf
            float cost = 2.0f * combinedArea;
            // least cost of pushing the leaf further down
            float inheritanceCost = 2.0f * (combinedArea - area);

            float cost1 = descendCost(child1, leafBox, inheritanceCost);
            float cost2 = descendCost(child2, leafBox, inheritanceCost);

            // Example: a 2×2 node box (perimeter 8) and a 1×1 leaf at x 3 to 4 make a 4×2 union
            // (perimeter 12), giving cost 24 and inheritanceCost 8. The walk stops only when a new
            // parent here is strictly cheaper than both child paths; on a tie between the children
            // it descends to child2.
            if (cost < cost1 && cost < cost2) {
                break;
            }
            index = cost1 < cost2 ? child1 : child2;
        }

        int sibling = index;
        int oldParent = nodes.get(sibling).parent;
        int newParent = allocateNode();
        AabbTreeNode parentNode = nodes.get(newParent);
        parentNode.parent = oldParent;
        union(parentNode.aabb, leafBox, nodes.get(sibling).aabb);
        // Heights count levels above the leaves: a leaf keeps height 0 from allocateNode, and a
        // new parent stands one above its sibling.
        parentNode.height = nodes.get(sibling).height + 1;
        parentNode.child1 = sibling;
        parentNode.child2 = leaf;
        nodes.get(sibling).parent = newParent;
        nodes.get(leaf).parent = newParent;

        // The new parent takes the sibling's slot in the old parent, or becomes the root when the
        // sibling was the root.
        if (oldParent != -1) {
            AabbTreeNode old = nodes.get(oldParent);
            if (old.child1 == sibling) {
                old.child1 = newParent;
            } else {
                old.child2 = newParent;
            }
        } else {
            root = newParent;
        }

        // walk back up, fixing heights and boxes
        index = nodes.get(leaf).parent;
        while (index != -1) {
            // balance may return a different node that now stands in index's place. Refitting that
            // node and moving to its parent still reaches every ancestor.
            index = balance(index);
            AabbTreeNode node = nodes.get(index);
            AabbTreeNode c1 = nodes.get(node.child1);
            AabbTreeNode c2 = nodes.get(node.child2);
            node.height = 1 + Math.max(c1.height, c2.height);
            union(node.aabb, c1.aabb, c2.aabb);
            index = node.parent;
        }
    }

    /**
     * For a leaf child the cost is the perimeter of a new parent over both boxes. For an inner
     * child it is only how much the child's box would grow, a lower bound on going deeper. Both
     * add inheritanceCost, the growth of the boxes above.
     */
    private float descendCost(int child, RectF leafBox, float inheritanceCost) {
        AabbTreeNode node = nodes.get(child);
        union(combined, leafBox, node.aabb);
        if (node.isLeaf()) {
            return perimeter(combined) + inheritanceCost;
        }
        return perimeter(combined) - perimeter(node.aabb) + inheritanceCost;
    }

    /**
     * If the subtree at iA leans by more than one level, rotates its taller child up and returns
     * the new subtree root; otherwise returns iA.
     */
    private int balance(int iA) {
        AabbTreeNode a = nodes.get(iA);
        // A node of height 0 or 1 cannot lean by more than one level. Example: children of heights
        // 0 and 2 give a balance of 2, so child2 rotates up.
        if (a.isLeaf() || a.height < 2) {
            return iA;
        }
        int iB = a.child1;
        int iC = a.child2;
        AabbTreeNode b = nodes.get(iB);
        AabbTreeNode c = nodes.get(iC);
        int balance = c.height - b.height;
        if (balance > 1) {
            return rotateUp(iA, iC, iB);
        }
        if (balance < -1) {
            return rotateUp(iA, iB, iC);
        }
        return iA;
    }

    /**
     * Lifts child iUp of iA into iA's place; iA keeps iOther and the shorter child of iUp.
     */
    private int rotateUp(int iA, int iUp, int iOther) {
        AabbTreeNode a = nodes.get(iA);
        AabbTreeNode up = nodes.get(iUp);
        int iF = up.child1;
        int iG = up.child2;
        AabbTreeNode f = nodes.get(iF);
        AabbTreeNode g = nodes.get(iG);
        AabbTreeNode other = nodes.get(iOther);

        // f and g were read above, before up.child1 is overwritten with iA.
        up.child1 = iA;
        up.parent = a.parent;
        a.parent = iUp;
        if (up.parent != -1) {
            AabbTreeNode p = nodes.get(up.parent);
            if (p.child1 == iA) {
                p.child1 = iUp;
            } else {
                p.child2 = iUp;
            }
        } else {
            root = iUp;
        }

        // up keeps its taller child as child2 and hands the other one to a, in the slot up used to
        // hold. a's box and height are recomputed first, because up's now depend on them.
        int iKeep = f.height > g.height ? iF : iG;
        int iGive = iKeep == iF ? iG : iF;
        AabbTreeNode keep = nodes.get(iKeep);
        AabbTreeNode give = nodes.get(iGive);
        up.child2 = iKeep;
        if (a.child1 == iUp) {
            a.child1 = iGive;
        } else {
            a.child2 = iGive;
        }
        give.parent = iA;
        union(a.aabb, other.aabb, give.aabb);
        a.height = 1 + Math.max(other.height, give.height);
        union(up.aabb, a.aabb, keep.aabb);
        up.height = 1 + Math.max(a.height, keep.height);
        return iUp;
    }

    /**
     * Returns true as soon as the filter confirms a leaf whose box overlaps the given one, false
     * when none does.
     */
    public final boolean query(SpatialFilter filter, RectF box) {
        if (root == -1) {
            return false;
        }
        int top = 0;
        stack[top++] = root;
        // Depth-first walk: a node whose box misses the query box is skipped along with its whole
        // subtree. RectF.intersects needs a positive overlap, so boxes that only share an edge do
        // not count.
        while (top > 0) {
            int id = stack[--top];
            AabbTreeNode node = nodes.get(id);
            if (!RectF.intersects(node.aabb, box)) {
                continue;
            }
            if (node.isLeaf()) {
                if (filter.intersects(box, id)) {
                    return true;
                }
            } else {
                // Two children are pushed at once, so the stack doubles when fewer than two slots
                // are free, copying only the live entries below top.
                if (top + 2 > stack.length) {
                    int[] grown = new int[stack.length * 2];
                    System.arraycopy(stack, 0, grown, 0, top);
                    stack = grown;
                }
                stack[top++] = node.child1;
                stack[top++] = node.child2;
            }
        }
        return false;
    }
}
