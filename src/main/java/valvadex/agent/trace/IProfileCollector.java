package valvadex.agent.trace;

import valvadex.lang.step.Step;

/** Holds the steps of one transaction's profile. */
public interface IProfileCollector {
	void add(Step step);

	/** false for the collector of a context that records nothing */
	boolean isReal();

	/** the newest n steps held, oldest first */
	Step[] getLastSteps(int n);

	/** every step held, oldest first: what the profile sends at the end */
	Step[] getSteps();
}
