package itx.dashie.scripts;

import java.util.concurrent.atomic.AtomicInteger;

import itx.dashie.db.model.ScriptExecuteStatus;

/**
 * A loader script for the tests: the container's scan finds it, ScriptRunner runs it once (it has
 * no status yet), and it counts its runs.
 */
public class CountingScript extends BaseLoaderScript {

	public static final AtomicInteger runs = new AtomicInteger();

	@Override
	public String getShortDescription() {
		return "Counts its runs";
	}

	@Override
	public String getLongDescription() {
		return getShortDescription();
	}

	@Override
	public boolean doUpdate(ScriptExecuteStatus ses) {
		return ses == null;
	}

	@Override
	public void run() {
		runs.incrementAndGet();
	}
}
