/*
 * Tests the object pool and tree nodes. PoolFactory gives one pool per class; its objects are
 * reused, and getObject blocks while all are out. TreeNode keeps parent, root and full path
 * consistent when a subtree is attached elsewhere, and rejects bad child names.
 */
package com.calnetor.paas.utility.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calnetor.paas.utility.pattern.pool.PoolFactory;
import com.calnetor.paas.utility.pattern.pool.PoolingObject;
import com.calnetor.paas.utility.pattern.tree.TreeNode;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PatternTest {

    public static class TwoObjects extends PoolingObject<Object> {
        @Override
        protected Object initNewObject() {
            return new Object();
        }
    }

    @Test
    public void poolReusesReturnedObjectsAndBlocksWhenFull() throws Exception {
        TwoObjects pool = PoolFactory.getPool(TwoObjects.class, 2);
        // A second request for the same class returns the existing pool; the size 5 is not
        // applied, as the blocking with two objects below shows.
        assertSame(pool, PoolFactory.getPool(TwoObjects.class, 5));
        Object first = pool.getObject();
        Object second = pool.getObject();
        assertNotSame(first, second);

        BlockingQueue<Object> handedOut = new ArrayBlockingQueue<>(1);
        // With both objects out, this thread's getObject must wait; the queue lets the test see
        // whether it has returned.
        Thread waiter = new Thread(() -> {
            try {
                handedOut.add(pool.getObject());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        waiter.start();
        assertEquals(null, handedOut.poll(300, TimeUnit.MILLISECONDS));
        pool.returnObject(new Object()); // not from this pool: ignored
        assertEquals(null, handedOut.poll(300, TimeUnit.MILLISECONDS));
        pool.returnObject(second);
        // Giving back a real member wakes the waiter, which receives that same object.
        assertSame(second, handedOut.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void addChildReRootsTheWholeSubtree() throws IOException {
        TreeNode<String> root = TreeNode.createRoot(String.class);
        TreeNode<String> a = root.createChild("a");
        TreeNode<String> b = TreeNode.createRoot("b", "vb");
        // c holds the node named d, two levels under b.
        TreeNode<String> c = b.createChild("c").createChild("d");

        a.addChild(b);

        assertSame(b, a.getChildren().get("b"));
        assertSame(a, b.getParent());
        // Attaching b re-roots its descendants too, so the deepest node now reaches root.
        assertSame(root, c.getRoot());
        assertEquals("ROOT/a/b", b.getFullPathString("/"));
        assertEquals("ROOT/a/b/c/d", c.getFullPathString("/"));
    }

    @Test
    public void namesMustBeNonBlankAndFreeOfTheSeparator() throws IOException {
        TreeNode<String> root = TreeNode.createRoot(String.class);
        for (String name : new String[] {" ", "a/b"}) {
            try {
                root.createChild(name);
                throw new AssertionError("accepted " + name);
            } catch (IOException e) {
                // A rejected name, blank or holding the separator, leaves no child behind.
                assertTrue(root.getChildren().isEmpty());
            }
        }
    }
}
