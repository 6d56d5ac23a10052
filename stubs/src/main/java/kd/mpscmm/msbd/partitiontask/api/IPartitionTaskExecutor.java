/* Stand-in for the supply-chain base module's partition-task main executor: splits a request. */
package kd.mpscmm.msbd.partitiontask.api;

import java.util.List;
import java.util.Map;

public interface IPartitionTaskExecutor {

    List<Map<String, Object>> analyseAndPartitionParams(Map<String, Object> schemeParams, Map<String, Object> requestParams)
            throws Exception;
}
