package com.ralvelor.s32ds.debug.ide.s32debugger.group.launch;

import com.ralvelor.s32ds.debug.ide.core.DebuggerCoreActivator;
import com.ralvelor.s32ds.debug.ide.s32debugger.group.internal.launch.S32DebuggerGroupLaunchMessages;
import com.ralvelor.s32ds.debug.ide.s32debugger.group.launch.S32DebuggerSingleLaunchElement.ActionAfterLaunch;
import com.ralvelor.s32ds.ext.rcp.statushandlers.RcpStatusHandler;
import com.ralvelor.s32ds.ext.rcp.statushandlers.RcpStatusHandlers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("restriction")
public class S32DebuggerGroupLaunchConfigurationDelegate extends LaunchConfigurationDelegate implements RcpStatusHandler{
	public static final String DEFAULT_MODE = "default"; //$NON-NLS-1$
	public static final String ATTR_MODE = "mode"; //$NON-NLS-1$
	public static final String ATTR_NAME = "name"; //$NON-NLS-1$
	public static final String ATTR_ENABLED = "enabled"; //$NON-NLS-1$
	public static final String ATTR_ACTION = "action"; //$NON-NLS-1$
	public static final String ATTR_ACTION_PARAM = "actionParam"; //$NON-NLS-1$
	
	public static final String MULTI_LAUNCH_CONSTANTS_PREFIX = "com.ralvelor.s32ds.debug.ide.s32debugger.groupLaunch"; //$NON-NLS-1$
	
	public static final String PLUGIN_ID = "com.ralvelor.s32ds.debug.ide.s32debugger.group.launch"; //$NON-NLS-1$

	private static final String DEBUG_SESSION_STATUS_HANDLER_ID    = "com.freescale.s32ds.cdt.debug.debugSessionStatusHandler";	
	private static final String DUMMY_VALUE_STATUS = "dummy value";
	private static final int USE_NEW_SESSION = 0;
	
	private static final Object GROUP_CHANGING_SYNCHRONIZER = new Object();
	private static final Object GROUP_WAITING_SYNCHRONIZER = new Object();
	private static final Object TERMINATION_SYNCHRONIZER = new Object();
	private static final Object RUN_SYNCHRONIZER = new Object();
	
	private static volatile S32DebuggerGroupLaunch groupLaunch;
	private static volatile Thread groupThread;
	
	
	private static boolean preLaunchCheckPassed;
	/** when is group in action strictly defined methods capable to interrupt the group? */
	private static volatile boolean canBeInterrupted;
	
	private static String configurationNameToReachBP;	
	
	private static final int SUBMONITOR_WORK = 100;

	
	private static String TEMP_BREAKPOINTS = "org.eclipse.cdt.debug.core.cFunctionBreakpointMarker"; //$NON-NLS-1$
	
	@Override
	protected void buildProjects(IProject[] projects, IProgressMonitor monitor)
			throws CoreException {
	}

	@Override
	public boolean buildForLaunch(ILaunchConfiguration configuration,
			String mode, IProgressMonitor monitor) throws CoreException {
			return false;
	}
	
	public static boolean hasLaunchRunning(){
		if (groupLaunch!=null)
			return true;
		else
			return false;
	}
	
	@Override
	public void launch(ILaunchConfiguration configuration, String mode,
  		 	ILaunch launch, IProgressMonitor monitor) throws CoreException {
		
		synchronized (RUN_SYNCHRONIZER) {
			
			SubMonitor subMonitor = SubMonitor.convert(monitor, SUBMONITOR_WORK);
			try {
				// Recorded first, so terminateGroup, setTerminated and the INFO status handler can
				// interrupt this thread while it waits in postLaunchAction, and the finally block
				// ends the group after any failure; a flag left set by an earlier run is cleared.
				canBeInterrupted = false;
				groupThread = Thread.currentThread();
				
				List<S32DebuggerSingleLaunchElement> launches = createLaunchElements(configuration, new ArrayList<S32DebuggerSingleLaunchElement>());
				
				// groupLaunch is expected to be set by getLaunch before launch runs; the quantity
				// counts enabled elements only, including ones later skipped because their
				// configuration is not found.
				groupLaunch.setSingleLaunchesQuantity(launches.size());
				// Function breakpoints of this marker type are removed before any element starts,
				// so none left from an earlier group run can stop the new one.
				IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints();
				for (IBreakpoint breakpoint : breakpoints) {
					if(breakpoint.getMarker().getType().equals(TEMP_BREAKPOINTS))
						breakpoint.delete();
				}
				
				for (S32DebuggerSingleLaunchElement sLaunch : launches) {
					ILaunchConfiguration conf = findLaunch(sLaunch.launchName);
					
					String localMode = null;
					if (conf!=null) {
						if (sLaunch.launchMode!=null && !DEFAULT_MODE.equals(sLaunch.launchMode))
							localMode = sLaunch.launchMode;
						else 
							localMode = mode;
					}
					else {
						groupLaunch.skipSingleLaunch();
						continue;
					}
					
					// The mode is the element's own mode unless it is null or "default", in which
					// case the group's mode is used.
					if (!conf.supportsMode(localMode))
						throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, NLS.bind(S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_wrong_launch_started, conf.getName())));
					// An element naming the group configuration itself would start the group again
					// inside its own launch, so it is rejected.
					if (configuration.getName().equals(conf.getName()))
						throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, NLS.bind(S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_wrong_launch_started, conf.getName())));
					
					ILaunch actualLaunch;
					
					// synchronized block for terminating group in any time when some of group elements are in processing
					synchronized (GROUP_CHANGING_SYNCHRONIZER) {						
						// groupLaunch may be set to null or terminated by another thread between
						// elements; starting a further element then is skipped by leaving the
						// loop.
						if (groupLaunch!=null && !groupLaunch.isTerminated()) {							
							groupLaunch.addLaunch(conf.getName());
							// Store name of the configuration on which run mode have to stop on any breakpoint
							if (ActionAfterLaunch.ACTION_WAIT_FOR_STOP_ON_BP.equals(sLaunch.actionAfterLaunch))
								configurationNameToReachBP = conf.getName();
							else
								configurationNameToReachBP = null;
							// The element is started while holding GROUP_CHANGING_SYNCHRONIZER, so
							// terminateGroup cannot run halfway through adding it to the group.
							actualLaunch = conf.launch(localMode, new NullProgressMonitor());
							if (groupLaunch!=null) {
								// It is necessary to check is actual launch already finished.
								if (!ActionAfterLaunch.ACTION_WAIT_FOR_TERMINATION.equals(sLaunch.actionAfterLaunch) && actualLaunch.isTerminated()) {
									// An element that ends at once without being meant to wait for
									// termination is taken as a failed start, and the whole group
									// is ended.
									groupLaunch.terminateIndirectly();
									groupLaunch = null;
									break;
								}
								
								groupLaunch.addRunningLaunch(actualLaunch);
								groupLaunch.launchChanged(actualLaunch);
							}
							DebugUIPlugin.getDefault().getLaunchConfigurationManager().setRecentLaunch(launch);
						}else
							break;	
						// The flag is set from the end of the launch, under the lock that
						// terminateGroup holds, to the end of postLaunchAction, so other threads
						// interrupt this thread only while it goes to or sleeps there, not while it
						// launches.
						canBeInterrupted = true; 
					}
				
					// this section will wait for performing action 
					// sub-launch could be terminated in this moment 
					// than synchronized block has to based on the groupLaunch not on actualLaunch
					synchronized (GROUP_WAITING_SYNCHRONIZER) {
						// current group could be terminated at this time, with termination of actual launch
						// we have to skip post launch action processing
						if (groupLaunch==null || groupLaunch.isTerminated())
							break;
						postLaunchAction(actualLaunch, sLaunch.actionAfterLaunch, sLaunch.launchActionData, subMonitor);
						canBeInterrupted = false;
					}	
				}
				
				groupThread = null;
			}catch(final DebugException ex) {
				DebugUIPlugin.getStandardDisplay().asyncExec(() -> ErrorDialog.openError(DebugUIPlugin.getShell(), S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_error_title, null, ex.getStatus()));
			}catch(Exception ex) {
				DebugUIPlugin.getStandardDisplay().asyncExec(() -> ErrorDialog.openError(DebugUIPlugin.getShell(), S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_error_title, S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_debugger_error, new Status(IStatus.ERROR, PLUGIN_ID, ex.getMessage())));
			}
			finally {
				// do not perform terminating twice when groupChanges already terminated launch group
				if (groupThread!=null) {
					groupThread = null;
					if (groupLaunch!=null)
						groupLaunch.terminateIndirectly();
					groupLaunch = null;
				}
					
				subMonitor.worked(SUBMONITOR_WORK);
				subMonitor.done();
			}
		}
	}
	
	/**
	 * Attributes have keys of the form prefix.index.suffix; each index that has a name attribute
	 * becomes one element, stored at that index so the list order follows the indices, not the map
	 * order. For example prefix.2.name gives an element at position 2, with gaps filled by null.
	 */
	private List<S32DebuggerSingleLaunchElement> createLaunchElements(ILaunchConfiguration configuration, List<S32DebuggerSingleLaunchElement> launchesList)
	{
		try {
			Map<?, ?> attrs = configuration.getAttributes();
			for(Iterator<?> iterator = attrs.keySet().iterator(); iterator.hasNext();) {
				String attr = (String) iterator.next();
				try{
					if (attr.startsWith(MULTI_LAUNCH_CONSTANTS_PREFIX)) {
						// The +1 skips the dot after the prefix; a key without a further dot makes
						// indexOf return -1 and substring throw, which is logged and the key
						// ignored.
						String launchAttribute = attr.substring(MULTI_LAUNCH_CONSTANTS_PREFIX.length()+1); 
						int dotPos = launchAttribute.indexOf('.');
						String launchNum = launchAttribute.substring(0, dotPos);
						int i = Integer.parseInt(launchNum);
						String attrSuffix = launchAttribute.substring(dotPos+1);
						if (ATTR_NAME.equals(attrSuffix)){
							S32DebuggerSingleLaunchElement sLaunch = new S32DebuggerSingleLaunchElement();
							sLaunch.launchName = (String) attrs.get(attr);
							
							// Retrieved part of the launch action information
							Object actionData = null;
							String actionStr = (String) attrs.get(getClassifier(i, ATTR_ACTION));
							ActionAfterLaunch action = null;
							try {
								// A missing or unknown action string falls back to ACTION_NONE.
								action = ActionAfterLaunch.valueOf(actionStr);
							}catch(Exception e) {
								action = ActionAfterLaunch.ACTION_NONE;
							}
							if (ActionAfterLaunch.ACTION_DELAY==action) {
								try {
									// A delay that is not a number leaves actionData null, and
									// postLaunchAction then skips the delay.
									actionData = Integer.parseInt((String) attrs.get(getClassifier(i, ATTR_ACTION_PARAM)));
								}catch(NumberFormatException ex) {
									DebuggerCoreActivator.getInstance().logError(ex.getMessage());
								}
							}
							
							sLaunch.actionAfterLaunch = action;
							sLaunch.launchActionData = actionData;
							
							sLaunch.launchMode = (String) attrs.get(getClassifier(i,ATTR_MODE));
							// An absent enabled attribute parses to false, so that element is
							// dropped below.
							sLaunch.launchEnabled = Boolean.parseBoolean((String) attrs.get(getClassifier(i, ATTR_ENABLED)));
							sLaunch.lcData = configuration;
							while (i>=launchesList.size())
								launchesList.add(null);
							launchesList.set(i, sLaunch);
						}
							
					}
				}catch(Exception ex) {
					//Log exception, no more for now
					DebuggerCoreActivator.getInstance().logError(ex.getMessage());
				}
			}
		}catch (CoreException ex) {
		    //Log exception, no more for now
			DebuggerCoreActivator.getInstance().logError(ex.getMessage());
		}
		
		// Walking backwards keeps the remaining indices valid while removing; a null gap left by
		// missing indices is dropped like a disabled element.
		for (int i = launchesList.size()-1; i>=0; i--) {
			if (launchesList.get(i)==null || !launchesList.get(i).launchEnabled)
				launchesList.remove(i);
		}
		return launchesList;
	}

	private String getClassifier(int i, String suffix) {
		return new StringBuilder(MULTI_LAUNCH_CONSTANTS_PREFIX) 
				.append('.')
				.append(i)
				.append('.')
				.append(suffix)
				.toString();
	}

	/**
	 * Returns the first configuration with this exact name, or null when none exists.
	 */
	private ILaunchConfiguration findLaunch(String name) throws CoreException {
		ILaunchConfiguration[] configs = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations();
		for (ILaunchConfiguration lConf : configs) {
			if (lConf.getName().equals(name))
				return lConf;
		}
		
		return null;
	}

	private void postLaunchAction(ILaunch subLaunch, ActionAfterLaunch action, Object actionParam, IProgressMonitor monitor) throws DebugException {
		
		boolean interrupted=false;
		switch(action) {
			case ACTION_NONE:
				break;
			case ACTION_WAIT_FOR_STOP_ON_BP:
				monitor.subTask(S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_progress_action_waiting_for_stop_on_bp);
				// The loop ends when the INFO handler clears configurationNameToReachBP and
				// interrupts this thread, or at once when the group is ended and interrupts it; a
				// full 30 second sleep without interruption is treated as the breakpoint never
				// being reached.
				while (!interrupted && !groupThread.isInterrupted() && configurationNameToReachBP!=null) {
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						interrupted = true;
					}
					if (!interrupted) {
						monitor.subTask(""); //$NON-NLS-1$
						throw new DebugException(new Status(IStatus.ERROR, PLUGIN_ID, S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_error_no_stop_bp));
					}
				}
				monitor.subTask(""); //$NON-NLS-1$
				break;
			case ACTION_WAIT_FOR_TERMINATION:
				monitor.subTask(S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_progress_action_waiting_for_termination + " " + subLaunch.getLaunchConfiguration().getName()); //$NON-NLS-1$
				// Polls once a second until the element ends or the group thread is interrupted.
				while (!subLaunch.isTerminated() && !interrupted && !groupThread.isInterrupted()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						interrupted=true;
					}
				}
				monitor.subTask(""); //$NON-NLS-1$
				break;
			case ACTION_DELAY:
				Integer waitSecs = (Integer) actionParam;
				if (waitSecs!=null) {
					monitor.subTask(NLS.bind(S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_progress_action_delaying, waitSecs.toString()));
					try {
						// waitSecs is in seconds; for example 5 gives a 5000 ms sleep. An
						// interrupt ends the delay early.
						Thread.sleep(waitSecs * 1000);
					} catch (InterruptedException e) {
					}
					monitor.subTask("");
				}
				break;
			default:
				assert false : S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_action_wrong_type;	
		}
	}

	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode)
			throws CoreException {
		
		//previous instance is running we have ask user about further step
		if (groupLaunch!=null) {
			
			// The status only carries the request to the session status handler; the answer is
			// read as an int, where USE_NEW_SESSION means end the running group.
			IStatus status = new Status(IStatus.OK, DUMMY_VALUE_STATUS, "");
			int userChoice = (int) RcpStatusHandlers.handleStatus(DEBUG_SESSION_STATUS_HANDLER_ID,status, configuration);
			
			boolean newSession = USE_NEW_SESSION == userChoice;
			//user does want keep current debug group
			if (!newSession) {
				// Cleared so preLaunchCheck rejects this launch after the null return.
				preLaunchCheckPassed = false;
				return null;
			}
			//user wants to terminated current debug group before starting new	
			else {
				synchronized (TERMINATION_SYNCHRONIZER) {
					if (groupLaunch!=null)
						terminateGroup(groupLaunch);
				}
			}
		}
		
		synchronized (RUN_SYNCHRONIZER) {
			//create a new group debug session
			groupLaunch = new S32DebuggerGroupLaunch(configuration, mode);
			preLaunchCheckPassed = true;
			return groupLaunch;
		}
	}
	
	/**
	 * ERROR from an element of the current group ends the whole group; INFO reports a stop on a
	 * breakpoint.
	 */
	public Object handleStatus(IStatus status, Object source) throws CoreException {
		ILaunch launch = (ILaunch) source;
		switch(status.getSeverity()) {
			case IStatus.ERROR :
				// critical synchronized section
				synchronized (TERMINATION_SYNCHRONIZER) {
					
					if (groupLaunch==null || !groupLaunch.hasLaunch(launch)) {
						// multi session has been terminated before, nothing has to happen
						return false;
					}
					else {
						// It is necessary to terminate multi launch when terminating individual group elements
						terminateGroup(groupLaunch);
					}
				}
					
				return true;
				
			case IStatus.INFO:
				
				if (configurationNameToReachBP !=null ) {
					synchronized(GROUP_CHANGING_SYNCHRONIZER) {
						if (configurationNameToReachBP.equals(launch.getLaunchConfiguration().getName())) {
							// The interrupt is done on a new thread, so this handler does not
							// block on the group thread's work while holding
							// GROUP_CHANGING_SYNCHRONIZER.
							new Thread(() -> {
								configurationNameToReachBP = null;
								if (groupThread!=null && canBeInterrupted) {
									groupThread.interrupt();
								}
							}).start();
						}
					}
				}
				
			// The INFO case falls through here and always returns false.
			default: 
				return false;
		}
	}
	
	/**
	 * Set terminate indirectly regarding own semaphore
	 */
	static void setTerminated() {
		synchronized(TERMINATION_SYNCHRONIZER) {
			if (groupLaunch!=null) {
				// Clearing groupLaunch makes the launch loop leave at its next check.
				groupLaunch = null;
				
				new Thread(() -> {
				if (groupThread!=null && canBeInterrupted)
					groupThread.interrupt();
				}).start();
			}
		}
	}
	
	@Override
	public boolean preLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException { 
		// Set by getLaunch; false when the user chose to keep the running group, which cancels
		// this launch.
		if (!preLaunchCheckPassed) {
			SubMonitor subMonitor = SubMonitor.convert(monitor, SUBMONITOR_WORK);
			subMonitor.worked(SUBMONITOR_WORK);
			subMonitor.done();
			return false;
		}	
		return super.preLaunchCheck(configuration, mode, monitor);
	}
	
	private void terminateGroup(S32DebuggerGroupLaunch launchToTerminate) {
		synchronized (GROUP_CHANGING_SYNCHRONIZER) {
			// we call .interrupt() only, when we are absolutely sure, that group
			// is waiting somewhere inside the specified methods on purpose
			if (groupThread!=null && canBeInterrupted) {
				groupThread.interrupt();
			}
			
			// Taking GROUP_WAITING_SYNCHRONIZER waits for any post-launch action to finish after
			// the interrupt, so the group is not ended while an element is mid-action.
			synchronized (GROUP_WAITING_SYNCHRONIZER) {
				if (!launchToTerminate.isTerminated()) {
					// set group to be terminated indirectly
					groupLaunch = null;
					launchToTerminate.terminateIndirectly();
				}
			}
		}
	}
	
	public static boolean isConfigurationTypeIsSuitableForGroup(String configId) {
		if (	"com.ralvelor.s32ds.debug.ide.s32debugger.core.s32DebuggerLaunchConfigurationType".equals(configId) //$NON-NLS-1$
				||
			"com.ralvelor.s32ds.debug.ide.s32debugger.flash.core.s32DebuggerFlashProgrammerLaunchConfigurationType".equals(configId) //$NON-NLS-1$
		)
			return true;
		else
			return false;
	}

	
}
