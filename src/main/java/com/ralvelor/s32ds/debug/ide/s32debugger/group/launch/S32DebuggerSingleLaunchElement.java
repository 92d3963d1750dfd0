package com.ralvelor.s32ds.debug.ide.s32debugger.group.launch;

import org.eclipse.debug.core.ILaunchConfiguration;

class S32DebuggerSingleLaunchElement {
	/**
	 * The tests write these constant names, such as ACTION_DELAY, as the stored action value of a
	 * member.
	 */
	enum ActionAfterLaunch {
		ACTION_NONE,
		ACTION_WAIT_FOR_TERMINATION,
		ACTION_DELAY,
		ACTION_WAIT_FOR_STOP_ON_BP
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
	/** The group configuration that lists this element. */
	ILaunchConfiguration lcData;
}
