/*
 * Checks which step indexes a TraceContext's profile keeps once trace_step_max_count is exceeded,
 * for modes 1 to 4, and restores the setting afterwards.
 */
package valvadex.agent.trace;

import static org.junit.Assert.*;

import org.junit.Test;

import valvadex.agent.conf.ConfTrace;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.Step;

public class ProfileCollectorTest {
	/** indexes of the steps kept after adding n steps with trace_step_max_count=3 */
	static String kept(int mode, int n) {
		// The indexes are joined with no separator, so "01234567891011" means indexes 0 through
		// 11.
		TraceContext ctx = new TraceContext(mode);
		for (int i = 0; i < n; i++)
			ctx.profile.add(new MessageStepX());
		StringBuilder sb = new StringBuilder();
		for (Step s : ctx.profile.getSteps())
			sb.append(s.index);
		return sb.toString();
	}

	@Test
	public void atStepMaxCount() {
		int max = ConfTrace.trace_step_max_count;
		ConfTrace.trace_step_max_count = 3;
		try {
			// With a max of 3 and 5 steps: mode 1 keeps the first three, mode 2 the last three,
			// mode 3 all five, and mode 4 the last two. With 14 steps, mode 3 keeps twelve, four
			// times the max.
			assertEquals("012", kept(1, 5));
			assertEquals("234", kept(2, 5));
			assertEquals("01234", kept(3, 5));
			assertEquals("01234567891011", kept(3, 14));
			assertEquals("34", kept(4, 5));
		} finally {
			ConfTrace.trace_step_max_count = max;
		}
	}
}
