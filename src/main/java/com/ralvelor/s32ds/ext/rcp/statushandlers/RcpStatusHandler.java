package com.ralvelor.s32ds.ext.rcp.statushandlers;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * A handler contributed under an id to the statusHandlers extension point of this bundle; it
 * answers the statuses that {@link RcpStatusHandlers} passes to that id.
 *
 */
public interface RcpStatusHandler {

	/**
	 * @param status the status to handle
	 * @param source the object that the status is about
	 * @return the handler's answer
	 */
	Object handleStatus(IStatus status, Object source) throws CoreException;
}
