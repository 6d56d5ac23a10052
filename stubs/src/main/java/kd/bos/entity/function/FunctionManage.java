/* Stand-in for the platform's expression function registry; filter scripts call no functions. */
package kd.bos.entity.function;

public final class FunctionManage {

    private static final FunctionManage INSTANCE = new FunctionManage();

    private FunctionManage() {
    }

    public static FunctionManage get() {
        return INSTANCE;
    }
}
