/*
 * Has the same shape as RagData, but the title is plain text instead of a RagMaterial; businessId
 * is an int that reads as 0 until set.
 */
package kd.di.aiqia.common.entity.rag;

/** A knowledge-base chunk with a text title. */
public class RagNameData {
    private int businessId;
    private String chunk;
    private String title;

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
