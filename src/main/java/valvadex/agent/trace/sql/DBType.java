package valvadex.agent.trace.sql;

/** Names of the database kinds, by the code a connection's sid carries. */
public class DBType {
	static final String[] NAMES = { "unknown", "oracle", "mysql", "mssql", "postgresql", "db2" };

	public static String getString(int dbtype) {
		return dbtype > 0 && dbtype < NAMES.length ? NAMES[dbtype] : NAMES[0];
	}
}
