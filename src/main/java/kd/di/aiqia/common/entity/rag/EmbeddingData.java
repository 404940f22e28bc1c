/*
 * Wraps one vector as a list of boxed floats, which is read and replaced whole through its getter
 * and setter.
 */
package kd.di.aiqia.common.entity.rag;

import java.util.List;

/** An embedding vector. */
public class EmbeddingData {
    private List<Float> vector;

    public List<Float> getVector() {
        return vector;
    }

    public void setVector(List<Float> vector) {
        this.vector = vector;
    }
}
