// Stand-in for the host platform (kd.bos API): global id generation.
package kd.bos.servicehelper;

import kd.bos.orm.Store;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Store.newId();
    }
}
