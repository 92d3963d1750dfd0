package com.ralvelor.s32ds.debug.ide.core;

import java.util.Map;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.RuntimeProcess;

/**
 * The process of the GDB server that a member debugger starts in its launch. The newest one is
 * the server that the debugger group asks about and shuts down.
 *
 */
public class S32DSGdbServerProcess extends RuntimeProcess {

	/**
	 * Holds the most recently constructed server. Each constructor replaces it, even while an
	 * earlier server still runs. It is volatile so other threads see the newest one.
	 */
	private static volatile S32DSGdbServerProcess server;

	public S32DSGdbServerProcess(ILaunch launch, Process process, String name, Map<String, String> attributes) {
		super(launch, process, name, attributes);
		server = this;
	}

	/**
	 * @return {@code true} if the GDB server process is alive now
	 */
	public static boolean isServerRunning() {
		// Read once into a local so the null check and the call use the same process, even if a
		// new server is constructed meanwhile.
		S32DSGdbServerProcess current = server;
		return current != null && !current.isTerminated();
	}

	/**
	 * Terminates the GDB server process if it is running.
	 */
	public static void shutdownOnError() {
		// Read once, like in isServerRunning, so a server constructed in between is not the one
		// terminated.
		S32DSGdbServerProcess current = server;
		if (current != null && current.canTerminate()) {
			try {
				current.terminate();
			} catch (DebugException ex) {
				DebuggerCoreActivator.getInstance().logError(ex.getMessage());
			}
		}
	}
}
