/* Stand-in for the platform's message publisher. */
package kd.bos.mq;

public interface MessagePublisher extends AutoCloseable {

    void publishInDbTranscation(String appId, Object message);

    @Override
    void close();
}
