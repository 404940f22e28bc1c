/*
 * An immutable pair of a success flag and a readable message; testConn, for example, returns false
 * with the failure reason or true with the server version.
 */
package kd.di.aiqia.common.entity.rag;

/** The outcome of a knowledge-base operation. */
public class RagResult {
    private final Boolean status;
    private final String message;

    public RagResult(Boolean status, String message) {
        this.status = status;
        this.message = message;
    }

    public Boolean getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
