package com.ralvelor.s32ds.ext.rcp.statushandlers;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

/**
 * Passes statuses to the handlers contributed to the statusHandlers extension point.
 *
 */
public final class RcpStatusHandlers {

	private static final String EXTENSION_POINT_ID = "com.ralvelor.s32ds.debug.ide.s32debugger.group.launch.statusHandlers"; //$NON-NLS-1$

	private RcpStatusHandlers() {
	}

	/**
	 * Passes the status to the handler contributed under the given id.
	 *
	 * @param handlerId id of the handler's contribution
	 * @param status the status to handle
	 * @param source the object that the status is about
	 * @return the handler's answer, or {@code null} when no handler has that id
	 */
	public static Object handleStatus(String handlerId, IStatus status, Object source) throws CoreException {
		// The first contribution with a matching id answers; later ones with the same id are never
		// asked. A new handler instance is created on every call.
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT_ID)) {
			// The handlerId must not be null. Contributions without an id never match.
			if (handlerId.equals(element.getAttribute("id"))) { //$NON-NLS-1$
				// Fails with a CoreException when the class cannot be created, and with a
				// ClassCastException when it does not implement RcpStatusHandler.
				RcpStatusHandler handler = (RcpStatusHandler) element.createExecutableExtension("class"); //$NON-NLS-1$
				return handler.handleStatus(status, source);
			}
		}
		return null;
	}
}
