/*
 * Holds one business entity number, im_purinbill, which getValue returns.
 */
package kd.fi.cal.common.enums;

/**
 * 业务实体
 */
public enum BosEntityObjEnum {
    IM_PURINBILL("im_purinbill");

    private final String value;

    BosEntityObjEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
