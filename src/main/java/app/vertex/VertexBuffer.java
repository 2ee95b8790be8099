/*
 * Base for vertex data held in a FloatBuffer that subclasses supply; vertex and byte counts are
 * derived from the buffer's limit and the per-vertex component count.
 */
package app.vertex;

import java.nio.FloatBuffer;

import util.slots.SlotTable;
import com.otaliastudios.opengl.core.Egloo;

public abstract class VertexBuffer
extends SlotTable {
    private final float[] data;
    private int index = 0;

    public VertexBuffer() throws CloneNotSupportedException {
        // Cloning gives this buffer its own copy, so edits don't reach the shared identity matrix.
        this.data = (float[])Egloo.IDENTITY_MATRIX.clone();
    }

    public abstract FloatBuffer buffer();

    /**
     * Assumes 4-byte floats, so 3 components give a stride of 12. With 3 components, a buffer
     * limit of 12 makes count return 4.
     */
    public int byteStride() {
        return this.componentCount() << 2;
    }

    public abstract int componentCount();

    public int count() {
        return this.buffer().limit() / this.componentCount();
    }

    public final float[] getData() {
        return this.data;
    }

    public final int getIndex() {
        return this.index;
    }

    public abstract void update();
}
