/*
 * Maps a request url to a known context path by cutting it to a configured number of leading
 * segments, returning that prefix only if the configured set contains it, else null.
 */
package valvadex.agent.app.vertx;

import valvadex.agent.Configure;
import valvadex.agent.app.IAppCtx;
import valvadex.agent.trace.TraceContext;

public class PathDefault implements IAppCtx {

	static Configure conf = Configure.getInstance();

	@Override
	public String parse(int hash, String url, TraceContext ctx) {
		if(url==null) 
			return null;
		// Trim the url to its first one or two path segments
		switch (conf.vertx_context_path_depth) {
		case 2:
			// For "/a/b/c", x is 2 and y is 4, giving "/a/b"; without a third slash the url stays
			// whole.
			int x = url.indexOf('/', 1);
			if (x > 0) {
				int y = url.indexOf('/', x + 1);
				if (y > 0) {
					url = url.substring(0, y);
				}
			}
			break;
		// Any depth other than 2 keeps one segment, so "/a/b" becomes "/a"; searching from index 1
		// skips the leading slash.
		default:
			int idx = url.indexOf('/', 1);
			if(idx > 0) {
				url = url.substring(0, idx);
			}
			break;
		}
		
		if(conf.vertx_context_path_set.contains(url)) {
			return url;
		}
		return null;
	}

	@Override
	public void update() {
	}

	@Override
	public String name() {
		return "default";
	}

	@Override
	public String[] contextNames() {

		return conf.vertx_context_path_set.getArray();
	}

}
