/*
 * An immutable answer built only through the two factories: success carries data with code "0",
 * and fail carries a code and message with no data.
 */
package kd.di.aiqia.common.iframe.entity;

/** The answer posted back to the H5 page. */
public class MessageResult<T> {
    private final boolean success;
    private final String code;
    private final String message;
    private final T data;

    /**
     * Private, so every instance comes from success or fail.
     */
    private MessageResult(boolean success, String code, String message, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> MessageResult<T> success(T data) {
        // Code "0" marks success, and the message stays null.
        return new MessageResult<>(true, "0", null, data);
    }

    public static <T> MessageResult<T> fail(String code, String message) {
        return new MessageResult<>(false, code, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
