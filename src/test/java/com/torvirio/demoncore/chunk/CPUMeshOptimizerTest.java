/*
 * Meshes small NEAR-tier block arrays through the asynchronous mesher and checks face counts,
 * winding and how merged top faces cover cells. Each vertex is 8 floats, position in the first
 * three and normal in the next three, so one quad spans 32 floats; topCells reads two opposite
 * corners of each upward quad back into the block cells it covers.
 */
package com.torvirio.demoncore.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CPUMeshOptimizerTest {

    private static final CPUMeshOptimizer OPTIMIZER = new CPUMeshOptimizer();
    private static final int SIZE = ChunkLODTier.NEAR.getSize();

    /** Meshes a NEAR array holding a solid block at each {x, y, z}. */
    private static CPUMeshOptimizer.MeshData mesh(int[]... blocks) {
        byte[] data = new byte[ChunkLODTier.NEAR.getBlockCount()];
        // Cell index is x * SIZE * SIZE + y * SIZE + z, with x varying slowest; each coordinate
        // has to lie in 0 to SIZE - 1 to land in its own cell.
        for (int[] b : blocks) data[b[0] * SIZE * SIZE + b[1] * SIZE + b[2]] = 1;
        // join waits for the mesher's future, so the mesh returned is complete.
        return OPTIMIZER.meshChunkAsync(data, ChunkLODTier.NEAR).join();
    }

    /** The block cells under every top quad, one "x,y,z" per cell covered. */
    private static List<String> topCells(CPUMeshOptimizer.MeshData mesh) {
        List<String> cells = new ArrayList<>();
        List<Float> v = mesh.vertices();
        for (int quad = 0; quad < mesh.getVertexCount() / 4; quad++) {
            int first = quad * 32;
            // Keeps only quads whose first vertex normal has y exactly 1, that is, the faces
            // pointing up.
            if (v.get(first + 4) != 1f) continue;
            // Corners 0 and 2 are opposite: (x, y + 1, z) and (x + w, y + 1, z + h).
            int y = Math.round(v.get(first + 1)) - 1;
            for (int x = Math.round(v.get(first)); x < Math.round(v.get(first + 16)); x++) {
                for (int z = Math.round(v.get(first + 2)); z < Math.round(v.get(first + 18)); z++) {
                    cells.add(x + "," + y + "," + z);
                }
            }
        }
        // Sorting makes the comparison independent of the order in which the mesher emits quads.
        cells.sort(null);
        return cells;
    }

    @Test
    void singleBlockGivesSixFacesAndEmptyGivesNone() {
        CPUMeshOptimizer.MeshData single = mesh(new int[] {3, 3, 3});
        // Six unmerged quads, each with four corners and two triangles.
        assertEquals(24, single.getVertexCount());
        assertEquals(12, single.getTriangleCount());
        // Seen from its normal's side, each quad's first triangle runs counter-clockwise.
        List<Float> v = single.vertices();
        for (int first = 0; first < v.size(); first += 32) {
            float[] a = new float[3];
            float[] b = new float[3];
            for (int k = 0; k < 3; k++) {
                a[k] = v.get(first + 8 + k) - v.get(first + k);
                b[k] = v.get(first + 16 + k) - v.get(first + k);
            }
            // (v1 - v0) x (v2 - v0) dotted with the normal is positive only when the three corners
            // turn counter-clockwise seen from outside that face.
            float facing = (a[1] * b[2] - a[2] * b[1]) * v.get(first + 3)
                + (a[2] * b[0] - a[0] * b[2]) * v.get(first + 4)
                + (a[0] * b[1] - a[1] * b[0]) * v.get(first + 5);
            assertTrue(facing > 0, "quad at vertex " + first / 8);
        }
        // All-zero data holds no solid cell and gives no vertices.
        assertEquals(0, mesh().getVertexCount());
    }

    /**
     * Without culling the pair would show 12 faces, 48 vertices, and without merging its 10
     * visible faces would take 40; 24 needs both.
     */
    @Test
    void facesBetweenTwoBlocksAreCulled() {
        // Ten visible faces; the four long sides merge, leaving six quads.
        assertEquals(24, mesh(new int[] {0, 0, 0}, new int[] {1, 0, 0}).getVertexCount());
    }

    @Test
    void mergedQuadsCoverExactlyTheFacesTheyReplace() {
        // Tops at heights 0 and 1 cannot merge, so each covers only its own cell.
        assertEquals(List.of("0,0,0", "1,1,0"), topCells(mesh(new int[] {0, 0, 0}, new int[] {1, 1, 0})));
        // An L of three blocks: no quad may stretch to the empty corner 1,0,1 to form a rectangle.
        assertEquals(List.of("0,0,0", "0,0,1", "1,0,0"),
            topCells(mesh(new int[] {0, 0, 0}, new int[] {1, 0, 0}, new int[] {0, 0, 1})));
        CPUMeshOptimizer.MeshData square = mesh(new int[] {0, 0, 0}, new int[] {1, 0, 0}, new int[] {0, 0, 1}, new int[] {1, 0, 1});
        assertEquals(List.of("0,0,0", "0,0,1", "1,0,0", "1,0,1"), topCells(square));
        // A full square still merges: one quad a side.
        assertEquals(24, square.getVertexCount());
    }
}
