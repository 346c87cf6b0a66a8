package com.velteno.liboffers.gui.ui.scenegraph;

import android.content.Context;
import android.graphics.PointF;

import com.velteno.liboffers.utils.OffersLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the scene's nodes in draw order, updates and draws them, and finds the node under a touch.
 * Nodes are added and removed from the UI thread and from inside an update (by the nodes and
 * their states), so the lists are guarded and iterated as copies.
 */
public class Scenegraph {

    private static final String LOG_TAG = "OffersScenegraph";

    private static final Scenegraph ourInstance = new Scenegraph();

    private final Object lock = new Object();

    // Nodes in the scene, in draw order
    private final List<SceneNode> nodes = new ArrayList<SceneNode>(8);
    // Nodes added while an update runs, and the delegates to tell when they join
    private final List<SceneNode> pendingNodes = new ArrayList<SceneNode>(4);
    private final List<ScenegraphDelegate> pendingDelegates = new ArrayList<ScenegraphDelegate>(4);
    // Nodes removed while an update runs
    private final List<SceneNode> pendingRemovals = new ArrayList<SceneNode>(4);
    private boolean updating;

    private Scenegraph() {
    }

    public static Scenegraph getInstance() {
        return ourInstance;
    }

    //------------------------------------------------------------------------------------

    //
    // Creating, adding and removing nodes
    //

    public SceneNode createNode(String className, Boolean addToScene, HashMap<String, Object> data, Context context) {
        return createNode(className, addToScene, data, context, null);
    }

    /**
     * Builds the node by its public (Context) constructor and initialises it with data. When
     * addToScene is true the node is added (see addNode) and the delegate is told once it joins.
     * Returns null when the node could not be built.
     */
    public SceneNode createNode(String className, Boolean addToScene, HashMap<String, Object> data, Context context, ScenegraphDelegate delegate) {
        SceneNode node;
        try {
            Constructor<?> ctor = Class.forName(className).getConstructor(Context.class);
            node = (SceneNode) ctor.newInstance(context);
            node.initialise(data);
        } catch (Throwable e) {
            OffersLog.e(LOG_TAG, "Failed to create node of class " + className + ": " + e);
            return null;
        }

        if (Boolean.TRUE.equals(addToScene)) {
            addNode(node, delegate);
        }

        return node;
    }

    /**
     * A node added while an update runs joins when the update ends; otherwise it joins at once.
     */
    private void addNode(SceneNode node, ScenegraphDelegate delegate) {
        synchronized (lock) {
            if (updating) {
                pendingNodes.add(node);
                pendingDelegates.add(delegate);
                return;
            }
            nodes.add(node);
        }

        if (delegate != null) {
            delegate.OnNodeAdded(node);
        }
    }

    /**
     * Removes the node and shuts it down, at once or, while an update runs, when it ends. A node
     * that is not in the scene is left alone.
     */
    public void removeNode(SceneNode node) {
        synchronized (lock) {
            int pendingIndex = pendingNodes.indexOf(node);
            if (pendingIndex >= 0) {
                pendingNodes.remove(pendingIndex);
                pendingDelegates.remove(pendingIndex);
            } else if (!nodes.contains(node) || pendingRemovals.contains(node)) {
                return;
            } else if (updating) {
                pendingRemovals.add(node);
                return;
            } else {
                nodes.remove(node);
            }
        }

        node.shutdown();
    }

    public void removeAllNodes() {
        List<SceneNode> removed = new ArrayList<SceneNode>();
        synchronized (lock) {
            removed.addAll(nodes);
            removed.addAll(pendingNodes);
            nodes.clear();
            pendingNodes.clear();
            pendingDelegates.clear();
            pendingRemovals.clear();
        }

        for (SceneNode node : removed) {
            node.shutdown();
        }
    }

    /**
     * A copy of the scene's nodes, in draw order.
     */
    public List<SceneNode> nodes() {
        synchronized (lock) {
            return new ArrayList<SceneNode>(nodes);
        }
    }

    //------------------------------------------------------------------------------------

    //
    // Hit testing
    //

    /**
     * The point is a touch in view coordinates (y down), handed to the nodes' hit tests as it is.
     * The topmost node hit is returned, or null.
     */
    public SceneNode pointCollision(PointF point) {
        List<SceneNode> candidates = nodes();

        for (int i = candidates.size() - 1; i >= 0; i--) {
            SceneNode node = candidates.get(i);
            if (node.hitTest(point)) {
                return node;
            }
        }

        return null;
    }

    //------------------------------------------------------------------------------------

    //
    // Assets, update and draw
    //

    public void recreateAssetsForAllNodes() {
        for (SceneNode node : nodes()) {
            node.recreateAssets();
        }
    }

    /**
     * Every node is updated, then overlapping nodes with collision enabled are pushed apart.
     * Removals and additions made during the update happen at its end, so a node created now is
     * drawn this frame and updated from the next one.
     */
    public void update(double timestep, double timestepFactor) {
        List<SceneNode> current;
        synchronized (lock) {
            updating = true;
            current = new ArrayList<SceneNode>(nodes);
        }

        try {
            for (SceneNode node : current) {
                // Skip nodes removed earlier in this update
                synchronized (lock) {
                    if (pendingRemovals.contains(node) || !nodes.contains(node)) {
                        continue;
                    }
                }
                node.update(timestep, timestepFactor);
            }

            resolveCollisions(current);
        } finally {
            List<SceneNode> removed;
            synchronized (lock) {
                updating = false;
                removed = new ArrayList<SceneNode>(pendingRemovals);
                pendingRemovals.clear();
                nodes.removeAll(removed);
            }

            for (SceneNode node : removed) {
                node.shutdown();
            }

            joinPendingNodes();
        }
    }

    public void draw(float[] projectionMatrix) {
        for (SceneNode node : nodes()) {
            node.draw(projectionMatrix, true);
        }
    }

    private void joinPendingNodes() {
        List<SceneNode> joined;
        List<ScenegraphDelegate> delegates;
        synchronized (lock) {
            joined = new ArrayList<SceneNode>(pendingNodes);
            delegates = new ArrayList<ScenegraphDelegate>(pendingDelegates);
            nodes.addAll(pendingNodes);
            pendingNodes.clear();
            pendingDelegates.clear();
        }

        for (int i = 0; i < joined.size(); i++) {
            ScenegraphDelegate delegate = delegates.get(i);
            if (delegate != null) {
                delegate.OnNodeAdded(joined.get(i));
            }
        }
    }

    /**
     * Two nodes with collision enabled whose circles (position, radius) overlap are each moved
     * half the overlap apart along the line between their centres.
     */
    private void resolveCollisions(List<SceneNode> current) {
        List<SceneNode> colliders = new ArrayList<SceneNode>(current.size());
        synchronized (lock) {
            for (SceneNode node : current) {
                if (nodes.contains(node) && !pendingRemovals.contains(node) && node.collisionEnabled() && node.position() != null) {
                    colliders.add(node);
                }
            }
        }

        for (int i = 0; i < colliders.size(); i++) {
            for (int j = i + 1; j < colliders.size(); j++) {
                SceneNode a = colliders.get(i);
                SceneNode b = colliders.get(j);
                PointF pa = a.position();
                PointF pb = b.position();

                float dx = pb.x - pa.x;
                float dy = pb.y - pa.y;
                float distance = (float) Math.sqrt((dx * dx) + (dy * dy));
                float minimumDistance = a.radius() + b.radius();

                if (distance < minimumDistance) {
                    // Coincident centres are separated along x
                    float nx = 1.0f;
                    float ny = 0.0f;
                    if (distance > 0.0001f) {
                        nx = dx / distance;
                        ny = dy / distance;
                    }
                    float push = (minimumDistance - distance) * 0.5f;

                    a.setPosition(new PointF(pa.x - (nx * push), pa.y - (ny * push)));
                    b.setPosition(new PointF(pb.x + (nx * push), pb.y + (ny * push)));
                }
            }
        }
    }
}
