package valvadex.agent.counter.meter.tx;

import valvadex.lang.service.TxRecord;

/**
 * The meter of the background transactions, kept apart from the child transactions' one.
 */
public class MeterServiceBackground extends MeterService {
	private static MeterServiceBackground instance;

	public static synchronized MeterServiceBackground getInstance() {
		if (instance == null) {
			instance = new MeterServiceBackground();
		}
		return instance;
	}

	public void add(TxRecord tx) {
		record(tx);
	}
}
