/*
 * Stand-in for the supply-chain base module's partition-task builder. execute() runs the task in
 * process on the calling thread: the scheme's main class (IPartitionTaskExecutor) splits the
 * request into sub-task parameter maps, then the scheme's sub class (ISubTaskExecutor) runs each
 * map in the order given. Runs with the same mutex key exclude each other: a second one while
 * the first runs fails.
 */
package kd.mpscmm.msbd.partitiontask;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.partitiontask.api.IPartitionTaskExecutor;
import kd.mpscmm.msbd.partitiontask.api.ISubTaskExecutor;
import kd.mpscmm.msbd.partitiontask.task.PartitionTaskHelper;

public class PartitionTaskBuilder {

    private String schemeNumber;
    private Map<String, Object> param;
    private String mutexKey;
    private String appId;

    public PartitionTaskBuilder setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
        return this;
    }

    public PartitionTaskBuilder setParam(Map<String, Object> param) {
        this.param = param;
        return this;
    }

    public PartitionTaskBuilder setMutexKey(String mutexKey) {
        this.mutexKey = mutexKey;
        return this;
    }

    public PartitionTaskBuilder setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public PartitionTask build() {
        return new PartitionTask();
    }

    public class PartitionTask {

        public void execute() {
            DynamicObject scheme = QueryServiceHelper.queryOne("msbd_tasklogscheme", "id,mainclass,subclass",
                    new QFilter[]{new QFilter("number", "=", schemeNumber)});
            if (scheme == null) {
                throw new KDBizException("partition task scheme not found: " + schemeNumber);
            }
            try (DLock lock = DLock.create("partitiontask_" + appId + "_" + mutexKey)) {
                if (!lock.tryLock()) {
                    throw new KDBizException("partition task " + schemeNumber + " is already running for " + mutexKey);
                }
                IPartitionTaskExecutor main = (IPartitionTaskExecutor) Class.forName(scheme.getString("mainclass"))
                        .getDeclaredConstructor().newInstance();
                ISubTaskExecutor sub = (ISubTaskExecutor) Class.forName(scheme.getString("subclass"))
                        .getDeclaredConstructor().newInstance();
                List<Map<String, Object>> parts = main.analyseAndPartitionParams(
                        PartitionTaskHelper.buildSchemeParams(scheme.getLong("id")), param);
                for (Map<String, Object> part : parts) {
                    sub.execute(part);
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("partition task " + schemeNumber + ": " + e.getMessage(), e);
            }
        }
    }
}
