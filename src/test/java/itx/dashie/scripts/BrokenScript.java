package itx.dashie.scripts;

import itx.dashie.db.model.ScriptExecuteStatus;

/**
 * A loader script for the tests whose status check always fails; ScriptRunner meets it before
 * CountingScript and must still run that one.
 */
public class BrokenScript extends BaseLoaderScript {

	@Override
	public String getShortDescription() {
		return "Fails its status check";
	}

	@Override
	public String getLongDescription() {
		return getShortDescription();
	}

	@Override
	public boolean doUpdate(ScriptExecuteStatus ses) {
		throw new IllegalStateException("broken status check");
	}

	@Override
	public void run() {
	}
}
