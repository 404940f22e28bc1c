// Stand-in for the host platform (kd.bos API): calls a platform micro-service by name; the AI cloud's
// services are the stand-ins standin.Gai*Service.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            // cloudId and appId are ignored in this stub; the platform routes the call by them.
            for (Method method : Class.forName("standin." + serviceName).getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(null, params);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().getMessage());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("no service " + serviceName + ": " + e.getMessage());
        }
        throw new KDBizException("no service method " + serviceName + "." + methodName);
    }
}
