// Stand-in for the host platform (kd.bos API): an iframe control holding an H5 page; its source and the
// messages posted to the page are recorded for the host runner.
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;

import standin.Recorder;

public class IFrame extends Control {

    public IFrame(String key) {
        super(key);
    }

    public void setSrc(String url) {
        Recorder.add("iframe " + getKey() + " src: " + url);
    }

    public void postMessage(Object message) {
        Recorder.add("iframe " + getKey() + " message: " + JSON.toJSONString(message));
    }
}
