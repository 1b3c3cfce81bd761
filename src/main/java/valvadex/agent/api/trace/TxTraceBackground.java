package valvadex.agent.api.trace;

import java.lang.ref.WeakReference;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.app.AppCtxStatCollector;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.tx.MeterServiceBackground;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginAppServiceEnd;
import valvadex.agent.plugin.PluginAppServiceStart;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceSamplingManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.TextValue;
import valvadex.notice.REQUEST_REJECT;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.BitUtil;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyMap;
import valvadex.util.IntSet;
import valvadex.util.KeyGen;
import valvadex.util.LinkedMap;
import valvadex.util.StrMatch;
import valvadex.util.SysJMX;

public class TxTraceBackground {
	protected static Configure conf = Configure.getInstance();
	
    /**
     * The map is capped at trace_attach_link_max. Weak references do not keep contexts alive.
     */
    public static LinkedMap<Object, WeakReference<TraceContext>> txTraceMap = new LinkedMap<Object, WeakReference<TraceContext>>()
			.setMax(conf.trace_attach_link_max);

	// 거부된 요청 표시용으로 1회만 생성
	protected static Error REJECT = new REQUEST_REJECT("rejected request");

	public void service(String name) {
		if (name == null)
			return;
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			ctx.service_hash = HashUtil.hash(name);
			ctx.service_name = name;
		}
	}
	static ThreadLocal sampling = new ThreadLocal();
	public static TraceContext startTx(String name, String className,
			String methodName, String methodDesc, Object _this, Object[] arg) {
		if (conf.transaction_enabled == false)
			return null;

		if (ConfTrace.trace_sampling_enabled) {
			// Once a start on this thread is sampled out, every later start here returns null
			// until endTx gets the fake context and clears the flag.
			if (sampling.get() != null)
				return null;
			if (TraceSamplingManager.traceOk() == false) {
				sampling.set("off");
				// A fake context is returned instead of null so that endTx can tell a sampled-out
				// call apart and clear the thread flag.
				return TraceContext.sampling();
			}
		}
		
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// A nested start on a thread that already has an active context returns null, so only
			// the outermost call owns the transaction. endTx on that null does nothing.
			if (TraceContext.isActivated(ctx)) {
				return null;
			} else {
				ctx = _serviceStartRealTx(name);
				if (ctx != null) {
					ctx.isBackground = true;
				}
				if (ctx != null) {
					if (!ctx.isStaticContents)
						PluginAppServiceStart.process(ctx, new HookArgs(
								className, methodName, methodDesc, _this, arg));
				}
				return ctx;
			}
		} catch (Throwable t) {
			// Any failure while starting is logged and swallowed, and the caller gets null.
			Logger.println("ServiceTx", 10, t);
		}
		return null;
	}

	protected static TraceContext _serviceStartRealTx(String name) {
		TraceContext ctx = startTrace(name);

		// context를생성하고 활성화 한다.

		TraceContextManager.start(ctx);

		return ctx;

	}
	
	private static TraceContext startTrace(String name){
		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);

		// context에 서비스 시작과 관련된 기본 객체를 생성한다.
		// 현재 컨텍스트는 시작하는 서비스명과 같다.
		ctx.thread = Thread.currentThread();
		ctx.service_hash = HashUtil.hash(name);
		ctx.service_name = name;
		ctx.isStaticContents = IgnoreCheck.isIgnore(ctx.service_hash, ctx.service_name);
		ctx.resetStartTime();
		ctx.startResourceBaseline();
		ctx.txid = KeyGen.next();
		return ctx;
	}

	/**
	 * 예약된 작업 추적
	 * - 부모 스레드 컨텍스트에서 자식 트랜잭션 컨텍스트 생성.
	 * - 부모 프로파일에 msgstep 즉시 기록.
	 */
	public static TraceContext startTxForExecutor(TraceContext parentCtx, String taskName) {
		return startTxForExecutor(parentCtx, taskName, false);
	}

	/**
	 * 예약된 작업 추적
	 * - 부모 스레드 컨텍스트에서 자식 트랜잭션 컨텍스트 생성.
	 * - deferLink가 true이면 부모 프로파일 기록을 writeDeferredLink 호출 시점으로 미룬다.
	 */
	public static TraceContext startTxForExecutor(TraceContext parentCtx, String taskName, boolean deferLink) {
		if (parentCtx == null) {
			return null;
		}

		String rootServiceName = getRootServiceName(parentCtx.service_name);

		// 서브TX 으로서 명시적으로 "WebApp서비스명 : 메소드이름" 과 같이 명명한다.
		String serviceName = rootServiceName + " : " + taskName;
		int serviceHash = HashUtil.hash(serviceName);

		// The check comes before any write, so an ignored task leaves no step in the parent
		// profile.
		if (IgnoreCheck.isIgnore(serviceHash, serviceName)) {
			return null;
		}

		long ctxid = KeyGen.next();
		int parentOffsetTime = parentCtx.getElapsedTime();

		long stepId;
		if (deferLink) {
			// 부모 프로파일에는 아직 기록하지 않고 stepId만 미리 생성
			stepId = KeyGen.next();
		} else {
			stepId = createMessageStepInParent(parentCtx, serviceName, taskName, ctxid, parentOffsetTime);
		}

		// 자식 컨텍스트 생성
		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.thread = Thread.currentThread();
		ctx.txid = ctxid;
		ctx.mtid = parentCtx.mtid;
		ctx.mtid_build_checked = true;
		ctx.mdepth = parentCtx.mdepth;
		ctx.service_name = serviceName;
		ctx.service_hash = serviceHash;
		ctx.mcaller_txid = parentCtx.txid;
		ctx.mcaller_stepId = stepId;
		// The child's clock starts at the parent's elapsed time, and the same offset is recorded
		// in the extra fields and the link step.
		ctx.resetStartTime(parentOffsetTime);
		ctx.extraFields().put("ParentTx", Long.toString(parentCtx.txid));
		ctx.extraFields().put("OffsetTime", Integer.toString(parentOffsetTime));
		ctx.isBackground = true;

		// 지연 링크용으로 부모 txid 저장. writeDeferredLink에서 MessageStepX 작성.
		if (deferLink) {
			ctx.deferredLinkParentTxid = parentCtx.txid;
		}

		return ctx;
	}

	/**
	 * 서비스 이름에서 루트 서비스 이름 추출.
	 * "App : TaskName" 형식인 경우 "App" 부분만 반환.
	 */
	private static String getRootServiceName(String serviceName) {
		if (serviceName == null) {
			return "Unknown";
		}
		int colonIndex = serviceName.indexOf(" : ");
		// Index must be above zero, so a name that begins with " : " is kept whole. For example,
		// "Order : job1" gives "Order", so a child of a child is named "Order : job2" and the
		// names do not grow into a chain.
		if (colonIndex > 0) {
			return serviceName.substring(0, colonIndex);
		} else if (serviceName.startsWith("(SubTx)")) {
			return serviceName.substring("(SubTx)".length());
		}
		return serviceName;
	}

	/**
	 * 부모 프로파일에 MessageStepX 추가, 표준 경로용 stepId 반환.
	 */
	private static long createMessageStepInParent(TraceContext parentCtx, String serviceName, String taskName, long ctxid, int parentOffsetTime) {
		return writeMessageStepInParent(parentCtx, serviceName, ctxid, parentOffsetTime, KeyGen.next());
	}

	/**
	 * 부모 프로파일에 MessageStepX 쓰기 (공통 경로).
	 */
	private static long writeMessageStepInParent(TraceContext parentCtx, String serviceName, long ctxid, int parentOffsetTime, long stepId) {
		MessageStepX step = new MessageStepX();
		step.start_time = parentCtx.getElapsedTime();
		step.title = serviceName;
		step.setAttr("ctxid", new DecimalValue(ctxid));
		step.setAttr("offset", new DecimalValue(parentOffsetTime));
		step.setAttr("stepId", new DecimalValue(stepId));
		parentCtx.profile.add(step);
		return stepId;
	}

	/**
	 * 지연 부모-자식 MessageStepX 쓰기.
	 * 예약된 작업 추적 지연 경로에서 호출용.
	 */
	public static void writeDeferredLink(TraceContext ctx) {
		if (ctx == null || ctx.deferredLinkParentTxid == 0) {
			return;
		}
		long parentTxid = ctx.deferredLinkParentTxid;
		// Cleared before the parent lookup, so a second call returns at the first check even when
		// the parent is already gone.
		ctx.deferredLinkParentTxid = 0; // Prevent double-write
		TraceContext parentCtx = TraceContextManager.getContext(parentTxid);
		// If the parent has closed, the link step is dropped and the child keeps its
		// mcaller_stepId with no matching step.
		if (TraceContext.isNullOrClosed(parentCtx)) {
			return;
		}
		writeMessageStepInParent(parentCtx, ctx.service_name, ctx.txid, ctx.parentOffsetTime, ctx.mcaller_stepId);
	}

	public static void endTx(TraceContext ctx, Object rtn,
			Throwable thro) {
		try {
			if (ConfTrace.trace_sampling_enabled && ctx != null
					&& ctx.isFake()) {
				// Clears the flag set in startTx. A fake context is never closed, ended or
				// reported.
				sampling.set(null);
				return;
			}
			if (TraceContext.isNullOrClosed(ctx)) {
			} else {
				_serviceEndRealTx(ctx, rtn, thro);
			}
		} catch (Throwable t) {
			// Failures while ending are logged and never thrown back into the traced code.
			Logger.println("EndTx", 10, t);
		}
	}

	protected static void _serviceEndRealTx(TraceContext ctx, Object rtn,
			Throwable thr) {

		// end 마킹
		ctx.close();

		if (ctx.isStaticContents) {
			TraceContextManager.end(ctx.txid);
			return;
		}

		ctx.handleEndTxErrorStack(thr);

        if (ConfTrace.trace_exception_overwrite_enabled) {
            if (ctx.exception != null && ctx.error != null) {
                // 기록된 error가 현재 exception과 다르면 error를 버린다.
                if (ctx.exception != ctx.error.exception) {
                    ctx.error = null;
                }
            }
        }

		String name = null;

		// service_name 덮어쓰기
		switch (conf.service_name_mode) {
		case 6:
			// A null return leaves service_name and service_hash unchanged. Only a non-null result
			// renames the transaction.
			if (rtn == null) {
				name = "null";
				break;
			}
			name = rtn.toString();
			ctx.service_name = name;
			ctx.service_hash = HashUtil.hash(ctx.service_name);
			break;
		}

		// extra_metric
		if (ConfTrace.trace_thread_id_enabled && ctx.thread != null) {
			ctx.setExtraField("threadId", new DecimalValue(ctx.thread.getId()));
		}
		if (ConfTrace.trace_thread_name_enabled && ctx.thread != null) {
			ctx.setExtraField("threadName", new TextValue(ctx.thread.getName()));
		}
		PluginAppServiceEnd.process(ctx, rtn);

		// 전송을 위해 Pool에서 해제하는 단계
		// end와 close는 잘 구분하여 사용
		TraceContextManager.end(ctx.txid);

		DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);

		ProfilePack profile = new ProfilePack();
		TxRecord tx = new TxRecord();

		tx.txid = ctx.txid;

		if (ConfTrace.txtext_txname_enabled) {
			tx.txName = ctx.service_name;
		}

		tx.wclientId = ctx.wclientId;
		tx.cipher = ParamSecurity.keyHash;

		tx.userAgent = ctx.userAgent;

		tx.mcaller_pcode = ctx.mcaller_pcode;
		tx.mcaller_okind = ctx.mcaller_okind;
		tx.mcaller_oid = ctx.mcaller_oid;
		tx.custid = ctx.custid;
		tx.mtid = ctx.mtid;
		tx.mdepth = ctx.mdepth;
		tx.mcaller = ctx.mcaller_txid;
		tx.mcallerStepId = ctx.mcaller_stepId;

		if (ConfTrace.trace_origin_url_enabled) {
			tx.originUrl = ctx.origin_url;
		}
		tx.endTime = ctx.endTime = DateUtil.currentTime();
		tx.elapsed = ctx.elapsed = ctx.getElapsedTime();
		// The elapsed time is clamped to zero so a negative value is never recorded.
		if (tx.elapsed < 0) {
			ctx.elapsed = 0;
			tx.elapsed = 0;
		}
		tx.service = ctx.service_hash;
		if (ctx.cpu_sampled)
			tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);

		if (ctx.malloc_sampled)
			tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;

		tx.sqlCount = ctx.sql_count;
		tx.sqlTime = ctx.sql_time;
		tx.sqlFetchCount = ctx.rs_count;
		tx.sqlFetchTime = (int) ctx.rs_time;

		tx.dbcTime = ctx.dbc_time;

		tx.methodCount = ctx.method_count;
		tx.methodTime = ctx.method_time;

		// Only the first matching source sets the error. The order is the recorded error, then an
		// exception that is not ignored, then an unclosed connection, then an unclosed statement,
		// then a custom leak.
		if (ctx.error != null) {
			tx.error = ctx.error.txErrorCode;
			tx.errorLevel = ctx.error.level;
			// biz 예외로 지정된 클래스이면 에러 레벨을 10으로 담는다.
            if (isBizException(ctx.error.className.hashCode())) {
                tx.errorLevel = 10;
            }
			errorMessageToTx(tx, ctx.error);
        } else if (ctx.exception != null
                && !isIgnoreExceptionTx(ctx.exception, ctx.service_hash,
                        ctx.service_name)) {
            ErrorArg arg = new ErrorArg();
            arg.exception = ctx.exception;
            arg.message = ctx.exception.getMessage();

            arg.status = ctx.status;
            arg.setTraceCtx(ctx);

            tx.error = StatError.getInstance().addError(arg);
            if (isBizException(ctx.exception)
                    || isBizExceptionAndStatus(ctx.exception, ctx.status)) {
                tx.errorLevel = 10; // business error
            } else {
                tx.errorLevel = 20;
                ExceptionAlert.getInstance().service(ctx, arg);
            }
			errorMessageToTx(tx, arg);

		//connection 닫지 않은 경우 에러로 지정
		} else if (ctx.unclosedConnMap != null && ctx.unclosedConnMap.size() > 0) {
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.connection_not_close;
			arg.message = VALVADEX_ERROR.connection_not_close.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);
			// Only the stack of the first unclosed entry is reported, however many are open.
			StackTraceElement[] stack = (StackTraceElement[]) ((IntKeyMap.IntKeyEntry) ctx.unclosedConnMap.entries().nextElement()).getValue();
			tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
			tx.errorLevel = 20;
			errorMessageToTx(tx, arg);
		//stmt 닫지 않은 경우 에러로 지정
		} else if (ctx.unclosedStmtMap != null && ctx.unclosedStmtMap.size() > 0) {
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.stmt_not_close;
			arg.message = VALVADEX_ERROR.stmt_not_close.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);
			StackTraceElement[] stack = (StackTraceElement[]) ((IntKeyMap.IntKeyEntry) ctx.unclosedStmtMap.entries().nextElement()).getValue();
			tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
			tx.errorLevel = 20;
			errorMessageToTx(tx, arg);
		//ctx.customLeak가 0보다 큰 경우, 즉, custom leak trace가 쌓인 경우 에러로 지정
		} else if( ctx.customLeak > 0) {
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.custom_leak;
			arg.message = VALVADEX_ERROR.custom_leak.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);
			tx.error = StatError.getInstance().addError(arg);
			tx.errorLevel = 20;
			errorMessageToTx(tx, arg);
		}

		tx.domain = ctx.http_host_hash;
		tx.referer = ctx.referer;
		tx.httpcCount = ctx.httpc_count;
		tx.httpcTime = ctx.httpc_time;

		// IPv6 addresses go into an extra field. Only the IPv4 value fills tx.ipaddr.
		if (ctx.remoteAddrIPv6) {
			ctx.setExtraField("RemoteIp6", new TextValue(ctx.remoteAddr));
		} else {
			tx.ipaddr = ctx.remoteIp;
		}

		tx.fields = ctx.fields;
		MeterServiceBackground.getInstance().add(tx);

		if (conf.app_context_enabled) {
			AppCtxStatCollector.getInstance().endTx(ctx.appctx, tx);
			tx.appctx = ctx.appctx;
		}

		profile.oid = SecurityMaster.getInstance().OID;
		profile.transaction = tx;
		profile.time = tx.endTime;
		// Rejection is detected by identity, so only the shared REJECT instance marks the profile.
		// An equal but separate error does not.
		DataProfileAgent.sendProfile(ctx, profile, thr == REJECT);

		// The context is reset only after the profile has been handed to sendProfile.
		ctx.reset();
	}

	/**
	 * ErrorArg에 담은 내용을 tx-text로 변경
	 * @param error
	 */
	static void errorMessageToTx(TxRecord tx, ErrorArg error) {
		if (ConfTrace.txtext_error_enabled) {
			tx.error_class = error.className;
			if (error.message != null) {
				// With a limit of 200, a 300-character message keeps its first 200 characters. A
				// null message leaves error_message unset.
				if (error.message.length() > ConfTrace.txtext_error_length) {
					tx.error_message = error.message.substring(0, ConfTrace.txtext_error_length);
				} else {
					tx.error_message = error.message;
				}
			}
		}
	}



	/**
	 * bizExceptions에 해당되는 예외일 경우 true, 아닐 경우 false
	 * @param ex
	 */
	static boolean isBizException(Throwable ex) {
		return conf._enable_biz_exceptions
				&& conf.biz_exceptions.contains(ex.getClass().getName().hashCode());
	}

	/** exception 클래스와 status 조합이 biz 예외로 지정된 경우 true **/
	static boolean isBizExceptionAndStatus(Throwable ex, int status){
		// A status of 0 never matches a business status rule.
		if (!conf._enable_biz_exceptions_status || status == 0)
			return false;

		IntSet s = conf.biz_exceptions_status.get(ex.getClass().getName().hashCode());
		if(s==null)
			return false;
		return s.contains(status);
	}

	/**
	 * bizExceptions에 해당되는 예외일 경우 true, 아닐 경우 false
	 * @param errorClassHashCode
	 */
	static boolean isBizException(int errorClassHashCode) {
		return conf._enable_biz_exceptions
				&& conf.biz_exceptions.contains(errorClassHashCode);
	}

	/**
	 * ignoreExceptions에 해당되는 예외일 경우 true, 아닐 경우 false
	 * @param ex
	 */
	static boolean isIgnoreException(Throwable ex) {
		return conf._enable_ignore_exceptions
				&& conf.ignore_exceptions.contains(ex.getClass().getName().hashCode());
	}

	/**
	 * tx에서 처리한 예외의 경우 ignoreTx에 해당되는 예외가 있는 경우 true, 아닐경우 false
	 * @param ex
	 */
	static boolean isIgnoreExceptionTx(Throwable ex, int serviceHash, String serviceName) {
		if (ex == null)
			return false;
		// 전체 예외에 대한 ignore 설정시 바로 return true
		if (isIgnoreException(ex))
			return true;
		// ignoreExceptionTx 설정이 없을 경우
		if (!conf._enable_ignore_exception_tx)
			return false;

		// 생성한 예외의 class hashCode
		int exHash = ex.getClass().getName().hashCode();
		// exception 코드와 트랜잭션 코드를 합쳐서 long type key 생성
		long key = BitUtil.composite(exHash, serviceHash);
		// 캐싱하여 key에 대한 결과값 확인
		int val = conf.ignoreExTxMap.get(key);
		// -1 means cached as not ignored and 1 means cached as ignored. Any other value means no
		// entry yet, so the patterns are checked and the result is stored.
		switch (val) {
		// 캐시값에서 uncheck error 인 경우
		case -1:
			return false;
			// 캐시에 해당 값이 있는 경우 check error 인 경우
		case 1:
			return true;
		default:
			// 캐시에서 해당 값을 가져오지 못한 경우 새로 생성(default value)
			List<StrMatch> txPatterns = conf.ignore_exception_tx_pattern
					.get(exHash);
			// exception 코드로 ignoreTxPattern을 가져오지 못한 경우
			if (txPatterns == null || txPatterns.size() == 0) {
				// 해당 key로 map 초기화
				conf.ignoreExTxMap.put(key, -1);
				return false;
			}
			// txPattern이 있는 경우
			for (int i = 0; i < txPatterns.size(); i++) {
				StrMatch m = txPatterns.get(i);
				if (TxTrace.checkTxNameMatch(m, serviceName)) {
					conf.ignoreExTxMap.put(key, 1);
					return true;
				}
			}
			// 위의 로직을 통과하지 못한경우 report 해야하는 에러(uncheck error)
			conf.ignoreExTxMap.put(key, -1);
			return false;

		}

	}






}
