package valvadex.notice;

/** The errors the agent reports for resources a transaction left open. */
public class VALVADEX_ERROR extends Error {
	public static final VALVADEX_ERROR connection_not_close = new VALVADEX_ERROR("Connection not closed");
	public static final VALVADEX_ERROR stmt_not_close = new VALVADEX_ERROR("Statement not closed");
	public static final VALVADEX_ERROR custom_leak = new VALVADEX_ERROR("Resource not closed");

	public VALVADEX_ERROR(String message) {
		super(message);
	}
}
