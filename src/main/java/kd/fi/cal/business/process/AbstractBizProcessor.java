/*
 * Collects per-bill processing errors into one list and reports each failure to the
 * cal_businesslog metrics. The batch doProcessor runs the single-bill doProcessor for each
 * non-null bill, turns exceptions into ErrorMsg entries and stamps startTime so the metrics carry
 * an elapsed time. Subclasses either override the single-bill method and throw, or override the
 * batch method and call the addErrorMsg overloads directly. The CalProcessContext must be set
 * before addLock is used, and txCommitReleaseLock registers a listener that closes a
 * SyncLockHelper when the current transaction ends.
 */
package kd.fi.cal.business.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.fi.cal.business.service.CalProcessContext;
import kd.fi.cal.business.service.SyncLockHelper;
import kd.fi.cal.common.helper.CalBizMetricsHelper;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

public abstract class AbstractBizProcessor implements IBizProcessor {

	/**
	 * Only ever appended to in the code here; getErrors hands out this same list, so callers see
	 * later additions.
	 */
	private List<ErrorMsg> errors = new ArrayList(16);

	/**
	 * addLock dereferences this, so setCalProcessContext has to run first.
	 */
	protected CalProcessContext calProcessContext;

	/**
	 * Zero until the first doProcessor call; while it is zero, recordSystemFailMetrics leaves out
	 * the cost label.
	 */
	private long startTime;
	
	/**
	 * Always reports metrics with type "4", whatever caused the error; obj must carry an "id"
	 * property.
	 */
	public void addErrorMsg(DynamicObject obj, String msg) {
		ErrorMsg error = new ErrorMsg();
		error.setErrorMsg(msg);
		error.setObject(obj);
		error.setId(obj.getLong("id"));
		this.errors.add(error);
		recordSystemFailMetrics("4");
	}

	public void addErrorMsg(DynamicObject obj, String errType, String msg) {
		ErrorMsg error = new ErrorMsg(obj.getLong("id"), obj, errType, msg);
		this.errors.add(error);
		if("3".equals(errType)||"4".equals(errType)) {
			recordSystemFailMetrics(errType);
		}
	}

	public void addErrorMsg(long billId, SynBillErrInfo info) {
		ErrorMsg error = new ErrorMsg(billId, info.getErrorType(), info.getErrorMsg());
		error.setLinkInfo(info.getLinkInfo());
		this.errors.add(error);
		String errType = info.getErrorType();
		if ("3".equals(errType) || "4".equals(errType)) {
			recordSystemFailMetrics(errType);
		}
	}

	public void addErrorMsg(long billId, String errType, String msg) {
		ErrorMsg error = new ErrorMsg();
		error.setErrorMsg(msg);
		error.setErrorType(errType);
		error.setId(billId);
		this.errors.add(error);
		if ("3".equals(errType) || "4".equals(errType)) {
			recordSystemFailMetrics(errType);
		}
	}

	/**
	 * Builds an entry with no id or object and always reports metrics with type "3".
	 */
	public void addErrorMsg(String msg) {
		ErrorMsg error = new ErrorMsg();
		error.setErrorMsg(msg);
		this.errors.add(error);
		recordSystemFailMetrics("3");
	}

	public List<ErrorMsg> getErrors() {
		return this.errors;
	}

	public void addErrors(List<ErrorMsg> list) {
		this.errors.addAll(list);
	}

	public void addLock(String key, DLock lock) {
		this.calProcessContext.getLockMap().put(key, lock);
	}

	@Override
	@SdkDeprecated
	public void doProcessor(Map collArguments, DynamicObject[] bizBills) throws Exception {
		for (DynamicObject bill : bizBills) {
			startTime = System.currentTimeMillis();
			try {
				if (bill != null) {
					doProcessor(collArguments, bill);
				}
			} catch (KDBizException e) {
				// Defaults to "3" and switches to the error code only when that code equals one of
				// the combo values of the success field of cal_businesslog.
				String errType = "3";
				ComboProp successCbo = (ComboProp) EntityMetadataCache.getDataEntityType("cal_businesslog")
						.getProperty("success");
				for (ValueMapItem item : successCbo.getComboItems()) {
					if (item.getValue().equals(e.getErrorCode().getCode())) {
						errType = (String) item.getValue();
						break;
					}
				}
				addErrorMsg(bill, errType, getErrorMsg(e));
			} catch (Exception e) {
				// Any other exception becomes type "4" against the same bill.
				addErrorMsg(bill, "4", getErrorMsg(e));

			}
		}
	}

	/**
	 * Only stamps startTime; overriding subclasses call super first so the timing covers their own
	 * work.
	 */
	@SdkDeprecated
	public void doProcessor(Map args, DynamicObject bill) {
		startTime = System.currentTimeMillis();
	}

	public String getErrorMsg(Exception e) {
		// Unwraps just one level: a KDBizException cause replaces e, and any other cause is
		// ignored.
		Throwable cause = e.getCause();
		if (cause instanceof KDBizException) {
			e = (KDBizException) cause;
		}
		return CommonUtils.getLogMessage(e, 0);
	}

	public void setCalProcessContext(CalProcessContext calProcessContext) {
		this.calProcessContext = calProcessContext;
	}

	/**
	 * 在事务被回滚的情况下,依然可以执行业务代码
	 */
	public void txCommitReleaseLock(SyncLockHelper syncLockHelper) {
		// onEnded runs whether the transaction commits or rolls back, so the locks are released in
		// both cases.
		CommitListener commitListener = new CommitListener() {
			public void onEnded(boolean result) {
				// Suspends the current transaction so that closing the lock helper runs outside
				// it.
				TXHandle txHandle = TX.notSupported();
				Throwable e = null;
				try {
					syncLockHelper.close();
				} catch (Throwable e1) {
					e = e1;
					throw e1;
				} finally {
					if (txHandle != null) {
						if (e != null) {
							try {
								txHandle.close();
							} catch (Throwable e2) {
								// A failure in txHandle.close is attached to the lock-release
								// failure, so the original exception is the one that propagates.
								e.addSuppressed(e2);
							}
						} else {
							txHandle.close();
						}
					}
				}
			}
		};
		TX.addCommitListener(commitListener);
	}
	
	private void recordSystemFailMetrics(String errortype) {
		Map<String, String> labels = new HashMap<>(16);
		labels.put("success", errortype);
		labels.put("dataCount", String.valueOf(1));
		if (startTime != 0) {
			// Despite the variable name, this is milliseconds since startTime, for example 1500
			// when 1.5 seconds have passed.
			long costSeconds = System.currentTimeMillis() - startTime;
			labels.put("cost", String.valueOf(costSeconds));
		}
		CalBizMetricsHelper.record("cal_businesslog", labels, 1.0);
	}

}
