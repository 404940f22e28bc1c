// Stand-in for the host platform (kd.bos API): a custom event from a control, such as a message that the
// H5 page in an iframe sends: key is the control, eventName the method, eventArgs its JSON parameters.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {

    private final String key;
    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source);
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getKey() {
        return key;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
