package kd.fi.cal.business.autosort.tarjan;

/**
 * int 对消费者接口
 */
@FunctionalInterface
public interface IntPairConsumer {

    /**
     * 接受两个 int 值
     *
     * @param first  第一个值
     * @param second 第二个值
     */
    void accept(int first, int second);
}
