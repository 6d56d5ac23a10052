/*
 * Moves a cost account's current period forward (settle) or back (unsettle), running optional
 * close-account and data checks first and recording progress in settle-log rows, a task record,
 * metrics and batched app logs. For each settle parameter, doSettleAccount builds the full
 * parameter, creates a task and works out which owners still need closing. It then marks log rows
 * as running, runs the checks, and in a new transaction closes, blocks business-bill sync and
 * advances the period; sync is released and the task finished in a finally block.
 * doUnSettleAccount follows the same shape with only a period comparison as its check. The
 * instance fields errorMsg, settleAccountErrorMsgs and errorLogIds are shared between entry points
 * and helpers, so an instance holds the results of its latest run.
 */
package kd.fi.cal.business.account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.parquet.BalDataCloseAccountHandler;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.business.calculate.billgroup.CostAccountGroupRecordHelper;
import kd.fi.cal.business.calculate.out.FIFOPeriodDataCalculate;
import kd.fi.cal.business.datacheck.AlarmLevel;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.DataCheckTask;
import kd.fi.cal.business.datacheck.DataCheckTaskEntry;
import kd.fi.cal.business.datacheck.DataCheckTaskExecutor;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalBizMetricsHelper;
import kd.fi.cal.common.helper.CalCustomEventCallHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;
import kd.fi.cal.common.log.CalLogInfo;
import kd.fi.cal.common.log.CalLogUtils;
import kd.fi.cal.common.model.CalculateUIParamsHelper;
import kd.fi.cal.common.model.CloseAccountParam;
import kd.fi.cal.common.model.SettleAccountParam;
import kd.fi.cal.common.model.SimpleSettleAccountParam;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

/*
 * 结账具体业务实现类
 */

public class SettleAccountFacade {
	/**
	 * Collects unsettle validation messages through addErrorMsg; checkUnSettleAccount clears it
	 * first so messages from one account do not carry over to the next.
	 */
	private StringBuilder errorMsg = new StringBuilder();
	/**
	 * Separator appended after each collected message and between stack frames when an exception
	 * carries no message.
	 */
	private String line_break = "\r\n";
	//是否为后台调用
	private boolean backgroundInvoke = false;
	//为true时结账前执行对账检查
	private boolean autoCloseValidateParam = false;
	/**
	 * Failure messages from the latest doSettleAccount run; a new list is assigned at the start of
	 * every call, so callers read it after the call returns.
	 */
	public List<String> settleAccountErrorMsgs;
	/**
	 * Primary keys of settle-log rows saved with a failure, gathered from addLog, so a caller can
	 * locate the failing rows.
	 */
	public Set<Object> errorLogIds;

	/**
	 * 成本计算-结账
	 */
	@SdkDeprecated
	public void doSettleAccount(SimpleSettleAccountParam[] params) {
		// Taken once before the loop, so the metrics recorded for each account measure time since
		// the whole batch started, not per-account time.
		long startTime = System.currentTimeMillis();
		settleAccountErrorMsgs = new ArrayList<>();
		errorLogIds = new HashSet<>();
		// Filled once per processed account and written in a single batch after the loop.
		List<CalLogInfo> logInfos = new ArrayList<>(255);
		for (SimpleSettleAccountParam simpleParam : params) {
			SettleAccountParam param = convertParam(simpleParam);
			// Single-element set holding the account's calc org, used both to block and to release
			// business-bill sync.
			Set<Long> calcOrgIds = new HashSet<>(1);
			calcOrgIds.add(param.getCostAccount().getLong("calorg.id"));
			// The task is created before any check so its id can tag the running logs and the
			// data-check plan; the finally block below marks it finished.
			DynamicObject taskInfo = createTask(param.getCostAccount().getString("number"));
			Long calTaskId = taskInfo.getLong("id");
			String errorMsg = null;
			boolean isError = false;
			try {
				List<CloseAccountParam> closeAccountParamList = getCloseAccountParam(param);
				// A non-empty list means at least one owner's close date is earlier than the
				// current period end, so closing must run inside the settle transaction.
				boolean isNeedCloseAccount = closeAccountParamList.size() > 0;
				// 是否需要先关账再结账
				if (isNeedCloseAccount) {
					// 记录关账运行中日志
					addSuccessLog(param, "C", calTaskId);
				}
				// 校验是否通过
				boolean isPassCheck = true;
				// 结账检查
				Map<String, Map<Long, String>> checkItems = param.getCheckItems();
				// With check items, doCheck writes the close and settle running and result logs
				// itself; without them, a pending close log is marked successful with no checks
				// and the settle log is set to running.
				if (checkItems != null && !checkItems.isEmpty()) {
					isPassCheck = doCheck(param, closeAccountParamList, isNeedCloseAccount, calTaskId);
				} else {
					if (isNeedCloseAccount) {
						addLog(param, null, "C");
					}
					addSuccessLog(param, "A", calTaskId);
				}
				// The reconciliation check runs only when the account is enabled and has an
				// audited, enabled calculation range; the first failing check is the one reported.
				String checkMsg = checkCalRange(param);
				if (checkMsg != null) {
					settleAccountErrorMsgs.add(checkMsg);
					List<Object> logIds = addLog(param, checkMsg, "A");
					if (logIds != null && !logIds.isEmpty()) {
						errorLogIds.addAll(logIds);
					}
					isPassCheck = false;
				} else {
					String checkAcctMsg = doCalGLCheckAccount(param);
					if (StringUtils.isNotEmpty(checkAcctMsg)) {
						settleAccountErrorMsgs.add(checkAcctMsg);
						List<Object> logIds = addLog(param, checkAcctMsg, "A");
						if (logIds != null && !logIds.isEmpty()) {
							errorLogIds.addAll(logIds);
						}
						isPassCheck = false;
					}
				}
				// continue inside try still runs the finally block, so sync is released and the
				// task finished, but this account gets no app log entry and no metrics; its
				// failure settle log was already written above.
				if (!isPassCheck) {
					continue;
				}
				// The next period can be null; the balance pre-check is then skipped and
				// setNextPeriod throws inside the transaction.
				DynamicObject next = param.getNextPeriod();
				// The period key is periodyear*100 + periodnumber, so period 3 adds 3 to year*100;
				// keys stay unique and ordered while period numbers are below 100.
				String balCheckMsg = next == null ? null : BalDataCloseAccountHandler.beforeCloseAccount(param.getCostAccount().getLong("id"),
						next.getLong("id"), next.getInt("periodyear") * 100 + next.getInt("periodnumber")).getErrorMessage();
				if (balCheckMsg != null) {
					// A non-null message from the balance handler aborts this account before the
					// transaction starts; the outer catch logs it as a failure.
					throw new KDBizException(balCheckMsg);
				}
				// 把实际的结账业务操作单独放在一个事务中
				try (TXHandle t = TX.requiresNew()) {
					try {
						// Closing comes first so that a failure while advancing the period also
						// rolls back the close; setSettle and the task id mark the close as part
						// of this settle.
						if (isNeedCloseAccount) {
							//关账
							CloseAccountFacade closeActFacade = new CloseAccountFacade();
							closeActFacade.setSettle(true);
							closeActFacade.setSettleTaskId(calTaskId);
							closeActFacade.doCloseAccount(closeAccountParamList.toArray(new CloseAccountParam[0]));
						}
						//结账前阻塞同步业务单
						modifyStopSyncBizBill(calcOrgIds, true);
						//结账
						settleAccount(param);
					} catch (Exception e) {
						// 加markRollback只回滚当前事务
						t.markRollback();
						// Rethrown after marking rollback so the outer catch records the failure;
						// closing the handle then rolls the transaction back.
						throw e;
					}
				}
				// Runs only after the settle transaction has committed; an exception here is
				// caught below and the account is logged as failed even though its period has
				// already moved.
				CalCustomEventCallHelper.calCheckoutEventCall(simpleParam);
			} catch (Exception e) {
				// 标记异常
				isError = true;
				// 读取一级异常信息
				if (e.getMessage() != null) {
					// Only the top-level message is kept; the cause chain is not read.
					errorMsg = e.getMessage();
				} else {
					// With no message, the stack trace is joined frame by frame with line breaks
					// so the log still holds something.
					StringBuilder sb = new StringBuilder();
					StackTraceElement[] errs = e.getStackTrace();
					for (StackTraceElement err : errs) {
						sb.append(err).append(line_break);
					}
					errorMsg = sb.toString();
				}
			} finally {
				//结账解除阻塞同步业务单
				modifyStopSyncBizBill(calcOrgIds, false);
				//更新任务
				updateTaskStatus(calTaskId);
			}
			// Every account that reaches this point gets exactly one settle-log outcome and one
			// app log entry.
			if (isError) {
				// 记录异常日志
				if (StringUtils.isEmpty(errorMsg)) {
					// Fallback used when both the message and the stack trace text are empty.
					errorMsg = ResManager.loadKDString("未记录到日志，请查看后台系统monitor日志。", "SettleAccountFacade_0",
							"fi-cal-business", new Object[0]);
				}
				settleAccountErrorMsgs.add(errorMsg);
				// addLog only updates an existing settle-log row; the saved row's key is collected
				// for the caller.
				List<Object> logIds = addLog(param, errorMsg, "A");
				if (logIds != null && !logIds.isEmpty()) {
					errorLogIds.addAll(logIds);
				}
			} else {
				// 记录成功日志
				addLog(param, null, "A");

				// nextPeriod is non-null here because setNextPeriod throws otherwise; the balance
				// handler receives the same year*100+number key as the pre-check.
				DynamicObject costAccount = param.getCostAccount();
				DynamicObject nextPeriod = param.getNextPeriod();
				int peirod = nextPeriod.getInt("periodyear") * 100 + nextPeriod.getInt("periodnumber");
				BalDataCloseAccountHandler.afterCloseAccount(costAccount.getLong("id"), nextPeriod.getLong("id"),
						peirod);
			}
			String msg = String.format(ResManager.loadKDString("成本账簿【%1$s】结账", "SettleAccountFacade_39",
					"fi-cal-business", new Object[0]), param.getCostAccount().getString("name"));
			// One app log per account, tagged with success or failure and the account's calc org.
			logInfos.add(CalLogUtils.buildCalAppLog(isError, "cal_settleaccount", msg,
					param.getCostAccount().getDynamicObject("calorg").getLong("id")));
			// 记录结账指标数据
			recordSettleAccountMetrics(param, simpleParam, startTime);
		}
		CalLogUtils.addBatchLog(logInfos);
	}

	/**
	 * Records elapsed milliseconds as the "cost" label and whole seconds as the metric value
	 * through integer division, so 2500 ms gives 2; dataCount is always 1 because each call covers
	 * one account.
	 */
	private void recordSettleAccountMetrics(SettleAccountParam param, SimpleSettleAccountParam simpleParam,
			long startTime) {

		DynamicObject costAccount = param.getCostAccount();
		long costSecondmills = System.currentTimeMillis() - startTime;
		long costSeconds = costSecondmills / 1000L;
		Map<String, String> metricsLabels = new HashMap<>(4);
		metricsLabels.put("calOrgId", String.valueOf(costAccount.getDynamicObject("calorg").getLong("id")));
		metricsLabels.put("costAccountId", String.valueOf(costAccount.getLong("id")));
		metricsLabels.put("periodId", String.valueOf(simpleParam.getCurrentPeriodId()));
		metricsLabels.put("querySchemeId", String.valueOf(param.getQuerySchemeId()));
		metricsLabels.put("dataCount", String.valueOf(1));
		metricsLabels.put("cost", String.valueOf(costSecondmills));
		CalBizMetricsHelper.record("cal_settleaccount", metricsLabels, costSeconds);
	}

	/**
	 * 成本计算-反结账
	 */
	@SdkDeprecated
	public void doUnSettleAccount(SimpleSettleAccountParam[] params) {
		// Unsettle does not create a task and does not reset settleAccountErrorMsgs or
		// errorLogIds; failures are recorded only in the settle log and app log.
		List<CalLogInfo> logInfos = new ArrayList<>(255);
		for (SimpleSettleAccountParam simpleParam : params) {
			SettleAccountParam param = convertParam(simpleParam);
			Set<Long> calcOrgIds = new HashSet<>(1);
			// Same single-org set as in settling, used to block and release business-bill sync
			// around the period rollback.
			calcOrgIds.add(param.getCostAccount().getLong("calorg.id"));
			// 记录反结账前的日志
			addSuccessLog(param, "B", 0L);

			// Starts empty and is filled only in the catch, so an empty value after an error
			// triggers the fallback message below.
			String errorMsg = "";
			// 标记是否发生异常
			boolean isError = false;
			// 把实际的反结账业务操作单独放在一个事务
			try (TXHandle t = TX.requiresNew()) {
				try {
					// 检查反结账业务合理性
					checkUnSettleAccount(param);
					//结账前阻塞同步业务单
					modifyStopSyncBizBill(calcOrgIds, true);
					// 反结账
					unSettleAccount(param);
				} catch (Exception e) {
					// 加markRollback只回滚当前事务
					t.markRollback();
					// The exception is not rethrown: the handle closes with rollback, the failure
					// is logged below and the loop goes on to the next account.
					isError = true;
					// 读取一级异常信息
					if (e.getMessage() != null) {
						errorMsg = e.getMessage();
					} else {
						StringBuilder sb = new StringBuilder();
						StackTraceElement[] errs = e.getStackTrace();
						for (StackTraceElement err : errs) {
							sb.append(err).append(line_break);
						}
						errorMsg = sb.toString();
					}
				} finally {
					//结账解除阻塞同步业务单
					modifyStopSyncBizBill(calcOrgIds, false);
				}
			}
			// Success and failure both update the "B" row written by addSuccessLog before the
			// transaction.
			if (isError) {
				// 记录异常日志
				if (StringUtils.isEmpty(errorMsg)) {
					errorMsg = ResManager.loadKDString("未记录到日志，请查看后台系统monitor日志。", "SettleAccountFacade_0",
							"fi-cal-business", new Object[0]);
				}
				addLog(param, errorMsg, "B");
			} else {
				// 记录成功日志
				addLog(param, null, "B");
			}
			String msg = String.format(ResManager.loadKDString("成本账簿【%1$s】反结账", "SettleAccountFacade_40",
					"fi-cal-business", new Object[0]), param.getCostAccount().getString("name"));
			logInfos.add(CalLogUtils.buildCalAppLog(isError, "cal_settleaccount", msg,
					param.getCostAccount().getDynamicObject("calorg").getLong("id")));
		}
		CalLogUtils.addBatchLog(logInfos);
	}

	// 反结账业务
	private void unSettleAccount(SettleAccountParam param) {
		// 2、修改系统控制参数表-结账期间字段
		setPreviousPeriod(param);
		// 4、刷新成本账簿启用记录
		String settleAccountModel = CalDbParamServiceHelper.getString(CalDbParamConstant.SETTLEACCOUNT_MODEL, null);
		// Settle model "A" refreshes the account's group record and, under the new group model,
		// queues an asynchronous sort, the same steps settleAccount takes.
		if ("A".equals(settleAccountModel)) {
			Set<Long> successAccountIds = new HashSet<>(1);
			successAccountIds.add(param.getCostAccount().getLong("id"));
			CostAccountGroupRecordHelper helper = new CostAccountGroupRecordHelper();
			helper.refreshGroupRecordByCostAccount(successAccountIds);

			// 传值给排序任务
			if (AcctGroupModelHelper.isNewGroupModel()) {
				AutoSortServic sortService = new AutoSortServic();
				Set<Long> acctIds = Collections.singleton(param.getCostAccount().getLong("id"));
				sortService.sortByAsyncByAccountId(acctIds);
			}
		}
		// 5、删除系统生成的放货凭证
		deleteDischargeVoucher(param);
		// 6、设置fifo余额表reportid为0
		setFifoBalRptIdToNull(param);
	}

	/**
	 * Fails when no previous period was resolved; otherwise points the account's control row at
	 * the previous period's primary key inside the caller's transaction.
	 */
	private void setPreviousPeriod(SettleAccountParam param) {
		DynamicObject costAccount = param.getCostAccount();
		DynamicObject previousPeriod = param.getPreviousPeriod();
		if (previousPeriod == null) {
			throw new KDBizException(
					ResManager.loadKDString("没有获取到上一期间或者成本账簿还未设置启用期间，不允许反结账。", "SettleAccountFacade_4",
							"fi-cal-business", new Object[0]));
		}
		String sql = "update t_cal_systemctrlentry set fcurrentperiodid = ? where fcostaccountid = ?";
		Object[] o = { previousPeriod.getPkValue(), costAccount.getLong("id") };
		DB.execute(CommonUtils.getCalDBRouteKey(), sql, o);
	}

	/**
	 * Collects messages rather than throwing at the first problem, then throws them as one
	 * business exception.
	 */
	private void checkUnSettleAccount(SettleAccountParam param) {
		// 清除上一个账簿的校验信息
		errorMsg.setLength(0);
		// 校验结账期间等
		checkPeriod(param);
		if (errorMsg.length() > 0) {
			throw new KDBizException(errorMsg.toString());
		}
	}

	/**
	 * Any compare2period result other than -1 adds an error, so unsettle is allowed only when the
	 * start period compares as earlier than the current period in the control row.
	 */
	private void checkPeriod(SettleAccountParam param) {
		DynamicObject costAccount = param.getCostAccount();
		DynamicObject sysCtrl = PeriodHelper.getSysCtrlEntity(Long.valueOf(costAccount.getLong("id")));
		int i = PeriodHelper.compare2period(sysCtrl.getDynamicObject("startperiod"),
				sysCtrl.getDynamicObject("currentperiod"));
		if (i != -1) {// 启用期间不早于当前期间时提示:
			addErrorMsg(
					ResManager.loadKDString("成本账簿当前期间等于启用期间，不需要反结账。", "SettleAccountFacade_5", "fi-cal-business",
							new Object[0]));
		}
	}

	// 结账业务
	private void settleAccount(SettleAccountParam param) {
		// 7、修改系统控制参数表-结账期间字段 错误需要回滚
		setNextPeriod(param);
		// 9、保存启用记录表
		String settleAccountModel = CalDbParamServiceHelper.getString(CalDbParamConstant.SETTLEACCOUNT_MODEL, null);
		if ("A".equals(settleAccountModel)) {
			Set<Long> successAccountIds = new HashSet<>(1);
			successAccountIds.add(param.getCostAccount().getLong("id"));
			CostAccountGroupRecordHelper helper = new CostAccountGroupRecordHelper();
			helper.refreshGroupRecordByCostAccount(successAccountIds);

			// 启用记录写完后，传值给排序任务
			if (AcctGroupModelHelper.isNewGroupModel()) {
				AutoSortServic sortService = new AutoSortServic();
				Set<Long> acctIds = Collections.singleton(param.getCostAccount().getLong("id"));
				sortService.sortByAsyncByAccountId(acctIds);
			}

		}

		// 12、生成放货凭证
		createDischargeVoucher(param);
		// 13、设置fifo余额表reportid为0
		setFifoBalRptIdToNull(param);
		// 14、生成下一期间期初
		setFifoBalToNextPeriod(param);
	}

	/**
	 * Builds the next period's opening FIFO balances; called last in settleAccount, after the
	 * control row already points at the next period.
	 */
	private void setFifoBalToNextPeriod(SettleAccountParam param) {
		DynamicObject costAccount = param.getCostAccount();
		Long costAccountId = costAccount.getLong("id");
		FIFOPeriodDataCalculate fifoPeriodDataCalculate = new FIFOPeriodDataCalculate(costAccountId,
				new HashSet<>(1));
		fifoPeriodDataCalculate.calBalData4SettleAccount();
	}

	/**
	 * Resets fcalrptid to 0 on every FIFO balance row of the account; both settling and unsettling
	 * call it.
	 */
	private void setFifoBalRptIdToNull(SettleAccountParam param) {
		DynamicObject costAccount = param.getCostAccount();
		String sql = "update t_cal_balance_fifo set fcalrptid = 0 where fcostaccountid = " + costAccount.getLong("id");
		DB.execute(CommonUtils.getCalDBRouteKey(), sql);
	}

	// 放货凭证
	private void createDischargeVoucher(SettleAccountParam param) {
		// curPeriod is the next period and prePeriod the current one, because this runs after the
		// control row has moved forward.
		Map map = new HashMap();
		map.put("curPeriod", param.getNextPeriod().getLong("id"));
		map.put("prePeriod", param.getCurrentPeriod().getLong("id"));
		map.put("costAccount", param.getCostAccount().getLong("id"));
		// The same business service handles creation and deletion, chosen by the "SETTLEACCOUNT"
		// or "UNSETTLEACCOUNT" operation name.
		DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
				new Object[] { "SETTLEACCOUNT", map, null });
	}

	// 删除放货凭证
	private void deleteDischargeVoucher(SettleAccountParam param) {
		// curPeriod here is the period being left, matching the period that creation passed as
		// prePeriod.
		Map map = new HashMap();
		map.put("curPeriod", param.getCurrentPeriod().getLong("id"));
		map.put("costAccount", param.getCostAccount().getLong("id"));
		DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
				new Object[] { "UNSETTLEACCOUNT", map, null });
	}

	/**
	 * Returns a message for the first failing rule, or null when the account is enabled and has at
	 * least one matching calculation range.
	 */
	private String checkCalRange(SettleAccountParam param) {
		String errorMsg = null;
		DynamicObject costAccount = param.getCostAccount();
		if (!costAccount.getBoolean("enable")) {
			errorMsg = String.format(
					ResManager.loadKDString("成本账簿“%1$s”已被禁用", "SettleAccountFacade_44", "fi-cal-business", new Object[0]),
					costAccount.getString("name"));
			return errorMsg;
		}
		// A range counts only when its status is 'C', its enable flag is '1' and it belongs to
		// this account.
		QFilter q = new QFilter("status", "=", Character.valueOf('C'));
		q.and("enable", "=", Character.valueOf('1'));
		q.and("costaccount", "=", Long.valueOf(costAccount.getLong("id")));
		if (!QueryServiceHelper.exists("cal_bd_calrange", q.toArray())) {
			errorMsg = String.format(ResManager.loadKDString("成本账簿“%1$s”找不到审核且可用的核算范围。",
					"SettleAccountFacade_45", "fi-cal-business", new Object[0]), costAccount.getString("name"));
		}
		return errorMsg;
	}

	/**
	 * Fails when no next period was resolved; otherwise points the account's control row at the
	 * next period's primary key.
	 */
	private void setNextPeriod(SettleAccountParam param) {
		DynamicObject costAccount = param.getCostAccount();
		DynamicObject nextPeriod = param.getNextPeriod();
		if (nextPeriod == null) {
			throw new KDBizException(
					ResManager.loadKDString("没有获取到下一期间或者已到最后期间，不允许结账。", "SettleAccountFacade_20", "fi-cal-business", new Object[0]));
		}
		String sql = "update t_cal_systemctrlentry set fcurrentperiodid = ? where fcostaccountid = ?";
		Object[] o = { nextPeriod.getPkValue(), costAccount.getLong("id") };
		DB.execute(CommonUtils.getCalDBRouteKey(), sql, o);
	}

	/**
	 * Writes or resets a "running" settle-log row. Type "A" means settle and "C" close, both
	 * aiming at the next period; "B" means unsettle and aims at the previous one. An existing row
	 * with the same account, current period, expected period and type is reused and has its result
	 * cleared; otherwise a new row is created whose period message joins the current name, the
	 * verb and the expected name.
	 */
	private void addSuccessLog(SettleAccountParam param, String settleType, Long calTaskId) {
		DynamicObject costAccount = param.getCostAccount();
		DynamicObject period = param.getCurrentPeriod();
		DynamicObject expectPeriod = param.getNextPeriod();
		String msg = ResManager.loadKDString("结账到", "SettleAccountFacade_21", "fi-cal-business", new Object[0]);
		if ("B".equals(settleType)) {
			expectPeriod = param.getPreviousPeriod();
			msg = ResManager.loadKDString("反结账到", "SettleAccountFacade_23", "fi-cal-business", new Object[0]);
		} else if ("C".equals(settleType)) {
			msg = ResManager.loadKDString("关账到", "SettleAccountFacade_22", "fi-cal-business", new Object[0]);
		}
		QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());
		q.and("currentperiod", "=", period.getPkValue());
		// A missing expected period is matched as 0, so rows saved without one are still found on
		// later runs.
		if (expectPeriod == null) {
			q.and("expectperiod", "=", Long.valueOf(0));
		} else {
			q.and("expectperiod", "=", expectPeriod.getPkValue());
		}
		q.and("settletype", "=", settleType);
		DynamicObject[] existsLogs = BusinessDataServiceHelper.load("cal_settleaccountlog",
				"success,operationtime,operationuser,log,checkresult,taskid,queryscheme", new QFilter[] { q });
		// Only the first matching row is updated; any further duplicates stay as they were.
		if (existsLogs.length > 0) {
			existsLogs[0].set("success", Boolean.FALSE);
			existsLogs[0].set("operationtime", new Date());
			existsLogs[0].set("operationuser", RequestContext.get().getUserId());
			existsLogs[0].set("log",
					ResManager.loadKDString("运行中", "SettleAccountFacade_24", "fi-cal-business", new Object[0]));
			existsLogs[0].set("checkresult", null);
			existsLogs[0].set("taskid", calTaskId);
			existsLogs[0].set("queryscheme", param.getQuerySchemeId());
			SaveServiceHelper.save(new DynamicObject[] { existsLogs[0] });
		} else {
			DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cal_settleaccountlog");
			String periodMsg = "";
			if (expectPeriod == null) {
				periodMsg = period.getString("name") + msg;
			} else {
				periodMsg = period.getString("name") + msg + expectPeriod.getString("name");
			}
			log.set("costaccount", costAccount);
			log.set("currentperiod", period);
			log.set("expectperiod", expectPeriod);
			log.set("settletype", settleType);
			log.set("success", Boolean.FALSE);
			log.set("operationtime", new Date());
			log.set("operationuser", RequestContext.get().getUserId());
			log.set("log",
					ResManager.loadKDString("运行中", "SettleAccountFacade_24", "fi-cal-business", new Object[0]));
			log.set("periodmsg", periodMsg);
			log.set("taskid", calTaskId);
			log.set("queryscheme", param.getQuerySchemeId());
			SaveServiceHelper.save(new DynamicObject[] { log });
		}
	}

	// 入参errorMsg为null时，记录成功日志
	private List<Object> addLog(SettleAccountParam param, String errorMsg, String settleType) {
		List<Object> logIds = new ArrayList<>();
		DynamicObject costAccount = param.getCostAccount();
		DynamicObject period = param.getCurrentPeriod();
		DynamicObject expectPeriod = param.getNextPeriod();
		if ("B".equals(settleType)) {
			expectPeriod = param.getPreviousPeriod();
		}

		QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());
		q.and("currentperiod", "=", period.getPkValue());
		if (expectPeriod == null) {
			q.and("expectperiod", "=", Long.valueOf(0));
		} else {
			q.and("expectperiod", "=", expectPeriod.getPkValue());
		}
		q.and("settletype", "=", settleType);
		DynamicObject[] existsLogs = BusinessDataServiceHelper.load("cal_settleaccountlog",
				"success,log,log_tag,checkresult", new QFilter[] { q });
		if (existsLogs.length > 0) {
			existsLogs[0].set("checkresult",
					ResManager.loadKDString("详情", "CloseAccountFacade_18", "fi-cal-business", new Object[0]));
			// 记录成功日志
			if (errorMsg == null) {
				existsLogs[0].set("success", Boolean.TRUE);
				existsLogs[0].set("log_tag", null);
				existsLogs[0].set("log", null);
				OperationServiceHelper.executeOperate("save", "cal_settleaccountlog",
						new DynamicObject[] { existsLogs[0] }, OperateOption.create());
			} else {
				// 记录异常日志
				existsLogs[0].set("success", Boolean.FALSE);
				existsLogs[0].set("log_tag", errorMsg);
				// A 300-character message is stored whole in log_tag while log keeps its first 255
				// characters.
				if (errorMsg.length() > 255) {
					errorMsg = errorMsg.substring(0, 255);
				}
				existsLogs[0].set("log", errorMsg);
				Object[] save = SaveServiceHelper.save(new DynamicObject[] { existsLogs[0] });
				if (save != null && save.length != 0) {
					for (Object o : save) {
						if (o != null) {
							logIds.add(((DynamicObject) o).getPkValue());
						}
					}
				}
			}
		}
		return logIds;
	}

	/**
	 * Owners are the accounting owners attached to the cost account; getCloseAccountParam builds
	 * one close parameter per owner that needs closing.
	 */
	private Long[] getAllOwners(DynamicObject costAccount) {
		return AccountingSysHelper.getOwners(costAccount.getLong("id"));
	}

	private void addErrorMsg(String msg) {
		// Each message ends with a semicolon and a line break, so several messages read as
		// separate lines in the exception text.
		errorMsg.append(msg).append(';').append(line_break);
	}

	/**
	 * 简单参数转换为结账参数
	 */
	private SettleAccountParam convertParam(SimpleSettleAccountParam simpleParam) {
		// Loads the account and the three periods by id; later code checks the next and previous
		// periods for null before moving the period.
		SettleAccountParam param = new SettleAccountParam();
		param.setUpdateSaveBill(simpleParam.isUpdateSaveBill());
		param.setUpdateSubmitBill(simpleParam.isUpdateSubmitBill());
		param.setCheckItems(simpleParam.getCheckItems());
		param.setCheckStatus(simpleParam.isCheckStatus());
		param.setCostAccount(CalculateUIParamsHelper.getCostAccount(simpleParam.getCostAccountId()));
		param.setCurrentPeriod(CalculateUIParamsHelper.getCalPeriod(simpleParam.getCurrentPeriodId()));
		param.setNextPeriod(CalculateUIParamsHelper.getCalPeriod(simpleParam.getNextPeriodId()));
		param.setPreviousPeriod(CalculateUIParamsHelper.getCalPeriod(simpleParam.getPreviousPeriodId()));
		param.setQuerySchemeId(simpleParam.getQuerSchemeId());
		return param;
	}

	/**
	 * 提交数据账簿结账任务
	 */
	private DynamicObject createTask(String accountNumber) {
		// Status "B" marks the task as running; updateTaskStatus switches it to "A" and sets the
		// end time when the account is done.
		DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("cal_task");
		String msg = String.format(
				ResManager.loadKDString("账簿【%1$s】结账", "CalculateOutCostPlugin_14", "fi-cal-business", new Object[0]),
				accountNumber);
		// 任务名称
		taskInfo.set("name", msg);
		// 任务提交时间
		taskInfo.set("starttime", TimeServiceHelper.now());
		// 任务提交人
		taskInfo.set("creator_id", RequestContext.get().getUserId());
		// 任务状态
		taskInfo.set("status", "B");
		// 任务类型
		taskInfo.set("tasktype", "C");
		SaveServiceHelper.save(new DynamicObject[] { taskInfo });
		return taskInfo;
	}

	/**
	 * Close checks run first and a close failure returns before the settle log is even set to
	 * running; settle checks run only after every close check passes.
	 */
	private boolean doCheck(SettleAccountParam param, List<CloseAccountParam> closeAccountParamList,
			boolean isNeedCloseAccount, Long calTaskId) {
		boolean isPassCheck = true;
		// Check-item maps are keyed by purpose: "C" for close checks and "B" for settle checks,
		// each mapping an item id to its alarm level.
		Map<Long, String> closeAccountItems = param.getCheckItems().get("C");
		Map<Long, String> settleAccountItems = param.getCheckItems().get("B");
		if (isNeedCloseAccount) {
			if (closeAccountItems == null || closeAccountItems.isEmpty()) {
				// 关账未选择检查项，记录空的关账检查日志
				addLog(param, null, "C");
			} else {
				// Every owner is checked even after one fails, so all failing results are recorded
				// before the overall result is decided.
				for (CloseAccountParam closeAccountParam : closeAccountParamList) {
					boolean isPassCloseCheck = new CloseAccountFacade().doCloseAccountCheck(closeAccountParam,
							calTaskId);
					if (!isPassCloseCheck) {
						isPassCheck = isPassCloseCheck;
					}
				}
				if (!isPassCheck) {
					settleAccountErrorMsgs
							.add(ResManager.loadKDString("关账检查未通过，请在详情中查看检查结果。", "CloseAccountFacade_01", "fi-cal-business"));
					List<Object> logIds = addLog(param,
							ResManager.loadKDString("关账检查未通过，请在详情中查看检查结果。", "CloseAccountFacade_01", "fi-cal-business"),
							"C");
					if (logIds != null && !logIds.isEmpty()) {
						errorLogIds.addAll(logIds);
					}
					return isPassCheck;
				}
				addLog(param, null, "C");
			}
		}
		// 结账运行中日志
		addSuccessLog(param, "A", calTaskId);
		// Without settle check items the settle log stays "running" here; doSettleAccount later
		// marks it successful or failed.
		if (settleAccountItems == null || settleAccountItems.isEmpty()) {
			// 检查项为空直接返回检查通过
			return isPassCheck;
		} else {
			// Runs the data checks synchronously, so the result rows exist by the time the status
			// is read.
			isPassCheck = doSettleAccountCheck(param, calTaskId);
			if (!isPassCheck) {
				settleAccountErrorMsgs
						.add(ResManager.loadKDString("结账检查未通过，请在详情中查看检查结果。", "SettleAccountFacade_01", "fi-cal-business"));
				List<Object> logIds = addLog(param,
						ResManager.loadKDString("结账检查未通过，请在详情中查看检查结果。", "SettleAccountFacade_01", "fi-cal-business"), "A");
				if (logIds != null && !logIds.isEmpty()) {
					errorLogIds.addAll(logIds);
				}
				return isPassCheck;
			}
			addLog(param, null, "A");
		}
		return isPassCheck;
	}

	/**
	 * Returns an empty list when the account has no owners or its book type's groupcosttype is
	 * "C"; otherwise includes each owner whose leaf close date is missing or earlier than the
	 * current period end. With the end date on the 31st, a close date of the 15th is included and
	 * one on the 31st is skipped, since both are compared at day start.
	 */
	private List<CloseAccountParam> getCloseAccountParam(SettleAccountParam param) {
		List<CloseAccountParam> closeAccountParamList = new ArrayList<>();
		DynamicObject costAccount = param.getCostAccount();
		Long[] owners = getAllOwners(costAccount);
		if (owners == null || owners.length == 0) {
			return closeAccountParamList;
		}
		// The result is distinct by id and groupcosttype; any row with groupcosttype "C" stops the
		// method with an empty list.
		DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
				"id,booktype.groupcosttype", new QFilter[] { new QFilter("id", "=", costAccount.getLong("id")) }, null)
				.distinct();
		for (Row row : rows) {
			if ("C".equals(row.getString("booktype.groupcosttype"))) {
				return closeAccountParamList;
			}
		}
		DynamicObject period = param.getCurrentPeriod();
		Date endDate = period.getDate("enddate");
		// Truncated to the day start so a close date on the same day counts as already closed.
		endDate = DateUtils.getDayStartTime(endDate);
		// 获取所有的核算组织
		DynamicObject[] ownerColls = BusinessDataServiceHelper.load("bos_org", "id,number,name",
				new QFilter[] { new QFilter("id", "in", owners) });
		Map<Long, DynamicObject> ownerMap = new HashMap<>(64);
		for (DynamicObject info : ownerColls) {
			ownerMap.put(info.getLong("id"), info);
		}
		QFilter q = new QFilter("owner", "in", owners);
		q.and("isleaf", "=", Boolean.TRUE);
		DynamicObject[] infos = BusinessDataServiceHelper.load("cal_closeaccounttable",
				"id,calorg,costaccount,owner,isleaf,closedate", new QFilter[] { q });
		// Keyed by owner id; when several leaf rows share an owner, the last one loaded wins.
		Map<Long, Date> dateMap = new HashMap<>(64);
		for (DynamicObject info : infos) {
			dateMap.put(info.getDynamicObject("owner").getLong("id"), info.getDate("closedate"));
		}
		for (long ownerId : owners) {
			Date closeDate = dateMap.get(ownerId);
			closeDate = DateUtils.getDayStartTime(closeDate);
			// A null close date means the owner has no leaf close record, so it still needs
			// closing.
			if (closeDate != null && !closeDate.before(endDate)) {
				continue;
			}
			CloseAccountParam closeAccountParam = new CloseAccountParam();
			// Owners that bos_org did not return are skipped rather than failing the settle.
			if (!ownerMap.containsKey(ownerId) || ownerMap.get(ownerId) == null) {
				continue;
			}
			closeAccountParam.setOwner(ownerMap.get(ownerId));
			closeAccountParam.setCloseDate(endDate);
			closeAccountParam.setLastCloseDate(closeDate);
			closeAccountParam.setIsCheckStatus(param.isCheckStatus());
			// Only the close ("C") check items are handed on, wrapped in a new map under the same
			// key.
			if (param.getCheckItems() != null && param.getCheckItems().get("C") != null) {
				Map<String, Map<Long, String>> checkItemMap = new HashMap<>(16);
				checkItemMap.put("C", param.getCheckItems().get("C"));
				closeAccountParam.setCheckItems(checkItemMap);
			}
			closeAccountParam.setUpdateSaveBill(param.isUpdateSaveBill());
			closeAccountParam.setUpdateSubmitBill(param.isUpdateSubmitBill());
			closeAccountParamList.add(closeAccountParam);
		}
		return closeAccountParamList;
	}

	/**
	 * 结账检查功能检查
	 */
	private boolean doSettleAccountCheck(SettleAccountParam param, Long calTaskId) {
		boolean isPassCheck = true;
		Map<Long, String> checkItems = param.getCheckItems().get("B");
		DynamicObject costAccount = param.getCostAccount();
		costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name,calorg.id,calorg.name",
				new QFilter("id", "=", costAccount.getLong("id")).toArray());

		Long accountId = costAccount.getLong("id");
		DataCheckParam checkParam = new DataCheckParam();
		Set<Long> accountSet = new HashSet<>(1);
		accountSet.add(accountId);
		Set<Long> calOrgSet = new HashSet<>(1);
		calOrgSet.add(costAccount.getLong("calorg.id"));

		DynamicObject sysCtrl = PeriodHelper.getSysCtrlEntity(accountId);
		checkParam.setStartDate(sysCtrl.getDate("currentperiod.begindate"));
		checkParam.setEndDate(sysCtrl.getDate("currentperiod.enddate"));
		checkParam.setCostAccount(accountSet);
		checkParam.setCalorg(calOrgSet);
		// 消息类型，可多选，,A,B,C代表某个等级
		checkParam.setMsgStatus(",A,B,C");
		// 设置接收人
		Set<Long> msgReceivers = new HashSet<>(16);
		msgReceivers.add(Long.valueOf(RequestContext.get().getUserId()));
		checkParam.setMsgReceiver(msgReceivers);
		DataCheckTask task = new DataCheckTask();

		Map<Object, DynamicObject> checkItemMap = BusinessDataServiceHelper.loadFromCache("cal_datacheck_item",
				"plugin,tips", new QFilter("id", "in", checkItems.keySet()).toArray());
		for (Map.Entry<Object, DynamicObject> checkItemEntry : checkItemMap.entrySet()) {
			DynamicObject checkItem = checkItemEntry.getValue();
			// Each loaded item becomes one task entry with its plugin, tips and the alarm level
			// taken from the selected items map.
			Long checkItemId = (Long) checkItemEntry.getKey();
			DataCheckTaskEntry taskItem = new DataCheckTaskEntry(checkItemId, checkItem.getString("plugin"),
					checkItem.getString("tips"), AlarmLevel.getByValue(checkItems.get(checkItemId)));
			task.addDataCheckTaskEntry(taskItem);
		}
		String calOrgName = costAccount.getString("calorg.name");
		String accountName = costAccount.getString("name");
		task.setPlanId(calTaskId);
		task.setPlanType("cal_task");
		// The same constant is passed to getCheckStatus below; both must match or no result rows
		// are found and the check counts as passed.
		task.setTaskId(1266490172376219648L);
		task.setCostaccount(accountName);
		task.setCalorg(calOrgName);
		task.setPurpose("B");

		DataCheckTaskExecutor executor = new DataCheckTaskExecutor();
		executor.commitSync(task, checkParam);

		isPassCheck = getCheckStatus(1266490172376219648L, calTaskId);
		return isPassCheck;
	}

	/**
	 * Scans the result rows for this plan and task; any entry with status "B" or "C" fails the
	 * check, and no rows at all means a pass.
	 */
	private boolean getCheckStatus(Long checkTaskId, Long calTaskId) {
		// 根据验证项目的校验结果来判断校验是否通过，如果结果存在验证不通过的校验项目，那么就是验证不通过
		boolean isPassCheck = true;
		QFilter q = new QFilter("checkplan", "=", calTaskId);
		q.and("checktask", "=", checkTaskId);
		DataSet checkResultDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_datacheck_result",
				"id,entryentity.entrystatus", q.toArray(), null);
		for (Row row : checkResultDataSet) {
			String result = row.getString("entryentity.entrystatus");
			if ("B".equals(result) || "C".equals(result)) {
				isPassCheck = false;
				break;
			}
		}
		return isPassCheck;
	}

	private void updateTaskStatus(Long calTaskId) {
		// Reloads the task by id so the status and end time are saved on the current copy of the
		// record.
		DynamicObject reloadTaskInfo = BusinessDataServiceHelper.loadSingle(calTaskId, "cal_task", "status,endtime");
		// 任务状态
		reloadTaskInfo.set("status", "A");
		// 任务完成时间
		reloadTaskInfo.set("endtime", TimeServiceHelper.now());
		SaveServiceHelper.save(new DynamicObject[] { reloadTaskInfo });
	}

	/**
	 * 设置后台调用标记
	 */
	public void setBackgroundInvoke(boolean backgroundInvoke) {
		this.backgroundInvoke = backgroundInvoke;
	}

	/**
	 * 设置结账前是否执行对账检查
	 */
	public void setAutoCloseValidateParam(boolean autoCloseValidateParam) {
		this.autoCloseValidateParam = autoCloseValidateParam;
	}

	/**
	 * Runs only for background calls or when the auto-close flag is set, and only when the
	 * account's settings row has an end-account check level other than "B". The reconciliation
	 * service is called with the parameter as JSON; a business exception with error code "2"
	 * produces the unbalanced-data message, any other code or a normal return gives null, and
	 * other exception types reach doSettleAccount's catch.
	 */
	private String doCalGLCheckAccount(SettleAccountParam settleAcctParam) {
		String checkAcctMsg = null;
		if (!this.isBackgroundInvoke() && !autoCloseValidateParam) {
			return checkAcctMsg;
		}
		DynamicObject costAccountDyc = settleAcctParam.getCostAccount();
		Long costAccountId = costAccountDyc.getLong("id");
		Long periodid = settleAcctParam.getCurrentPeriod().getLong("id");
		Long calOrgId = costAccountDyc.getLong("calorg.id");
		ReconciliationParam param = new ReconciliationParam();
		param.setPeriodId(periodid);
		param.setAppNumber("cal");
		param.setBizBookId(costAccountId);
		param.setOrgId(calOrgId);
		param.setInit(false);
		QFilter filter = new QFilter("entry.costaccount", "=", costAccountId);
		DynamicObject dy = QueryServiceHelper.queryOne("cal_accountparamssetting", "entry.endaccountcheck", new QFilter[]{filter});
		// No settings row for the account means no reconciliation is done.
		if (dy == null) {
			return checkAcctMsg;
		}
		String checkLevel = dy.getString("entry.endaccountcheck");
		if (!checkLevel.equals("B")) {
			String code = "";
			try {
				DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "execute", new Object[]{SerializationUtils.toJsonString(param)});
			} catch (KDBizException e) {
				ErrorCode ec = e.getErrorCode();
				code = ec.getCode();
			}
			if ("2".equals(code)) {
				checkAcctMsg = ResManager.loadKDString("存在对账不平的数据，结账失败。",
						"SettleAccountFacade_37", "fi-cal-business");
			}
		}
		return checkAcctMsg;
	}

	/**
	 * 是否为后台调用
	 */
	public boolean isBackgroundInvoke() {
		return backgroundInvoke;
	}

	//阻塞或解除核算组织下业务单同步
	private void modifyStopSyncBizBill(Set<Long> calcOrgIds, boolean isStop) {
		// Passing true blocks business-bill sync for the given calc orgs and false releases it,
		// with the current server time as the change time.
		StopSyncSettingModifyHelper stopSyncSettingModifyHelper = new StopSyncSettingModifyHelper();
		stopSyncSettingModifyHelper.modifySetting(calcOrgIds, null, null, null, null, null,
				isStop, TimeServiceHelper.now());
	}
}
