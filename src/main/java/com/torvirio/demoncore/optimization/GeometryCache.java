/*
 * Holds meshes in a LinkedHashMap whose insertion order is their age order. store removes an entry
 * before putting it back, so a chunk stored again moves to the end and dropOldest drops the mesh
 * stored longest ago. Every method is synchronized on the class, because store runs on mesher
 * threads while size and the trims are called elsewhere.
 */
package com.torvirio.demoncore.optimization;

import com.torvirio.demoncore.chunk.CPUMeshOptimizer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GeometryCache — chunk meshes by chunk key, oldest first. Meshes arrive from the mesher threads.
 */
public final class GeometryCache {

    private GeometryCache() {}

    /** Meshes stored longer ago than this are dropped by trimStale. */
    private static final long MAX_AGE_MS = 5 * 60 * 1000;

    private record Entry(CPUMeshOptimizer.MeshData mesh, long storedAtMs) {}

    private static final Map<Long, Entry> MESHES = new LinkedHashMap<>();

    /**
     * Stores a chunk's mesh; a chunk stored again becomes the newest.
     */
    public static synchronized void store(long chunkKey, CPUMeshOptimizer.MeshData mesh) {
        // Without the remove, putting an existing key keeps its old position, and the new mesh
        // would be dropped first.
        MESHES.remove(chunkKey);
        MESHES.put(chunkKey, new Entry(mesh, System.currentTimeMillis()));
    }

    /**
     * Number of cached meshes.
     */
    public static synchronized int size() {
        return MESHES.size();
    }

    /**
     * Drops the mesh stored longest ago, if any.
     */
    public static synchronized void dropOldest() {
        Iterator<Entry> oldest = MESHES.values().iterator();
        if (oldest.hasNext()) {
            oldest.next();
            oldest.remove();
        }
    }

    /**
     * Drops the meshes older than the fixed age.
     */
    public static synchronized void trimStale() {
        long cutoff = System.currentTimeMillis() - MAX_AGE_MS;
        // Age counts from the store time, so a chunk stored again starts over at zero age.
        MESHES.values().removeIf(entry -> entry.storedAtMs < cutoff);
    }

    /**
     * Drops every mesh.
     */
    public static synchronized void clear() {
        MESHES.clear();
    }
}
