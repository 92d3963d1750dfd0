/*
 * Holds the user-visible texts for group debug launches: the action names, progress labels, errors
 * and new-or-keep session prompts. Each public static field is filled from a properties bundle
 * when the class loads, so callers read the fields directly and never create an instance.
 */
package com.ralvelor.s32ds.debug.ide.s32debugger.group.internal.launch;

import org.eclipse.osgi.util.NLS;

/**
 * Auxiliary class that implements handling messages.
 *
 */
public class S32DebuggerGroupLaunchMessages {

    /**
     * Names a messages.properties resource in this package; it must keep this path for the fields
     * to be filled.
     */
    private static final String BUNDLE_NAME = "com.ralvelor.s32ds.debug.ide.s32debugger.group.internal.launch.messages";//$NON-NLS-1$

    private S32DebuggerGroupLaunchMessages() {
    }
  
    /**
     * Each field name must match a key in the bundle exactly, so renaming a field needs the same
     * rename of its key.
     */
    public static String S32DebuggerGroupLaunch_action_none;
    public static String S32DebuggerGroupLaunch_action_wait_for_termination;
    public static String S32DebuggerGroupLaunch_action_wait_for_stop_on_bp;
    public static String S32DebuggerGroupLaunch_action_delay;
    public static String S32DebuggerGroupLaunch_action_wrong_type;
    public static String S32DebuggerGroupLaunch_action_delay_value;


    public static String S32DebuggerGroupLaunch_progress_action_waiting_for_termination;
    public static String S32DebuggerGroupLaunch_progress_action_waiting_for_stop_on_bp;
    public static String S32DebuggerGroupLaunch_progress_action_delaying;

    public static String S32DebuggerGroupLaunch_wrong_launch_started;
    public static String S32DebuggerGroupLaunch_wrong_launch_mode;

    public static String S32DebuggerGroupLaunch_error_title;
    public static String S32DebuggerGroupLaunch_debugger_error;
    public static String S32DebuggerGroupLaunch_error_no_stop_bp;

    public static String S32DebuggerGroupLaunch_session_title;
    public static String S32DebuggerGroupLaunch_session_question;
    public static String S32DebuggerGroupLaunch_session_new;
    public static String S32DebuggerGroupLaunch_session_keep;


  
    static {
        // Runs once on class load and assigns each public static String field the bundle value
        // whose key equals the field name.
        NLS.initializeMessages(BUNDLE_NAME, S32DebuggerGroupLaunchMessages.class);
    }
}
