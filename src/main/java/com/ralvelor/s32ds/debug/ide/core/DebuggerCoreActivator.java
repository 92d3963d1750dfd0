package com.ralvelor.s32ds.debug.ide.core;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of this bundle; writes the errors of the debugger group to the Eclipse log.
 *
 */
public class DebuggerCoreActivator extends Plugin {

	/**
	 * Set in start and cleared in stop, so getInstance returns null while the bundle is not
	 * started.
	 */
	private static DebuggerCoreActivator instance;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		instance = null;
		super.stop(context);
	}

	public static DebuggerCoreActivator getInstance() {
		return instance;
	}

	/**
	 * Writes an error entry with the given message to the Eclipse log.
	 *
	 * @param message the message of the entry
	 */
	public void logError(String message) {
		getLog().error(message);
	}
}
