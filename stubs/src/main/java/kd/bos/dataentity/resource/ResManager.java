// Stand-in for the host platform (kd.bos API): multilingual resources; gives the text it is handed.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
