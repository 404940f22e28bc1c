package kd.di.aiqia.common.exception;

/** Error codes answered to the H5 page. */
public enum AIAPErrorCode {
    ERROR_EXCEPTION("500", "system error"),
    ERROR_CREATE_CUST_FAILD("1001", "create customer failed");

    private final String code;
    private final String message;

    AIAPErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
