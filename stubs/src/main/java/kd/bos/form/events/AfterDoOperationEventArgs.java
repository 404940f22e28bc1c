// Stand-in for the host platform (kd.bos API): an operation has run.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {

    public AfterDoOperationEventArgs(Object source, String operateKey) {
        super(source);
    }
}
