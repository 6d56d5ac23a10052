/*
 * Serializable holder for one extension property of an entity: its property name, the database
 * column it maps to and the entry it belongs to, each set and read through plain accessors.
 */
package kd.fi.cal.business.groupacct;

import java.io.Serializable;

/**
 * 实体的扩展属性信息(动态属性/表自定义字段)
 */
public class EntityExInfo implements Serializable {

	private static final long serialVersionUID = -3740576401687609029L;

	/**
	 * 属性标识
	 */
	private String propertyName;
	/**
	 * 数据库字段名
	 */
	private String dbField;
	/**
	 * 属性分录名
	 */
	private String entryName;
	

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getDbField() {
		return dbField;
	}

	public void setDbField(String dbField) {
		this.dbField = dbField;
	}

	public String getEntryName() {
		return entryName;
	}

	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

	
}
