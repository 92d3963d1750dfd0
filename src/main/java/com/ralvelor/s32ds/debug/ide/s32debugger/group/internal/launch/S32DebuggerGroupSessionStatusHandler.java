package com.ralvelor.s32ds.debug.ide.s32debugger.group.internal.launch;

import com.ralvelor.s32ds.ext.rcp.statushandlers.RcpStatusHandler;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;

/**
 * Asks the user whether the running debugger group ends so that the group configuration given
 * as source can start. Answers the index of the button pressed: 0 ends the running group, any
 * other value keeps it.
 *
 */
@SuppressWarnings("restriction")
public class S32DebuggerGroupSessionStatusHandler implements RcpStatusHandler {

	/**
	 * The source must be an ILaunchConfiguration, since its name goes into the question; anything
	 * else fails with a ClassCastException.
	 */
	@Override
	public Object handleStatus(IStatus status, Object source) {
		// An array lets the lambda, run on the UI thread, hand back the pressed button. Button 0
		// is also the default, so Enter ends the running group.
		int[] choice = new int[1];
		// The caller is a launch job, so the dialog is opened in the UI thread and waited for.
		DebugUIPlugin.getStandardDisplay().syncExec(() -> choice[0] = new MessageDialog(DebugUIPlugin.getShell(),
				S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_session_title, null,
				NLS.bind(S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_session_question, ((ILaunchConfiguration) source).getName()),
				MessageDialog.QUESTION, 0,
				S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_session_new,
				S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_session_keep).open());
		// Closing the dialog without a button gives a value other than 0, so it keeps the running
		// group.
		return choice[0];
	}
}
