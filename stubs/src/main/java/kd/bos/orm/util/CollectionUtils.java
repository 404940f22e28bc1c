// Stand-in for the host platform (kd.bos API): collection helpers of the ORM.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return kd.bos.util.CollectionUtils.isEmpty(collection);
    }
}
