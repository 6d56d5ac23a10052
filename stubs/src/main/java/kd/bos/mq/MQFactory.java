/*
 * Stand-in for the platform's message-queue factory. A published message is handed at once, in
 * process, to the consumer that kdservices.properties names for the queue ("mq.<queue>" = class):
 * its public method onMessage is called with the message first; further String parameters get a
 * message id, boolean ones false, others null. A queue with no consumer keeps nothing.
 */
package kd.bos.mq;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import kd.bos.servicehelper.ServiceSettings;

public final class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            public void publishInDbTranscation(String appId, Object message) {
                deliver(queue, message);
            }

            public void close() {
            }
        };
    }

    private static void deliver(String queue, Object message) {
        Object consumer = ServiceSettings.newInstance("mq." + queue);
        if (consumer == null) {
            return;
        }
        for (Method m : consumer.getClass().getMethods()) {
            if (!m.getName().equals("onMessage") || m.getParameterCount() == 0) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] args = new Object[types.length];
            args[0] = message;
            for (int i = 1; i < types.length; i++) {
                args[i] = types[i] == String.class ? UUID.randomUUID().toString()
                        : types[i] == boolean.class ? Boolean.FALSE : null;
            }
            try {
                m.invoke(consumer, args);
            } catch (InvocationTargetException e) {
                Throwable c = e.getCause();
                throw c instanceof RuntimeException ? (RuntimeException) c : new IllegalStateException(c);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
    }
}
