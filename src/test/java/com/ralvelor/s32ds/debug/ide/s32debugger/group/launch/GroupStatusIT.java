/*
 * Integration tests for the group's status handling, driven through RcpStatusHandlers with the
 * group's handler id. They cover the question shown when a second group starts while another runs,
 * an error status that ends the group and the GDB server, and an INFO status that releases a
 * stop-on-breakpoint wait. In each case, a status whose source is a launch outside the group
 * leaves the group alone.
 */
package com.ralvelor.s32ds.debug.ide.s32debugger.group.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvelor.s32ds.debug.ide.s32debugger.group.internal.launch.S32DebuggerGroupLaunchMessages;
import com.ralvelor.s32ds.ext.rcp.statushandlers.RcpStatusHandlers;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.junit.Test;

public class GroupStatusIT extends GroupLaunchTestSupport {

	@Test
	public void secondGroupAsksWhetherToEndTheRunningOne() throws Exception {
		program("first", "60");
		program("second", "60");
		// The first group keeps running, with a 60 s member.
		ILaunch running = group("running", member("0", "first", "true")).launch("run", null);
		ILaunchConfiguration next = group("next", member("0", "second", "true"));

		// Launching a second group opens the session question, so the launch runs off the test
		// thread.
		CompletableFuture<ILaunch> kept = launchAsync(next, "run");
		// Pressing keep leaves the running group alone.
		answerDialog(S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_session_title, S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_session_keep);
		// The launch that returns is not a group launch; the running group continues and "second"
		// is never started.
		assertFalse(kept.get(10, TimeUnit.SECONDS) instanceof S32DebuggerGroupLaunch);
		assertFalse(running.isTerminated());
		assertFalse(startedNames().contains("second"));

		CompletableFuture<ILaunch> replacing = launchAsync(next, "run");
		// Pressing new replaces the running group: "running" is terminated and "next" starts its
		// member.
		answerDialog(S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_session_title, S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_session_new);
		assertFalse(replacing.get(10, TimeUnit.SECONDS).isTerminated());
		assertTrue(running.isTerminated());
		assertTrue(startedNames().contains("second"));
	}

	@Test
	public void errorFromAMemberEndsTheGroupAndTheServerStartedAfterIt() throws Exception {
		program("member", "60");
		ILaunch group = group("group", member("0", "member", "true")).launch("run", null);
		ILaunch member = started.get(0);
		// The server is registered after the member started, so it is the newest server.
		Process server = startServer(member);
		// A launch that belongs to no group.
		ILaunch foreign = program("foreign", "60").launch("run", null);
		IStatus error = new Status(IStatus.ERROR, "test", "target lost"); //$NON-NLS-1$ //$NON-NLS-2$

		// For a source outside the group, the handler answers false and nothing ends.
		assertEquals(false, RcpStatusHandlers.handleStatus(GROUP_HANDLER, error, foreign));
		assertFalse(group.isTerminated());
		// For the member's launch, the handler answers true and ends the group, and the server
		// then stops.
		assertEquals(true, RcpStatusHandlers.handleStatus(GROUP_HANDLER, error, member));
		assertTrue(group.isTerminated());
		assertFalse(S32DebuggerGroupLaunchConfigurationDelegate.hasLaunchRunning());
		assertTrue(server.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	public void infoReleasesTheStopOnBreakpointWaitOfItsMember() throws Exception {
		// Launched first, so "foreign" is index 0 in started and the member "target" is index 1.
		ILaunch foreign = program("foreign", "60").launch("run", null);
		program("target", "60");
		program("next", "60");
		CompletableFuture<ILaunch> launch = launchAsync(group("group", member("0", "target", "true", "run", "ACTION_WAIT_FOR_STOP_ON_BP"),
				member("1", "next", "true", "run")), "run");
		// started holds "foreign" and "target". The sleep lets the stop-on-breakpoint wait begin.
		waitUntil("the member started", () -> started.size() == 2, 20000);
		Thread.sleep(1000);
		IStatus info = new Status(IStatus.INFO, "test", "stopped"); //$NON-NLS-1$ //$NON-NLS-2$

		// An INFO status about the foreign launch does not release the wait, so "next" is still
		// not started a second later.
		RcpStatusHandlers.handleStatus(GROUP_HANDLER, info, foreign);
		Thread.sleep(1000);
		assertEquals(2, started.size());
		// An INFO status about "target" releases the wait. "next" starts, and the group launch
		// returns still running.
		RcpStatusHandlers.handleStatus(GROUP_HANDLER, info, started.get(1));
		assertFalse(launch.get(10, TimeUnit.SECONDS).isTerminated());
		assertEquals(List.of("foreign", "target", "next"), startedNames());
	}
}
