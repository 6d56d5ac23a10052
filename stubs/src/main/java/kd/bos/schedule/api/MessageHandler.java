/* Stand-in for the platform's task message handler (progress/feedback channel of a task). */
package kd.bos.schedule.api;

public interface MessageHandler {
}
