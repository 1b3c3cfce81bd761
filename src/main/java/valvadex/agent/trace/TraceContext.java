package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.stat.ErrorArg;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.IntKeyMap;
import valvadex.util.SysJMX;

/** The state of one live transaction, from its start until its profile is sent. */
public class TraceContext {
	private static final TraceContext FAKE = new TraceContext(0);
	static {
		FAKE.profile = ProfileNullCollector.instance;
	}

	/** Database of the connection a statement runs on; dbtype is a DBType code. */
	public static class Sid {
		public int dbtype;
	}

	public TraceContext parent;
	public IProfileCollector profile;
	public Thread thread;

	public long txid;
	public String service_name;
	public int service_hash;
	public boolean isBackground;
	public boolean isStaticContents;
	public boolean closed;
	public String appctx;

	public long mtid;
	public boolean mtid_build_checked;
	public int mdepth;
	public long mcaller_txid;
	public long mcaller_stepId;
	public long mcaller_pcode;
	public int mcaller_okind;
	public int mcaller_oid;
	public long deferredLinkParentTxid;
	public boolean deferredRegistration;
	/** the parent's elapsed time when this child started; 0 for a root transaction */
	public int parentOffsetTime;

	public boolean addMeterServiceEnabled = true;
	public boolean addActiveTxListEnabled = true;
	public boolean addActiveTxCounterEnabled = true;

	private long startTime;
	public long endTime;
	public int elapsed;
	public int currentElapsed;
	public int trace_active_transaction_yellow_time;
	public int trace_active_transaction_red_time;

	public boolean cpu_sampled;
	public long start_cpu;
	public long start_cpu2;
	public boolean malloc_sampled;
	public long start_malloc;
	public long start_malloc2;

	public Throwable exception;
	public ErrorArg error;
	public int status;
	public IntKeyMap unclosedConnMap;
	public IntKeyMap unclosedStmtMap;
	public int customLeak;

	public long wclientId;
	public int userAgent;
	public String custid;
	public int referer;
	public String login;
	public String origin_url;
	public String remoteAddr;
	public boolean remoteAddrIPv6;
	public int remoteIp;
	public String http_method;
	public String http_host;
	public int http_host_hash;
	public String http_url;
	public String http_query;
	public String http_content_type;
	public MapValue fields;

	public int sql_count;
	public int sql_time;
	public int rs_count;
	public long rs_time;
	public int dbc_time;
	public int method_count;
	public int method_time;
	/** the statement running now, or null */
	public SqlStepX sql;
	public String sqlText;
	public Sid sid;

	public int httpc_count;
	public int httpc_time;
	/** hash of the URL of the HTTP call running now, 0 when none */
	public int active_httpc_hash;
	public String httpc_url;
	public String httpc_host;
	public int httpc_host_hash;
	public int httpc_port;
	public int httpc_stime;

	/** mode (ConfTrace._trace_collecting_mode): 2 circular, 3 large, 4 split, else normal */
	public TraceContext(int mode) {
		switch (mode) {
		case 2:
			profile = new ProfileCircularCollector();
			break;
		case 3:
			profile = new ProfileLargeCollector();
			break;
		case 4:
			profile = new ProfileSplitTxCollector(this);
			break;
		default:
			profile = new ProfileNormalCollector();
		}
		Configure conf = Configure.getInstance();
		trace_active_transaction_yellow_time = conf.trace_active_transaction_yellow_time;
		trace_active_transaction_red_time = conf.trace_active_transaction_red_time;
		startTime = System.currentTimeMillis();
	}

	/** The one context a start that sampling leaves out gets; it records nothing. */
	public static TraceContext sampling() {
		return FAKE;
	}

	public boolean isFake() {
		return this == FAKE;
	}

	public static boolean isActivated(TraceContext ctx) {
		return ctx != null && ctx.closed == false;
	}

	public static boolean isNullOrClosed(TraceContext ctx) {
		return ctx == null || ctx.closed;
	}

	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	public void resetStartTime() {
		startTime = System.currentTimeMillis();
	}

	/** The clock starts at offsetMillis, the parent's elapsed time, which is kept for the link step. */
	public void resetStartTime(int offsetMillis) {
		startTime = System.currentTimeMillis() - offsetMillis;
		parentOffsetTime = offsetMillis;
	}

	public void startResourceBaseline() {
		cpu_sampled = true;
		start_cpu = SysJMX.getCurrentThreadCPU();
		malloc_sampled = true;
		start_malloc = SysJMX.getCurrentThreadAllocBytes();
	}

	/** Extra fields go with the transaction record (TxRecord.fields). */
	public MapValue extraFields() {
		if (fields == null) {
			fields = new MapValue();
		}
		return fields;
	}

	public void setExtraField(String key, Value v) {
		extraFields().put(key, v);
	}

	/** The throwable the transaction ends with becomes its exception. */
	public void handleEndTxErrorStack(Throwable thr) {
		if (thr != null) {
			exception = thr;
		}
	}

	/** index into ActiveTxDumpModel.STATUS: 0 method, 1 sql, 2 http call */
	public int getActiveStatus() {
		if (sql != null)
			return 1;
		if (active_httpc_hash != 0)
			return 2;
		return 0;
	}

	public void close() {
		closed = true;
	}

	/** Drops what the ended transaction held, once its profile has been handed over. */
	public void reset() {
		profile = ProfileNullCollector.instance;
		fields = null;
		sql = null;
		exception = null;
		error = null;
		unclosedConnMap = null;
		unclosedStmtMap = null;
	}
}
