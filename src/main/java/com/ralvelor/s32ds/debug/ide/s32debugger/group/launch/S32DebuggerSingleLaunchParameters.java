package com.ralvelor.s32ds.debug.ide.s32debugger.group.launch;

class S32DebuggerSingleLaunchParameters {
	enum ActionAfterLaunch {
		ACTION_NONE,
		ACTION_WAIT_FOR_TERMINATION,
		ACTION_DELAY
	};
	
	boolean launchEnabled;
	/** Launch configuration name. */
	String launchName;
	/**
	 * Launch mode to start this configuration in.
	 */
	String launchMode;
	ActionAfterLaunch actionAfterLaunch;
	/**
	 * Extra data for the chosen action after launch; its type is not fixed here.
	 */
	Object launchActionData;
}
