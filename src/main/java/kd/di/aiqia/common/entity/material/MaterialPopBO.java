/*
 * Bundles what a clarification parse works on: the pre-quotation and entry ids, the clarify type
 * and content type as strings, and the output list as a single string.
 */
package kd.di.aiqia.common.entity.material;

/** The input of a clarification parse. */
public class MaterialPopBO {
    /**
     * Primitives, so an unset entry id or pre-quotation id reads as 0 rather than null.
     */
    private long entryId;
    private long prequoteId;
    private String clarifyType;
    private String clarifyContentType;
    /**
     * One string rather than a list; any structure inside it is left to the code that parses it.
     */
    private String outputList;

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public long getPrequoteId() {
        return prequoteId;
    }

    public void setPrequoteId(long prequoteId) {
        this.prequoteId = prequoteId;
    }

    public String getClarifyType() {
        return clarifyType;
    }

    public void setClarifyType(String clarifyType) {
        this.clarifyType = clarifyType;
    }

    public String getClarifyContentType() {
        return clarifyContentType;
    }

    public void setClarifyContentType(String clarifyContentType) {
        this.clarifyContentType = clarifyContentType;
    }

    public String getOutputList() {
        return outputList;
    }

    public void setOutputList(String outputList) {
        this.outputList = outputList;
    }
}
