// Stand-in for the host platform's client side: records what the platform would show or send to a page
// (notifications, shown forms, iframe messages, page pushes), for the host runner to print.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Recorder {

    private static final List<String> LINES = new ArrayList<>();

    private Recorder() {
    }

    public static synchronized void add(String line) {
        LINES.add(line);
    }

    public static synchronized List<String> take() {
        List<String> lines = new ArrayList<>(LINES);
        LINES.clear();
        return lines;
    }
}
