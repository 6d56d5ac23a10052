/* Stand-in for the supply-chain base module's partition-task sub executor: runs one part. */
package kd.mpscmm.msbd.partitiontask.api;

import java.util.Map;

public interface ISubTaskExecutor {

    void execute(Map<String, Object> paramMap) throws Exception;
}
