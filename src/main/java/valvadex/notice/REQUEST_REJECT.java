package valvadex.notice;

/** Thrown to end a transaction that was rejected. */
public class REQUEST_REJECT extends Error {
	public REQUEST_REJECT(String message) {
		super(message);
	}
}
