package valvadex.util;

import java.util.regex.Pattern;

/** A name pattern in which '*' stands for any text, e.g. "/static/*" or "*.css". */
public class StrMatch {
	private final Pattern pattern;

	public StrMatch(String pattern) {
		String[] parts = pattern.split("\\*", -1);
		StringBuilder re = new StringBuilder(Pattern.quote(parts[0]));
		for (int i = 1; i < parts.length; i++)
			re.append(".*").append(Pattern.quote(parts[i]));
		this.pattern = Pattern.compile(re.toString());
	}

	public boolean include(String target) {
		return target != null && pattern.matcher(target).matches();
	}
}
