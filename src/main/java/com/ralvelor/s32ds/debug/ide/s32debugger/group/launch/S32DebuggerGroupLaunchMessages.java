/*
 * Holds the localized texts for the group launch: a static initializer has NLS fill each public
 * static String field from the messages bundle, matching bundle keys to field names.
 */
package com.ralvelor.s32ds.debug.ide.s32debugger.group.launch;

import org.eclipse.osgi.util.NLS;

public class S32DebuggerGroupLaunchMessages {
	private static final String BUNDLE_NAME = "com.ralvelor.s32ds.debug.ide.s32debugger.group.launch.messages"; 
	
	public static String S32DebuggerGroupLaunch_action_none;
	public static String S32DebuggerGroupLaunch_action_wait_for_termination;
	public static String S32DebuggerGroupLaunch_action_delay;
	public static String S32DebuggerGroupLaunch_action_wrong_type;
	public static String S32DebuggerGroupLaunch_action_waiting_for_termination;
	public static String S32DebuggerGroupLaunch_action_delaying;
	public static String S32DebuggerGroupLaunch_wrong_launch_started;
	public static String S32DebuggerGroupLaunch_wrong_launch_mode;
	public static String S32DebuggerGroupLaunch_error_title;
	public static String S32DebuggerGroupLaunch_debugger_error;
	
	static {	
		// Runs once when the class loads, so every field is set before any code reads it.
		NLS.initializeMessages(BUNDLE_NAME, S32DebuggerGroupLaunchMessages.class);
	}
	
	/**
	 * Private so the class is used only through its static fields.
	 */
	private S32DebuggerGroupLaunchMessages() {
	}
}
