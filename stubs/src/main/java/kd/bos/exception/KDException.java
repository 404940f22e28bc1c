// Stand-in for the host platform (kd.bos API): the platform's exception; a Throwable among the
// arguments becomes the cause.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null);
    }
}
