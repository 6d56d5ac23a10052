/* Stand-in for the cost-accounting extension's thread-pool task types. */
package kd.bos.ext.macc.thread;

public enum MaccTaskType {
    CAL_DATACHECKTASK_EXECUTOR, CAL_BAL_RECAL_HANDLE
}
