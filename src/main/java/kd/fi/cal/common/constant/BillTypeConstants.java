package kd.fi.cal.common.constant;

/**
 * 核算单据类型（bos_billtype 的 id）
 */
public class BillTypeConstants {

    /** 期初核算单 */
    public static final Long INITCAL_BILL = 1000000000000000101L;
}
