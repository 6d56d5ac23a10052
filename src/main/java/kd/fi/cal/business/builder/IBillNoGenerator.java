package kd.fi.cal.business.builder;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据编号生成器
 *
 */
public interface IBillNoGenerator {
    /**
     * 获取单据编号
     *
     * @return 当前对应的单据编号
     */
    @SdkDeprecated
    String getNumber();
}
