/*
 * Stand-in for the platform's micro-service dispatcher: calls, in process, the class that
 * kdservices.properties names for "app.cloud.Service", choosing the public method by name and
 * argument count.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String app, String cloud, String service, String method, Object... args) {
        String key = app + "." + cloud + "." + service;
        Object target = ServiceSettings.newInstance(key);
        if (target == null) {
            throw new KDBizException("no service registered for " + key);
        }
        int argc = args == null ? 0 : args.length;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == argc) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException("service " + key + " has no method " + method + " with " + argc + " arguments");
    }
}
