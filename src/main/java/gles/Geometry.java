/*
 * Builds direct, native-order float buffers for a fixed 2-D shape, which the renderer reads as a
 * triangle strip. The constructor fills the buffers once. The getters return those same buffers
 * together with the vertex count, which is the number of x,y pairs.
 */
package gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertex and texture coordinates of a 2-D shape, drawn as a triangle strip.
 */
public class Geometry {
    /**
     * RECTANGLE is the only shape, and the constructor's default case builds it as well.
     */
    public enum ShapeType {
        RECTANGLE
    }

    // unit square centred at the origin
    private static final float[] RECTANGLE_COORDS = {
            -0.5f, -0.5f,
             0.5f, -0.5f,
            -0.5f,  0.5f,
             0.5f,  0.5f,
    };
    /**
     * t is 1 at the lower vertices (y = -0.5) and 0 at the upper ones, so the texture's t axis
     * runs opposite to the vertex y axis.
     */
    private static final float[] RECTANGLE_TEX_COORDS = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private final FloatBuffer vertexArray;
    private final FloatBuffer texCoordArray;
    private final int vertexCount;

    public Geometry(ShapeType shape) {
        switch (shape) {
        case RECTANGLE:
        default:
            vertexArray = createFloatBuffer(RECTANGLE_COORDS);
            texCoordArray = createFloatBuffer(RECTANGLE_TEX_COORDS);
            // Two floats per vertex: 8 floats give 4 strip vertices.
            vertexCount = RECTANGLE_COORDS.length / 2;
            break;
        }
    }

    private static FloatBuffer createFloatBuffer(float[] coords) {
        // Four bytes per float. The buffer is direct and in native byte order so GL can read it in
        // place.
        FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(coords);
        // Rewinds after put, so reads start at the first coordinate and not at the end.
        fb.position(0);
        return fb;
    }

    /**
     * The same buffer object is returned on every call, so a caller that moves its position
     * changes it for later callers too.
     */
    public FloatBuffer getVertexArray() {
        return vertexArray;
    }

    public FloatBuffer getTexCoordArray() {
        return texCoordArray;
    }

    public int getVertexCount() {
        return vertexCount;
    }
}
