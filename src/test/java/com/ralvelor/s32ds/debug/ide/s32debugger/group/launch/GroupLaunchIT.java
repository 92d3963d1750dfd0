/*
 * Integration test of a normal group run. Enabled members start in index order and inherit the
 * group's mode for "default". The group shows exactly their processes and ends only after all of
 * them have ended.
 */
package com.ralvelor.s32ds.debug.ide.s32debugger.group.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.junit.Test;

public class GroupLaunchIT extends GroupLaunchTestSupport {

	@Test
	public void startsEnabledMembersInIndexOrderAndEndsWithThem() throws Exception {
		program("first", "2");
		program("second", "3");
		program("disabled", "3");
		// Index 0 is "second" and index 2 is "first", so the start order follows the index and not
		// the name. "disabled" at index 1 is skipped.
		ILaunch group = group("group", member("0", "second", "true", "run"), member("1", "disabled", "false", "run"),
				member("2", "first", "true", "default")).launch("run", null);

		assertTrue(group instanceof S32DebuggerGroupLaunch);
		assertEquals(List.of("second", "first"), startedNames());
		// The "default" mode of "first" resolves to the group's "run".
		assertEquals(List.of("run", "run"), started.stream().map(ILaunch::getLaunchMode).toList());
		Set<IProcess> memberProcesses = started.stream().flatMap(launch -> Arrays.stream(launch.getProcesses())).collect(Collectors.toSet());
		assertEquals(2, memberProcesses.size());
		// The group's processes are exactly the union of its members' processes, with no extras.
		assertEquals(memberProcesses, Set.of(group.getProcesses()));
		assertFalse(group.isTerminated());

		// The members sleep 2 and 3 seconds, so both end within 20 s. The group is then given 5 s
		// to follow.
		waitUntil("both members ended", () -> started.stream().allMatch(ILaunch::isTerminated), 20000);
		waitUntil("the group ended", group::isTerminated, 5000);
		assertFalse(S32DebuggerGroupLaunchConfigurationDelegate.hasLaunchRunning());
	}
}
