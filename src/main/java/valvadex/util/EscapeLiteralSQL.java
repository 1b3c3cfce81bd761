package valvadex.util;

/**
 * Replaces the literal values of a SQL text, quoted strings and numbers, with '?', e.g.
 * "where id=10 and name='a'" becomes "where id=? and name=?".
 */
public class EscapeLiteralSQL {
	private final String sql;
	private final StringBuilder parsed = new StringBuilder();

	public EscapeLiteralSQL(String sql) {
		this.sql = sql;
	}

	public void process() {
		parsed.setLength(0);
		int n = sql.length();
		for (int i = 0; i < n; i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				for (i++; i < n; i++) {
					if (sql.charAt(i) != '\'')
						continue;
					// '' inside a string is an escaped quote
					if (i + 1 < n && sql.charAt(i + 1) == '\'')
						i++;
					else
						break;
				}
				parsed.append('?');
			} else if (Character.isDigit(c) && (i == 0 || !isWordChar(sql.charAt(i - 1)))) {
				while (i + 1 < n && (Character.isDigit(sql.charAt(i + 1)) || sql.charAt(i + 1) == '.'))
					i++;
				parsed.append('?');
			} else {
				parsed.append(c);
			}
		}
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.' || c == '@' || c == ':';
	}

	public String getParsedSql() {
		return parsed.toString();
	}
}
