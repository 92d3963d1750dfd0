package com.ralvelor.s32ds.debug.ide.s32debugger.group.launch;

import com.ralvelor.s32ds.debug.ide.core.DebuggerCoreActivator;
import com.ralvelor.s32ds.debug.ide.core.S32DSGdbServerProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;

/**
 * Class that extends functionality of {@code Launch} in means of correct processing of launches
 * started by group.
 * Listens to launch events.
 *
 */
public class S32DebuggerGroupLaunch extends Launch implements ILaunchesListener2 {

    /**
     * Map of children launches and their processes.
     */
    private final Map<ILaunch, IProcess[]> launchesProcesses = new HashMap<>();
    
    private final List<ILaunch> currentLaunches = new ArrayList<>();
    
    private final Set<String> currentLaunchesNames = new HashSet<>();

    private final AtomicBoolean terminated;
    
    private int launchesLeftToStart;
    
    private boolean started;
    
    private boolean isExternalServerRunning;

    public S32DebuggerGroupLaunch(ILaunchConfiguration launchConfiguration, String mode) {
        super(launchConfiguration, mode, null);
        getLaunchManager().addLaunchListener((ILaunchesListener2) this);
        this.terminated = new AtomicBoolean(false);
        this.started = false;
        this.launchesLeftToStart = 0;
        // Captured once at creation to decide later whether this group may shut the server down.
        this.isExternalServerRunning = S32DSGdbServerProcess.isServerRunning();
    }
    
    /**
     * Checks if the given launch is currently running as part of this group and
     * its launch configuration name is registered.
     * 
     * @param toCheck The launch to be checked
     * @return {@code true} if the launch is running and its name is registered,
     *         {@code false} otherwise
     */
    public boolean hasLaunch(ILaunch toCheck) {
        if (currentLaunches.contains(toCheck)) {
            // Both the instance and its configuration name must be registered; a launch whose name
            // was cleared by launchTerminated no longer counts.
            if (currentLaunchesNames.contains(toCheck.getLaunchConfiguration().getName())) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Registers the name of a launch belonging to this group.
     * @param launchName Name of the launch configuration
     */
    public void addLaunch(String launchName) {
        currentLaunchesNames.add(launchName);
    }

    /**
     * Adds launch to the set of currently active launches
     * @param runningLaunch Launch to be added
     */
    public void addRunningLaunch(final ILaunch runningLaunch) {
        if (!runningLaunch.isTerminated()) {
            this.launchesProcesses.put(runningLaunch, new IProcess[0]);
            // Newest launches go to the front of the list.
            currentLaunches.add(0, runningLaunch);
        }
        
        // Decremented even if the child already terminated, so a launch that ended at once still
        // counts as started.
        this.launchesLeftToStart--;
    }
    
    
    /**
     * Update the quantity of launches scheduled to start
     * 
     * @param quantity The quantity of launches left to start
     */
    public void setSingleLaunchesQuantity(int quantity) {
        this.launchesLeftToStart = quantity;
        this.started = true;
        super.fireChanged();
    }
    
    
    /**
     * Decrements the quantity of launches left to start, if any are left.
     */
    public void skipSingleLaunch() {
        // Never drops below zero, so canTerminate and launchTerminated stay consistent.
        if (this.launchesLeftToStart > 0) {
            this.launchesLeftToStart--;
        }
    }

    /**
     * Checks if chosen launch is currently running and is part of current launch group.
     *
     * @param launch checked launch
     * @return true if launch is part of current launch group, false otherwise
     */
    private boolean isLaunchChild(final ILaunch launch) {
        for (ILaunch runningLaunch : currentLaunches) {
            if (runningLaunch == launch) {
                return true;
            }
        }
        
        return false;
    }


    @Override
    public boolean isTerminated() {
        return terminated.get();
    }
    
    
    @Override
    public boolean canTerminate() {
        // Termination is offered only after setSingleLaunchesQuantity has run and every scheduled
        // child was started or skipped.
        if (this.started && this.launchesLeftToStart <= 0) {
            return !this.terminated.get();
        }
        
        return false;
    }

    @Override
    public void terminate() throws DebugException {
        if (this.terminated.get()) {
            return;
        }

        // Marks terminated first, so a second call and the listener callbacks stop doing anything.
        clearGroupData();
        S32DebuggerGroupLaunchConfigurationDelegate.setTerminated();      
        super.fireTerminate();
        
        /* Shut down the gdb server, unless it was already running when the group was created. */
        if (!this.isExternalServerRunning) {
            S32DSGdbServerProcess.shutdownOnError();
        }
    }
    
    
    /**
     * Terminates S32DebuggerGroupLaunch indirectly.
     *
     * Unlike {@link #terminate()}, does not notify the configuration delegate. Like it,
     * shuts down the gdb server only if it was not running when the group was created.
     */
    void terminateIndirectly() {
        if (terminated.get()) {
            return;
        }

        clearGroupData();
        
        /* 
         * shut down the server only if none was running when the group was created
         * and one is running now
         */
        if (!this.isExternalServerRunning && S32DSGdbServerProcess.isServerRunning()) {
            S32DSGdbServerProcess.shutdownOnError();
        }
        
        super.fireTerminate();
    }
    
    private void clearGroupData() {
        terminated.set(true);
        // After this no further launch events reach the group.
        getLaunchManager().removeLaunchListener((ILaunchesListener2) this);
        this.launchesLeftToStart = 0;
        launchesProcesses.clear();
        currentLaunches.clear();
        currentLaunchesNames.clear();
    }

    /**
     * Removes launch from launches map (list of children launches).
     * 
     * @param launch child launch
     */
    private void launchTerminated(final ILaunch launch) {
        // Events for the group itself or for launches outside this group are ignored.
        if (this == launch || !this.hasLaunch(launch)) {
            return;
        }
        
        this.launchesProcesses.remove(launch);
        this.currentLaunches.remove(launch);
        this.currentLaunchesNames.remove(launch.getLaunchConfiguration().getName());
            
        // The group ends only once no child is running and no more are expected; otherwise a child
        // that ends early would end the group before the remaining ones start.
        if (currentLaunches.isEmpty() && this.launchesLeftToStart == 0) {
            try {
                this.terminate();
            } catch (DebugException ex) {
                DebuggerCoreActivator.getInstance()
                    .logError(ex.getMessage());
            }
        }
    }
    
    
    /**
     * Updates the processes of this group when a child launch is changed
     * 
     * @param launch the launch to process
     */
    public void launchChanged(final ILaunch launch) {
        if (this == launch) {
            return;
        }

        /* only for launches related to this group */
        if (this.isLaunchChild(launch)) {
            // Null only if the launch was never registered through addRunningLaunch; isLaunchChild
            // checked currentLaunches, and both collections are filled together there.
            IProcess[] oldProcesses = this.launchesProcesses.get(launch);
            IProcess[] newProcesses = launch.getProcesses();
            
            // Processes are swapped only when the child's set differs, so repeated change events
            // don't re-add the same processes to the group.
            if (!Arrays.deepEquals(oldProcesses, newProcesses)) {
                // Remove old processes
                Arrays.stream(oldProcesses).forEach(p -> removeProcess(p));
                // Add processes
                Arrays.stream(newProcesses).forEach(p -> addProcess(p));
                // Stored so the next change event removes exactly the processes added here.
                this.launchesProcesses.put(launch, newProcesses);
            }
        }
    }
    
    
    @Override
    public void launchRemoved(ILaunch launch) {
        if (this == launch) {
            super.launchRemoved(launch);
            /* remove old combined debug elements from the view */
            Arrays.stream(this.getProcesses()).forEach(p -> removeProcess(p));
            // Also unregisters when the group is removed without being terminated.
            getLaunchManager().removeLaunchListener((ILaunchesListener2) this);
        }
    }

    @Override
    public void launchesTerminated(ILaunch[] launches) {
        // After termination the child data is cleared, so late events are dropped.
        if (!this.terminated.get()) {
            Arrays.stream(launches).forEach(this::launchTerminated);
        }      
    }

    @Override
    public void launchesAdded(ILaunch[] launches) {
        Arrays.stream(launches).forEach(l -> this.launchAdded(l));
    }

    @Override
    public void launchesChanged(ILaunch[] launches) {
        if (!this.terminated.get()) {
            Arrays.stream(launches).forEach(this::launchChanged);
        }
    }

    @Override
    public void launchesRemoved(ILaunch[] launches) {
        Arrays.stream(launches).forEach(this::launchRemoved);
        // Terminated launches are removed when a new one is added, which can come before their
        // termination is reported; a child removed so would never end the group otherwise.
        launchesTerminated(Arrays.stream(launches).filter(ILaunch::isTerminated).toArray(ILaunch[]::new));
    }
}
