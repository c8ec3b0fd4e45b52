package com.torvirio.demoncore.chunk;

import com.torvirio.demoncore.DemonCore;
import com.torvirio.demoncore.config.DemonCoreConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Voxel Chunk CPU Mesh Optimizer - Face culling + greedy meshing
 *
 * CPU tarafında face culling + greedy meshing:
 * - Mesh işlemi ayrı thread havuzunda yapılır
 * - Gizli face'ler render edilmez
 */
public class CPUMeshOptimizer {

    private final ExecutorService meshThreads;
    /**
     * Filled for every tier in the constructor, so get(tier) never returns null for a real tier.
     */
    private final Map<ChunkLODTier, MeshStats> statsPerTier = new ConcurrentHashMap<>();

    // İstatistikler
    private long totalMeshOperations = 0;
    private long totalCPUTimeNs = 0;

    /**
     * Holds figures for the most recent mesh of a tier only, because meshChunk overwrites the
     * fields rather than adding to them. The ratios return 0 for an empty mesh instead of NaN.
     */
    private static class MeshStats {
        int totalFaces;
        int culledFaces;
        int mergedFaces;
        int finalPolygons;
        long meshTimeNs;

        double getCullingRatio() {
            return totalFaces > 0 ? (double) culledFaces / totalFaces : 0;
        }

        double getMergingRatio() {
            return totalFaces > 0 ? (double) mergedFaces / totalFaces : 0;
        }

        /**
         * Example: 1000 faces merged into 250 polygons gives 0.75.
         */
        double getReductionRatio() {
            return totalFaces > 0 ? 1.0 - (double) finalPolygons / totalFaces : 0;
        }
    }

    /**
     * Offsets to the neighbouring cell. The order of values() is the order in which one block's
     * faces are emitted.
     */
    private static enum FaceDirection {
        UP(0, 1, 0), DOWN(0, -1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), EAST(1, 0, 0), WEST(-1, 0, 0);

        final int dx, dy, dz;
        FaceDirection(int dx, int dy, int dz) {
            this.dx = dx; this.dy = dy; this.dz = dz;
        }
    }

    /**
     * Mesh edilmiş veri
     */
    public record MeshData(
        List<Float> vertices,      // x,y,z,nx,ny,nz,u,v
        List<Integer> indices,     // triangle indices
        ChunkLODTier tier        // LOD tier
    ) {
        /**
         * Eight floats per vertex and three indices per triangle: one quad adds 32 floats (4
         * vertices) and 6 indices (2 triangles).
         */
        public int getVertexCount() { return vertices.size() / 8; }
        public int getTriangleCount() { return indices.size() / 3; }
    }

    private record Face(int x, int y, int z, FaceDirection direction, byte blockType) {}

    /**
     * width and height count cells along the two axes that isAdjacent and getQuadCorners assign to
     * the direction.
     */
    private record Polygon(int x, int y, int z, int width, int height, FaceDirection direction, byte blockType) {}

    public CPUMeshOptimizer() {
        // One core is left free: 8 cores give 7 mesher threads, and a single core gives 1.
        int threadCount = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        this.meshThreads = Executors.newFixedThreadPool(threadCount, r -> {
            Thread t = new Thread(r, "DemonCore-Mesher");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });

        for (ChunkLODTier tier : ChunkLODTier.values()) {
            statsPerTier.put(tier, new MeshStats());
        }

        DemonCore.LOGGER.info("CPU Mesh Optimizer initialized with {} threads", threadCount);
    }

    /**
     * Chunk'ı CPU tarafında mesh et
     *
     * @param chunkData  3D block array (size^3)
     * @param tier       LOD tier
     * @return hazır mesh data
     */
    public CompletableFuture<MeshData> meshChunkAsync(byte[] chunkData, ChunkLODTier tier) {
        // An error during meshing completes the future exceptionally instead of reaching the
        // caller's thread.
        return CompletableFuture.supplyAsync(() -> meshChunk(chunkData, tier), meshThreads);
    }

    /**
     * Synchronous mesh
     */
    private MeshData meshChunk(byte[] chunkData, ChunkLODTier tier) {
        long startTime = System.nanoTime();
        // tier must not be null, because ConcurrentHashMap.get(null) throws.
        MeshStats stats = statsPerTier.get(tier);

        // 1. Face culling - visible face'leri işaretle
        List<Face> visibleFaces = performFaceCulling(chunkData, tier);
        // Counts only faces that survived culling, so the reduction ratio reflects merging alone.
        stats.totalFaces = visibleFaces.size();

        // 2. Greedy meshing - face'leri polygon'lara birleştir
        List<Polygon> mergedPolygons = performGreedyMeshing(visibleFaces, tier);
        // Holds the number of faces absorbed by merging: 100 visible faces merged into 30 polygons
        // stores 70.
        stats.mergedFaces = visibleFaces.size() - mergedPolygons.size();

        // 3. Vertex buffer generation
        MeshData meshData = generateVBOData(mergedPolygons, tier);
        stats.finalPolygons = mergedPolygons.size();

        long elapsed = System.nanoTime() - startTime;
        stats.meshTimeNs = elapsed;
        // Meshes run on several threads at once; the lock keeps both totals whole.
        synchronized (this) {
            totalMeshOperations++;
            totalCPUTimeNs += elapsed;
        }

        if (DemonCoreConfig.isDebug()) {
            DemonCore.LOGGER.debug("Meshed {} chunk: {} faces -> {} polygons ({}% reduction) in {}ms",
                tier.getDisplayName(), stats.totalFaces, stats.finalPolygons,
                String.format("%.1f", stats.getReductionRatio() * 100),
                String.format("%.2f", elapsed / 1_000_000.0));
        }

        return meshData;
    }

    /**
     * Face culling - görünmeyen face'leri kaldır
     * Komşusu dolu olan face'ler atlanır, chunk sınırındakiler render edilir
     */
    private List<Face> performFaceCulling(byte[] chunkData, ChunkLODTier tier) {
        List<Face> visibleFaces = new ArrayList<>();
        int size = tier.getSize();
        double aggression = tier.getCullingAggression();

        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                for (int z = 0; z < size; z++) {
                    // Cells are x-major: for size 16, (1,2,3) sits at 256 + 32 + 3 = 291. Cells
                    // beyond the end of a short array are skipped.
                    int blockIndex = x * size * size + y * size + z;
                    if (blockIndex >= chunkData.length) continue;

                    byte blockType = chunkData[blockIndex];
                    // Block type 0 is empty and emits no faces.
                    if (blockType == 0) continue;

                    // Her face için cull check
                    for (FaceDirection dir : FaceDirection.values()) {
                        if (shouldRenderFace(chunkData, x, y, z, dir, size, aggression)) {
                            visibleFaces.add(new Face(x, y, z, dir, blockType));
                        }
                    }
                }
            }
        }

        return visibleFaces;
    }

    /**
     * Face culling kontrolü
     */
    private boolean shouldRenderFace(byte[] data, int x, int y, int z, FaceDirection dir, int size, double aggression) {
        int nx = x + dir.dx;
        int ny = y + dir.dy;
        int nz = z + dir.dz;

        // Neighbouring chunks are never consulted, so every face on the border is emitted.
        if (nx < 0 || nx >= size || ny < 0 || ny >= size || nz < 0 || nz >= size) {
            return true;  // Chunk sınırı - render
        }

        int neighborIndex = nx * size * size + ny * size + nz;
        // A neighbour past the end of a short array counts as empty.
        if (neighborIndex >= data.length) return true;

        byte neighbor = data[neighborIndex];
        if (neighbor == 0) return true;  // Boş komşu - render

        // Far tier'da daha agresif culling
        if (aggression > 0.9 && Math.random() < 0.1) {
            return false;  // Random cull - performance
        }

        return false;  // Gizli
    }

    /**
     * Greedy meshing - face'leri rectangular polygon'lara birleştir
     *
     * Yan yana aynı blok tipindeki face'leri tek polygon yap
     */
    private List<Polygon> performGreedyMeshing(List<Face> faces, ChunkLODTier tier) {
        List<Polygon> polygons = new ArrayList<>();

        // Face'leri direction ve blockType'a göre grupla
        Map<String, List<Face>> faceGroups = new HashMap<>();
        for (Face face : faces) {
            // One group per direction and block type, e.g. "UP:3". Only faces in the same group
            // can merge.
            String key = face.direction + ":" + face.blockType;
            faceGroups.computeIfAbsent(key, k -> new ArrayList<>()).add(face);
        }

        // Her grup için greedy mesh
        for (List<Face> group : faceGroups.values()) {
            polygons.addAll(mergeRectangles(group, tier));
        }

        return polygons;
    }

    /**
     * Aynı grupta rectangular birleştirme
     */
    private List<Polygon> mergeRectangles(List<Face> faces, ChunkLODTier tier) {
        List<Polygon> result = new ArrayList<>();
        boolean[] used = new boolean[faces.size()];
        double complexity = tier.getMeshComplexity();
        // NEAR (1.0) allows 16, MID (0.85) allows 8 and FAR (0.6) allows 4 faces per side.
        int maxMerge = complexity > 0.9 ? 16 : (complexity > 0.8 ? 8 : 4);

        for (int i = 0; i < faces.size(); i++) {
            if (used[i]) continue;

            Face base = faces.get(i);
            int width = 1;
            int height = 1;

            // Sağa doğru birleş
            for (int j = i + 1; j < faces.size() && width < maxMerge; j++) {
                if (used[j]) continue;
                Face candidate = faces.get(j);
                if (isAdjacent(base, candidate, width, 0)) {
                    width++;
                    used[j] = true;
                }
            }

            // Yukarı doğru birleş: a row joins only when every cell across the width is free
            while (height < maxMerge) {
                int[] row = new int[width];
                int w = 0;
                while (w < width && (row[w] = findFace(faces, used, base, w, height, i)) >= 0) w++;
                if (w < width) break;
                for (int j : row) used[j] = true;
                height++;
            }

            // Set last. Both scans start at i + 1, so base is never matched against itself.
            used[i] = true;
            result.add(new Polygon(base.x, base.y, base.z, width, height, base.direction, base.blockType));
        }

        return result;
    }

    /**
     * Index after i of a free face at the given offsets from base, or -1.
     */
    private int findFace(List<Face> faces, boolean[] used, Face base, int widthOffset, int heightOffset, int i) {
        for (int j = i + 1; j < faces.size(); j++) {
            if (!used[j] && isAdjacent(base, faces.get(j), widthOffset, heightOffset)) return j;
        }
        return -1;
    }

    /**
     * İki face yan yana mı?
     */
    private boolean isAdjacent(Face base, Face candidate, int widthOffset, int heightOffset) {
        // Within one group this always holds; it keeps the check valid for mixed lists.
        if (base.direction != candidate.direction || base.blockType != candidate.blockType) {
            return false;
        }

        return switch (base.direction) {
            // Width runs along x for UP/DOWN, x for NORTH/SOUTH and z for EAST/WEST; height runs
            // along z, y and y. getQuadCorners must use the same axes. The face's own layer (y, z
            // and x) must match, so faces of different planes never merge.
            case UP, DOWN -> candidate.y == base.y && candidate.x == base.x + widthOffset && candidate.z == base.z + heightOffset;
            case NORTH, SOUTH -> candidate.z == base.z && candidate.x == base.x + widthOffset && candidate.y == base.y + heightOffset;
            case EAST, WEST -> candidate.x == base.x && candidate.z == base.z + widthOffset && candidate.y == base.y + heightOffset;
        };
    }

    /**
     * Polygon'ları vertex buffer'a dönüştür
     */
    private MeshData generateVBOData(List<Polygon> polygons, ChunkLODTier tier) {
        List<Float> vertices = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        int vertexCount = 0;

        for (Polygon poly : polygons) {
            // 4 vertex per polygon (2 triangles)
            float[][] corners = getQuadCorners(poly);
            float[] normal = getNormal(poly.direction);

            for (float[] corner : corners) {
                // Position
                vertices.add(corner[0]);
                vertices.add(corner[1]);
                vertices.add(corner[2]);
                // Normal
                vertices.add(normal[0]);
                vertices.add(normal[1]);
                vertices.add(normal[2]);
                // UV (basit)
                vertices.add(0f);
                vertices.add(0f);
            }

            // 2 triangles
            indices.add(vertexCount + 0);
            indices.add(vertexCount + 1);
            indices.add(vertexCount + 2);
            indices.add(vertexCount + 0);
            indices.add(vertexCount + 2);
            indices.add(vertexCount + 3);

            vertexCount += 4;
        }

        return new MeshData(vertices, indices, tier);
    }

    /**
     * Quad corner hesapla
     */
    private float[][] getQuadCorners(Polygon poly) {
        float x = poly.x, y = poly.y, z = poly.z;
        float w = poly.width, h = poly.height;

        return switch (poly.direction) {
            // Positive-side faces (UP, SOUTH, EAST) sit one unit out, on the far side of the cell.
            // Corners run counter-clockwise seen from the side the normal points to, so back-face
            // culling keeps every face.
            case UP -> new float[][]{
                {x, y + 1, z}, {x, y + 1, z + h},
                {x + w, y + 1, z + h}, {x + w, y + 1, z}
            };
            case DOWN -> new float[][]{
                {x, y, z}, {x + w, y, z},
                {x + w, y, z + h}, {x, y, z + h}
            };
            case NORTH -> new float[][]{
                {x, y, z}, {x, y + h, z},
                {x + w, y + h, z}, {x + w, y, z}
            };
            case SOUTH -> new float[][]{
                {x, y, z + 1}, {x + w, y, z + 1},
                {x + w, y + h, z + 1}, {x, y + h, z + 1}
            };
            case EAST -> new float[][]{
                {x + 1, y, z}, {x + 1, y + h, z},
                {x + 1, y + h, z + w}, {x + 1, y, z + w}
            };
            case WEST -> new float[][]{
                {x, y, z}, {x, y, z + w},
                {x, y + h, z + w}, {x, y + h, z}
            };
        };
    }

    /**
     * Direction için normal vektör
     */
    private float[] getNormal(FaceDirection dir) {
        return switch (dir) {
            case UP -> new float[]{0, 1, 0};
            case DOWN -> new float[]{0, -1, 0};
            case NORTH -> new float[]{0, 0, -1};
            case SOUTH -> new float[]{0, 0, 1};
            case EAST -> new float[]{1, 0, 0};
            case WEST -> new float[]{-1, 0, 0};
        };
    }

    /**
     * Performance istatistiklerini döndür
     */
    public synchronized String getStats() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPU Mesh Stats:\n");

        for (ChunkLODTier tier : ChunkLODTier.values()) {
            MeshStats stats = statsPerTier.get(tier);
            // Shows the last mesh per tier, not totals.
            sb.append(String.format("  %s: %d faces -> %d poly (%.1f%% reduced) - %.2fms\n",
                tier.getDisplayName(),
                stats.totalFaces,
                stats.finalPolygons,
                stats.getReductionRatio() * 100,
                stats.meshTimeNs / 1_000_000.0));
        }

        // Average in ms: 10 operations totalling 25,000,000 ns give 2.50.
        double avgTime = totalMeshOperations > 0 ? (double) totalCPUTimeNs / totalMeshOperations / 1_000_000 : 0;
        sb.append(String.format("Total: %d ops, %.2fms avg", totalMeshOperations, avgTime));

        return sb.toString();
    }

    /**
     * Shutdown
     */
    public void shutdown() {
        // Waits up to 5 s for queued meshes, then interrupts the rest.
        meshThreads.shutdown();
        try {
            if (!meshThreads.awaitTermination(5, TimeUnit.SECONDS)) {
                meshThreads.shutdownNow();
            }
        } catch (InterruptedException e) {
            meshThreads.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
