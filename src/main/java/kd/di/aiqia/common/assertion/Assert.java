package kd.di.aiqia.common.assertion;

import kd.bos.exception.KDBizException;

/** Argument checks that fail with a business exception. */
public class Assert {

    public static void notNull(Object obj, String message) {
        if (obj == null) {
            throw new KDBizException(message);
        }
    }
}
