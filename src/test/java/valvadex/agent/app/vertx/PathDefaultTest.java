/*
 * PathDefault.parse takes the first vertx_context_path_depth segments of a URL and returns them
 * when they are in vertx_context_path_set, or null otherwise. For example, depth 2 gives
 * "/shop/cart" for "/shop/cart/1", which is not in the set. contextNames lists the set in the
 * order it was configured.
 */
package valvadex.agent.app.vertx;

import static org.junit.Assert.*;

import org.junit.Test;

import valvadex.agent.Configure;

public class PathDefaultTest {
	@Test
	public void contextPathByDepthAndSet() {
		Configure conf = Configure.getInstance();
		conf.vertx_context_path_set = conf.toStringSet("/app/api,/shop", ",");
		PathDefault p = new PathDefault();
		// Depth is changed between calls on the same parser, so parse reads the current value each
		// time.
		conf.vertx_context_path_depth = 2;
		assertEquals("/app/api", p.parse(0, "/app/api/x/y", null));
		assertNull(p.parse(0, "/shop/cart/1", null));
		conf.vertx_context_path_depth = 1;
		assertEquals("/shop", p.parse(0, "/shop/cart", null));
		assertEquals("/shop", p.parse(0, "/shop", null));
		assertNull(p.parse(0, "/app/api/x", null));
		assertArrayEquals(new String[] { "/app/api", "/shop" }, p.contextNames());
	}
}
