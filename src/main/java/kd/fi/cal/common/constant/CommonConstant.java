/*
 * Holds one boxed Long id constant; compare it with equals, because == compares references.
 */
package kd.fi.cal.common.constant;

public class CommonConstant {

    /** 核销类别：实际费用分摊（id） */
    public static final Long HXLB_ACTUALFEE_SHARE = 1000000000000000201L;
}
