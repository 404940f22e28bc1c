// Stand-in for the host platform (kd.bos API): the log of an import run, row by row.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> logs = new ArrayList<>();
    private int failed;

    public ImportLogger log(Integer row, String message) {
        logs.add("row " + row + ": " + message);
        return this;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public List<String> getLogs() {
        return logs;
    }
}
