/*
 * Integration tests for how member entries are read and checked before and while a group starts.
 * They cover gaps and unusable entries, modes a member cannot run in, a member that names the
 * group itself, a member that ends right after its start, and the deletion of C function
 * breakpoints before the first member.
 */
package com.ralvelor.s32ds.debug.ide.s32debugger.group.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvelor.s32ds.debug.ide.s32debugger.group.internal.launch.S32DebuggerGroupLaunchMessages;

import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IBreakpoint;
import org.junit.Test;

public class GroupMembersIT extends GroupLaunchTestSupport {

	@Test
	public void missingDisabledAndGapMembersAreLeftOut() throws Exception {
		program("first", "20");
		program("disabled", "20");
		program("last", "20");
		// Indexes 1 and 5 are absent. Index 2 names a configuration that does not exist, 3 is
		// disabled, and 4 has no enabled attribute. Only 0 and 6 start, so gaps do not stop the
		// scan.
		ILaunch group = group("group", member("0", "first", "true"), member("2", "missing", "true"), member("3", "disabled", "false"),
				member("4", "disabled"), member("6", "last", "true")).launch("run", null);

		assertEquals(List.of("first", "last"), startedNames());
		assertFalse(group.isTerminated());
		// The two started members are still sleeping, so the group stays running and can be
		// terminated.
		assertTrue(group.canTerminate());
	}

	@Test
	public void memberInUnsupportedModeOrTheGroupItselfStopsTheGroup() throws Exception {
		program("runOnly", "20");
		// The member asks for debug mode, which a Program cannot run in.
		assertRejected(group("explicitMode", member("0", "runOnly", "true", "debug")), "run", "runOnly");
		// The member has no mode of its own, so it inherits the group's debug mode.
		assertRejected(group("groupMode", member("0", "runOnly", "true")), "debug", "runOnly");
		// The member names the group's own configuration.
		assertRejected(group("self", member("0", "self", "true")), "run", "self");
		// In none of the three cases does any member start.
		assertTrue(started.isEmpty());
	}

	private void assertRejected(ILaunchConfiguration group, String mode, String member) throws Exception {
		// The launch returns, and the error dialog is then found and closed; its labels must name
		// the offending member.
		ILaunch launch = group.launch(mode, null);
		String shown = answerDialog(S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_error_title, null);
		assertTrue(shown, shown.contains(member));
		assertTrue(launch.isTerminated());
	}

	@Test
	public void memberEndedRightAfterItsStartEndsTheGroup() throws Exception {
		// In the foreground, "ended" has already ended when its 0.2 s launch returns.
		program("ended", "0.2", false);
		program("next", "20");
		ILaunch group = group("group", member("0", "ended", "true", "run"), member("1", "next", "true", "run")).launch("run", null);

		// The group ends as soon as its member has ended, "next" is never started, and no error
		// dialog is shown.
		assertTrue(group.isTerminated());
		assertEquals(List.of("ended"), startedNames());
		Thread.sleep(500);
		assertFalse(dialogOpen(S32DebuggerGroupLaunchMessages.S32DebuggerGroupLaunch_error_title));
	}

	@Test
	public void temporaryFunctionBreakpointsAreDeletedBeforeTheFirstMember() throws Exception {
		// A C function breakpoint marker, which is expected to be deleted when the group starts.
		IMarker temporary = addBreakpoint("org.eclipse.cdt.debug.core.cFunctionBreakpointMarker");
		// A plain breakpoint marker, which is expected to survive.
		IMarker kept = addBreakpoint(IBreakpoint.BREAKPOINT_MARKER);
		program("member", "20");
		try {
			group("group", member("0", "member", "true")).launch("run", null);
			assertFalse(temporary.exists());
			assertTrue(kept.exists());
		} finally {
			IBreakpointManager breakpoints = DebugPlugin.getDefault().getBreakpointManager();
			// Removes all breakpoints and deletes their markers, so later tests start without
			// them.
			breakpoints.removeBreakpoints(breakpoints.getBreakpoints(), true);
		}
	}

	private static IMarker addBreakpoint(String markerType) throws Exception {
		// A minimal breakpoint; only the model identifier must be supplied.
		Breakpoint breakpoint = new Breakpoint() {
			@Override
			public String getModelIdentifier() {
				return "test"; //$NON-NLS-1$
			}
		};
		breakpoint.setMarker(ResourcesPlugin.getWorkspace().getRoot().createMarker(markerType));
		DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(breakpoint);
		return breakpoint.getMarker();
	}
}
