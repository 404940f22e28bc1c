// Stand-in for the host platform's AI cloud: the large language model. It is not a model: it answers
// from the text it is given, quoting the prompt's last line.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GaiLlmService {

    private GaiLlmService() {
    }

    public static Map<String, Object> chat(String prompt) {
        String[] lines = prompt.strip().split("\\R");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", true);
        result.put("data", "Received: " + lines[lines.length - 1].strip());
        return result;
    }
}
