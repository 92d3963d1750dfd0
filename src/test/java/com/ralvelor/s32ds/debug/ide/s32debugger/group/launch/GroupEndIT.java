/*
 * Integration tests for when a group ends and what it takes down with it. They cover the last
 * member ending, explicit termination together with the GDB server registered through
 * S32DSGdbServerProcess, a server that existed before the group, removal of the group from the
 * launch manager, and which configuration types may be members.
 */
package com.ralvelor.s32ds.debug.ide.s32debugger.group.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.junit.Test;

public class GroupEndIT extends GroupLaunchTestSupport {

	@Test
	public void groupEndsWithItsLastMemberOrWhenTerminated() throws Exception {
		// Sleep times of 1, 2 and 60 seconds; "long" is used only by the second group in this
		// test.
		program("short", "1");
		program("later", "2");
		program("long", "60");
		// Removes each member as soon as it ended, before its termination is reported, as the
		// removal of terminated launches on a new launch can.
		IDebugEventSetListener remover = events -> Arrays.stream(events)
				.filter(event -> event.getKind() == DebugEvent.TERMINATE && event.getSource() instanceof IProcess)
				.forEach(event -> manager.removeLaunch(((IProcess) event.getSource()).getLaunch()));
		DebugPlugin.getDefault().addDebugEventListener(remover);
		// The first member waits for termination, so the group launch blocks for about 1 s and
		// therefore runs asynchronously.
		CompletableFuture<ILaunch> launch = launchAsync(group("ending", member("0", "short", "true", "run", "ACTION_WAIT_FOR_TERMINATION"),
				member("1", "later", "true")), "run");
		waitUntil("the first member started", () -> runningGroup() != null && started.size() == 1, 20000);
		// While the group is still launching its members, it cannot be terminated.
		assertFalse(runningGroup().canTerminate());
		// The launch returns once "later" has started; only then can the group be terminated.
		ILaunch ending = launch.get(20, TimeUnit.SECONDS);
		assertEquals(List.of("short", "later"), startedNames());
		assertTrue(ending.canTerminate());
		// "later" ends about 2 s after it started. The group must still notice this, even though
		// the listener removed the member launch before its termination event.
		waitUntil("the group ended with its last member", ending::isTerminated, 20000);
		// Removed before the second group, so that the listener does not remove that group's
		// member.
		DebugPlugin.getDefault().removeDebugEventListener(remover);

		ILaunch group = group("terminated", member("0", "long", "true")).launch("run", null);
		// started.get(2) is the launch of "long". Constructing the server process makes it the
		// newest server.
		Process server = startServer(started.get(2));
		// Two processes: the member's sleep and the server.
		waitUntil("the group shows the server", () -> group.getProcesses().length == 2, 5000);
		group.terminate();
		assertTrue(group.isTerminated());
		assertFalse(S32DebuggerGroupLaunchConfigurationDelegate.hasLaunchRunning());
		// Terminating the group is expected to stop the server's sleep 60 well within its 60 s.
		assertTrue(server.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	public void groupKeepsAServerThatRanBeforeIt() throws Exception {
		// This server belongs to a bare launch that is not registered and that exists before any
		// group runs.
		Process server = startServer(new Launch(null, "run", null));
		// Run in the foreground, "ended" has already ended when its launch returns, so the first
		// group returns terminated.
		program("ended", "0.2", false);
		program("finishing", "1");
		try {
			assertTrue(group("group", member("0", "ended", "true")).launch("run", null).isTerminated());
			ILaunch finished = group("finished", member("0", "finishing", "true")).launch("run", null);
			waitUntil("the group ended with its member", finished::isTerminated, 10000);
			// Neither a group that ends at once nor one whose member ends normally may terminate
			// the earlier server.
			assertTrue(server.isAlive());
		} finally {
			// No group owns this server, so the test stops it itself.
			server.destroy();
		}
	}

	@Test
	public void removedGroupDropsItsProcessesAndStopsListening() throws Exception {
		program("member", "60");
		ILaunch group = group("group", member("0", "member", "true")).launch("run", null);
		assertEquals(1, group.getProcesses().length);

		// After removal, the group is expected to drop its processes and stop following its
		// members.
		manager.removeLaunch(group);
		assertEquals(0, group.getProcesses().length);
		started.get(0).terminate();
		// Gives the member's termination time to reach a group that should no longer be listening.
		Thread.sleep(1000);
		assertFalse(group.isTerminated());
		// The removed group is no longer among the manager's launches, so cleanUp would not
		// terminate it.
		group.terminate();
	}

	@Test
	public void onlyTheTwoDebuggerTypesSuitAGroup() {
		// The two debugger configuration types are suitable; the group type itself is not.
		assertTrue(S32DebuggerGroupLaunchConfigurationDelegate.isConfigurationTypeIsSuitableForGroup("com.ralvelor.s32ds.debug.ide.s32debugger.core.s32DebuggerLaunchConfigurationType"));
		assertTrue(S32DebuggerGroupLaunchConfigurationDelegate.isConfigurationTypeIsSuitableForGroup("com.ralvelor.s32ds.debug.ide.s32debugger.flash.core.s32DebuggerFlashProgrammerLaunchConfigurationType"));
		assertFalse(S32DebuggerGroupLaunchConfigurationDelegate.isConfigurationTypeIsSuitableForGroup(GROUP_TYPE));
	}
}
