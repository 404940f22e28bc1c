// Stand-in for the host platform (kd.bos API): an action the platform's GPT process calls with a map.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {

    Map<String, String> invokeAction(String action, Map<String, String> params);
}
