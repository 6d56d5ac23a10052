/* Stand-in for the platform's operation message interface. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}
