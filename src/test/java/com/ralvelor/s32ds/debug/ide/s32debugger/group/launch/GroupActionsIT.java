/*
 * Integration tests for the actions that can follow a group member. Each test saves sleep-based
 * Program members, launches a group whose member tuples name an action, and then judges how the
 * next member was paced, either from the recorded start times or from the error dialog that
 * appears. Launches that block are started with launchAsync, so the test thread stays free to
 * answer dialogs or terminate the group.
 */
package com.ralvelor.s32ds.debug.ide.s32debugger.group.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvelor.s32ds.debug.ide.s32debugger.group.internal.launch.S32DebuggerGroupLaunchMessages;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.debug.core.ILaunch;
import org.junit.Test;

public class GroupActionsIT extends GroupLaunchTestSupport {

	@Test
	public void actionsPaceTheNextMember() throws Exception {
		// "waited" sleeps 2 seconds and is waited for. The others sleep 20 seconds, so they are
		// all still running when the later members start.
		program("waited", "2");
		program("delayed", "20");
		program("badDelay", "20");
		program("none", "20");
		program("last", "20");
		// Tuples are index, name, enabled, mode, action and parameter. "badDelay" gives the
		// unparsable delay "soon", and the test expects it to pace the next member like no delay
		// at all.
		group("group", member("0", "waited", "true", "run", "ACTION_WAIT_FOR_TERMINATION"),
				member("1", "delayed", "true", "run", "ACTION_DELAY", "3"),
				member("2", "badDelay", "true", "run", "ACTION_DELAY", "soon"),
				member("3", "none", "true", "run", "ACTION_NONE"),
				member("4", "last", "true", "run")).launch("run", null);

		assertEquals(List.of("waited", "delayed", "badDelay", "none", "last"), startedNames());
		// The 2-second sleep of "waited", less 0.1 s of slack.
		assertTrue(secondsBetween(0, 1) >= 1.9);
		// ACTION_DELAY with "3" holds "badDelay" back about 3 s; 2.9 allows for timer slack.
		assertTrue(secondsBetween(1, 2) >= 2.9);
		// Neither the unparsable delay nor ACTION_NONE holds the next member back; each start
		// follows within 1.5 s.
		assertTrue(secondsBetween(2, 3) < 1.5);
		assertTrue(secondsBetween(3, 4) < 1.5);
	}

	@Test
	public void stopOnBreakpointThatNeverComesFailsAfterThirtySeconds() throws Exception {
		program("target", "60");
		program("next", "60");
		long start = System.nanoTime();
		// "target" runs for 60 s and never stops on a breakpoint, so only the wait's own timeout
		// can end it.
		CompletableFuture<ILaunch> launch = launchAsync(group("group", member("0", "target", "true", "run", "ACTION_WAIT_FOR_STOP_ON_BP"),
				member("1", "next", "true", "run")), "run");

		// A null button closes the error dialog.
		String shown = answerDialog(S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_error_title, null);
		assertTrue(shown, shown.contains(S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_error_no_stop_bp));
		// Measured from before the launch, so this includes the whole thirty-second wait.
		assertTrue((System.nanoTime() - start) / 1e9 >= 29);
		assertTrue(launch.get(10, TimeUnit.SECONDS).isTerminated());
		// "next" is never started once the wait has failed.
		assertEquals(List.of("target"), startedNames());
	}

	@Test
	public void terminatingTheGroupEndsTheStopOnBreakpointWaitAtOnce() throws Exception {
		program("target", "60");
		CompletableFuture<ILaunch> launch = launchAsync(group("group", member("0", "target", "true", "run", "ACTION_WAIT_FOR_STOP_ON_BP")), "run");
		// Once the group can be terminated, its member is running. The 500 ms sleep lets the wait
		// begin.
		waitUntil("the member started", () -> runningGroup() != null && runningGroup().canTerminate(), 20000);
		Thread.sleep(500);

		runningGroup().terminate();
		// The launch returns within 5 s, well before the 30 s wait would have expired.
		assertTrue(launch.get(5, TimeUnit.SECONDS).isTerminated());
		Thread.sleep(500);
		// The pause gives a late error dialog time to open; the test expects none after an
		// explicit terminate.
		assertFalse(dialogOpen(S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_error_title));
	}
}
