/*
 * Pairs a chunk of text with a business id and a structured RagMaterial title, unlike RagNameData,
 * whose title is plain text.
 */
package kd.di.aiqia.common.entity.rag;

/** A knowledge-base chunk titled by a material. */
public class RagData {
    /**
     * An int, so it reads as 0 until set.
     */
    private int businessId;
    private String chunk;
    private RagMaterial title;

    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    public RagMaterial getTitle() {
        return title;
    }

    public void setTitle(RagMaterial title) {
        this.title = title;
    }
}
