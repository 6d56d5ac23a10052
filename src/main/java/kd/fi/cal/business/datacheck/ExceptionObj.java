/*
 * Describes one record a check plugin flagged: its id and entity type, an optional description, a
 * free-form extra string and a key-value map of search parameters. It also carries a flag that the
 * executor reads when deciding whether an ERROR-level item drops to WARNING.
 */
package kd.fi.cal.business.datacheck;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 异常对象
 */
public class ExceptionObj {
    
    /**
     * Id of the flagged record, paired with entityType to identify it.
     */
    private Long id;
    // 异常实体类型
    private String entityType;
    
    private String description;
    /**
     * 扩展属性用以传递检查插件自定义参数
     */
    private String extralInfo;

    /**
     * 扩展属性用以传递搜索条件自定义参数
     */
    private Map<String, Object> keyCustomInfoMap = new HashMap<String, Object>(16);
    /**
     * 标记后，检查结果全部为此类数据时错误级别降为警告
     */
    private boolean scmBizFinSkip;

    /**
     * Leaves description null.
     */
    @SdkDeprecated
    public ExceptionObj(Long id, String entityType) {
        this.id = id;
        this.entityType = entityType;
    }
    
    public ExceptionObj(Long id, String entityType, String description) {
        this.id = id;
        this.entityType = entityType;
        this.description = description;
    }

    
    public Long getId() {
        return id;
    }
    
    public void setId(Long id) {
        this.id = id;
    }
    
    public String getEntityType() {
        return entityType;
    }
    
    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }
    
    @SdkDeprecated
    public String getDescription() {
        return description;
    }

    @SdkDeprecated
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 扩展属性用以传递检查插件自定义参数
     */
    public String getExtralInfo() {
        return extralInfo;
    }

    /**
     * 扩展属性用以传递检查插件自定义参数
     */
    public void setExtralInfo(String extralInfo) {
        this.extralInfo = extralInfo;
    }

    /**
     * 扩展属性用以传递搜索条件自定义参数，K-V值组装
     */
    public Map<String, Object> getKeyCustomInfoMap() {
        // Returns the live map, so callers add entries to it directly. It is never null, since it
        // is created with the object and has no setter.
        return keyCustomInfoMap;
    }

    /**
     * Sets the flag one way only; setScmBizFinSkip can clear it again.
     */
    public void markScmBizFinSkip() {
        this.scmBizFinSkip = true;
    }

    /**
     * The executor downgrades an ERROR item only when every returned object answers true here.
     */
    public boolean isScmBizFinSkip() {
        return scmBizFinSkip;
    }

    public void setScmBizFinSkip(boolean scmBizFinSkip) {
        this.scmBizFinSkip = scmBizFinSkip;
    }
}
