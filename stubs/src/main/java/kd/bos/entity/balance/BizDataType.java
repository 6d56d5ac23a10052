/* Stand-in for the platform's balance-model field kinds. */
package kd.bos.entity.balance;

public enum BizDataType {
    MAIN, DIM
}
