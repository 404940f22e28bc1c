package kd.di.aiqia.common.exception;

/** Error codes answered to the H5 page. */
public enum AIAPErrorCode {
    ERROR_EXCEPTION("500"),
    ERROR_CREATE_CUST_FAILD("1001");

    private final String code;

    AIAPErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
