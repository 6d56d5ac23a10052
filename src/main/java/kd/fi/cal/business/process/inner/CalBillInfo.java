/*
 * Wraps a bill's main entity metadata, looked up from the metadata cache by the given number,
 * together with its entry key, which the private helper always sets to the fixed value "entry".
 */
package kd.fi.cal.business.process.inner;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.sdk.annotation.SdkDeprecated;

public class CalBillInfo {

	private MainEntityType type;
	private String entrykey;
	/**
	 * 业务单据信息
	 * @param number 单据标识
	 */
	@SdkDeprecated
	public CalBillInfo(String number) {
		this.type = EntityMetadataCache.getDataEntityType(number);
		this.entrykey = getEntryKey();
	}

	@SdkDeprecated
	public MainEntityType getType() {
		return type;
	}

	@SdkDeprecated
	public String getEntrykey() {
		return entrykey;
	}
	
	private String getEntryKey(){
		return "entry";
	}
	
}
