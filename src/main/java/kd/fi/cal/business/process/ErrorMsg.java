/*
 * Value holder for one processing error: the bill id, the optional bill object, the error type
 * code, the message text and optional log link info; the AbstractBizProcessor overloads fill
 * different subsets of these fields.
 */
package kd.fi.cal.business.process;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.common.model.LogLinkInfo;

public class ErrorMsg {
	/**
	 * Boxed, so it stays null for entries built without an id, as addErrorMsg(String) does.
	 */
	private Long id;
	private DynamicObject object;
	/**
	 * Left null by addErrorMsg(DynamicObject, String), which sets only the message, object and id.
	 */
	private String errorType;
	private String errorMsg;
	private LogLinkInfo linkInfo;

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public DynamicObject getObject() {
		return this.object;
	}

	public void setObject(DynamicObject object) {
		this.object = object;
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public ErrorMsg() {
	}

	public ErrorMsg(Long id, String errorType, String errorMsg) {
		this.id = id;
		this.errorMsg = errorMsg;
		this.errorType = errorType;
	}

	public ErrorMsg(Long id, DynamicObject object, String errorType, String errorMsg) {
		this.id = id;
		this.object = object;
		this.errorMsg = errorMsg;
		this.errorType = errorType;
	}
	/**
	 * Constructors take errorType before errorMsg, while the setters can be called in any order.
	 */
	public ErrorMsg(Long id, String errorType, String errorMsg, LogLinkInfo linkInfo) {
		this.id = id;
		this.errorType = errorType;
		this.errorMsg = errorMsg;
		this.linkInfo = linkInfo;
	}

	public ErrorMsg(Long id, DynamicObject object, String errorType, String errorMsg, LogLinkInfo linkInfo) {
		this.id = id;
		this.object = object;
		this.errorType = errorType;
		this.errorMsg = errorMsg;
		this.linkInfo = linkInfo;
	}

	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	public LogLinkInfo getLinkInfo() {
		return linkInfo;
	}

	public void setLinkInfo(LogLinkInfo linkInfo) {
		this.linkInfo = linkInfo;
	}
}
