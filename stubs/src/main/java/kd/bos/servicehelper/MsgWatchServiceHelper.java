// Stand-in for the host platform (kd.bos API): pushes a message over the page's message-watch socket;
// recorded for the host runner.
package kd.bos.servicehelper;

import standin.Recorder;

public class MsgWatchServiceHelper {

    public static void sendMessage(String pageId, String message) {
        Recorder.add("push to page " + pageId + ": " + message);
    }
}
