/*
 * The summary of an ended transaction, carried in a ProfilePack; for a split part DataProfileAgent
 * sets only txid, txName and service.
 */
package valvadex.lang.service;

import java.io.Serializable;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/** The summary of one ended transaction, sent in its ProfilePack. */
public class TxRecord implements Serializable {
	/**
	 * Every split part of one transaction carries the same txid.
	 */
	public long txid;
	public String txName;
	/** hash of the service name */
	public int service;
	public long endTime;
	public int elapsed;
	/**
	 * The error id StatError.addError builds as a composite of the hashes of the error's class
	 * name and message.
	 */
	public long error;
	public int errorLevel;
	public String error_class;
	public String error_message;

	public long wclientId;
	public int cipher;
	public int userAgent;
	public String custid;
	public int domain;
	public int referer;
	public int ipaddr;
	public String originUrl;
	public String appctx;

	public long mtid;
	public int mdepth;
	public long mcaller;
	public long mcallerStepId;
	public long mcaller_pcode;
	public int mcaller_okind;
	public int mcaller_oid;

	public int cpuTime;
	public long malloc;
	public int sqlCount, sqlTime;
	public int sqlFetchCount, sqlFetchTime;
	public int dbcTime;
	public int methodCount, methodTime;
	public int httpcCount, httpcTime;

	/**
	 * The extra fields put on the context through TraceContext.setExtraField.
	 */
	public MapValue fields;

	public String toString() {
		return Value.fieldsOf(this);
	}
}
