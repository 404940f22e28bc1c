/*
 * Routes custom events from an H5 page in an iframe to annotated handler methods of the subclass.
 * customEvent finds the public method whose @PostMessage keys match the event's control key and
 * event name. It converts the JSON event arguments into that method's parameters by their
 * @PostMessageParam names, invokes it, and posts the return value back to the same iframe. A
 * handler failure becomes a failed MessageResult instead of propagating.
 */
package kd.di.aiqia.common.iframe.plugin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.IFrame;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.di.aiqia.common.entity.json.JsonObject;
import kd.di.aiqia.common.exception.AIAPErrorCode;
import kd.di.aiqia.common.iframe.annotation.PostMessage;
import kd.di.aiqia.common.iframe.annotation.PostMessageParam;
import kd.di.aiqia.common.iframe.entity.MessageResult;
import kd.di.aiqia.common.utils.ConvertUtil;

/** A form plug-in that serves the messages of an H5 page in an iframe control. */
public abstract class AbstractFormIframeH5Plugin extends AbstractFormPlugin {
    private static final Log LOG = LogFactory.getLog(AbstractFormIframeH5Plugin.class);

    protected void registerIFrame(String controlKey, String url) {
        IFrame iframe = getView().getControl(controlKey);
        iframe.setSrc(url);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String controlKey = e.getKey();
        String methodKey = e.getEventName();
        Method method = null;
        // getMethods lists only public methods, inherited ones included, in no fixed order. A
        // handler must therefore be public, and when two methods share a key pair, which one runs
        // is unspecified.
        for (Method m : getClass().getMethods()) {
            PostMessage pm = m.getAnnotation(PostMessage.class);
            if (pm != null && pm.controlKey().equals(controlKey) && pm.methodKey().equals(methodKey)) {
                method = m;
                break;
            }
        }
        // When no handler is found, nothing is posted back.
        if (method == null) {
            LOG.info("no @PostMessage method for {}.{}", controlKey, methodKey);
            return;
        }
        Object result;
        try {
            Map<String, Object> params = JSON.parseObject(e.getEventArgs());
            Parameter[] ps = method.getParameters();
            Object[] args = new Object[ps.length];
            for (int i = 0; i < ps.length; i++) {
                PostMessageParam p = ps[i].getAnnotation(PostMessageParam.class);
                // An unannotated parameter, or arguments that parse to null, give null before
                // conversion.
                args[i] = convert(p == null || params == null ? null : params.get(p.value()), ps[i].getType());
            }
            result = method.invoke(this, args);
        } catch (Exception ex) {
            // Reflection wraps handler exceptions in InvocationTargetException; unwrapping makes
            // the posted message the handler's own.
            Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
            LOG.error("{}.{} failed: {}", controlKey, methodKey, cause);
            result = MessageResult.fail(AIAPErrorCode.ERROR_EXCEPTION.getCode(), cause.getMessage());
        }
        // The page receives methodKey and result, so it can match the answer to its call; a void
        // handler posts a null result.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("methodKey", methodKey);
        map.put("result", result);
        IFrame iframe = getView().getControl(controlKey);
        iframe.postMessage(map);
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object v, Class<?> type) {
        if (type == String.class) {
            return v == null ? null : v.toString();
        }
        if (type == int.class || type == Integer.class) {
            // Boxed types keep null, while primitive int and long always go through
            // ConvertUtil.toLong.
            return v == null && type == Integer.class ? null : ConvertUtil.toLong(v).intValue();
        }
        if (type == long.class || type == Long.class) {
            return v == null && type == Long.class ? null : ConvertUtil.toLong(v);
        }
        if (type == JsonObject.class) {
            // Any non-object value, including a JSON array or null, gives null.
            if (!(v instanceof Map)) {
                return null;
            }
            JsonObject json = new JsonObject();
            json.putAll((Map<String, Object>) v);
            return json;
        }
        if (type == InputStream.class && v != null) {
            String s = v.toString();
            // A data URL is cut after its first comma, so "data:image/png;base64,AAAA" keeps
            // "AAAA"; the MIME decoder then skips line breaks.
            if (s.startsWith("data:")) {
                s = s.substring(s.indexOf(',') + 1);
            }
            return new ByteArrayInputStream(Base64.getMimeDecoder().decode(s));
        }
        // Any other type gets the parsed value unchanged.
        return v;
    }
}
