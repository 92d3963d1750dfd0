package com.ralvelor.s32ds.debug.ide.s32debugger.group.launch;

import com.ralvelor.s32ds.debug.ide.core.S32DSGdbServerProcess;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;

/**
 * Runs in the workbench: members are External Tools "Program" configurations running sleep, and
 * every member launch that starts is recorded with the time it started.
 */
abstract class GroupLaunchTestSupport {
	/**
	 * Id of the group launch configuration type used by group().
	 */
	static final String GROUP_TYPE = "com.ralvelor.s32ds.debug.ide.s32debugger.group.launch.s32DebuggerGroupLaunchConfigurationType";
	/**
	 * Id under which the group's status handler is contributed; tests pass it to
	 * RcpStatusHandlers.handleStatus.
	 */
	static final String GROUP_HANDLER = "com.ralvelor.s32ds.debug.ide.s32debugger.group.launch.groupStatusHandler";
	/**
	 * Indexed by position in a member tuple. Slot 0 is null because the index becomes part of each
	 * key instead of being stored as its own attribute.
	 */
	private static final String[] MEMBER_KEYS = { null, S32DebuggerGroupLaunchConfigurationDelegate.ATTR_NAME,
			S32DebuggerGroupLaunchConfigurationDelegate.ATTR_ENABLED, S32DebuggerGroupLaunchConfigurationDelegate.ATTR_MODE,
			S32DebuggerGroupLaunchConfigurationDelegate.ATTR_ACTION, S32DebuggerGroupLaunchConfigurationDelegate.ATTR_ACTION_PARAM };

	final ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
	/**
	 * Thread-safe collections, because launches can be added from launchAsync threads while the
	 * test thread reads them.
	 */
	final List<ILaunch> started = new CopyOnWriteArrayList<>();
	final Map<ILaunch, Long> startTimes = new ConcurrentHashMap<>();
	private final ILaunchListener recorder = new ILaunchListener() {
		@Override
		public void launchAdded(ILaunch launch) {
			// Group launches and launches without a configuration are not recorded, so started
			// holds only member and Program launches.
			if (!(launch instanceof S32DebuggerGroupLaunch) && launch.getLaunchConfiguration() != null) {
				startTimes.put(launch, System.nanoTime());
				started.add(launch);
			}
		}

		@Override
		public void launchRemoved(ILaunch launch) {
		}

		@Override
		public void launchChanged(ILaunch launch) {
		}
	};

	@Before
	public void record() {
		// The test harness turns error dialogs into log entries; the tests look at the dialogs.
		ErrorDialog.AUTOMATED_MODE = false;
		manager.addLaunchListener(recorder);
	}

	@After
	public void cleanUp() throws Exception {
		manager.removeLaunchListener(recorder);
		// Any launch still running is terminated before it is removed, so sleeps do not outlive
		// the test.
		for (ILaunch launch : manager.getLaunches()) {
			if (!launch.isTerminated())
				launch.terminate();
			manager.removeLaunch(launch);
		}
		// Deleted so that the next test can save configurations under the same names.
		for (ILaunchConfiguration configuration : manager.getLaunchConfigurations())
			configuration.delete();
		// No group may still count as running once every launch has been removed.
		assertFalse(S32DebuggerGroupLaunchConfigurationDelegate.hasLaunchRunning());
	}

	/** A Program configuration that sleeps; in the foreground its launch returns only once it ended. */
	ILaunchConfiguration program(String name, String seconds, boolean background) throws CoreException {
		ILaunchConfigurationWorkingCopy copy = manager.getLaunchConfigurationType("org.eclipse.ui.externaltools.ProgramLaunchConfigurationType").newInstance(null, name);
		// The seconds string is passed to /bin/sleep as its argument.
		copy.setAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION", "/bin/sleep");
		copy.setAttribute("org.eclipse.ui.externaltools.ATTR_TOOL_ARGUMENTS", seconds);
		copy.setAttribute("org.eclipse.debug.ui.ATTR_LAUNCH_IN_BACKGROUND", background);
		return copy.doSave();
	}

	ILaunchConfiguration program(String name, String seconds) throws CoreException {
		// Background by default, so the member launch returns at once and the member keeps
		// sleeping.
		return program(name, seconds, true);
	}

	/** A member as index, name, enabled, mode, action, action parameter; null or missing ones stay unset. */
	static String[] member(String... attributes) {
		// The varargs array itself is the tuple. A shorter tuple simply leaves its later
		// attributes unset.
		return attributes;
	}

	ILaunchConfiguration group(String name, String[]... members) throws CoreException {
		ILaunchConfigurationWorkingCopy copy = manager.getLaunchConfigurationType(GROUP_TYPE).newInstance(null, name);
		// Each position i from 1 up is stored as prefix.index.MEMBER_KEYS[i]. For example,
		// member("1", "delayed", "true", "run", "ACTION_DELAY", "3") sets five attributes under
		// prefix.1. A tuple with only an index sets nothing.
		for (String[] member : members)
			for (int i = 1; i < member.length; i++)
				if (member[i] != null)
					copy.setAttribute(S32DebuggerGroupLaunchConfigurationDelegate.MULTI_LAUNCH_CONSTANTS_PREFIX + '.' + member[0] + '.' + MEMBER_KEYS[i], member[i]);
		return copy.doSave();
	}

	/** Starts a real OS process as the GDB server in the given launch, as a member debugger would. */
	static Process startServer(ILaunch launch) throws IOException {
		// A real process, so tests can use waitFor to check whether something terminated it.
		Process process = new ProcessBuilder("sleep", "60").start();
		// The instance is not kept. Its constructor records it as the newest server, and the
		// launch is passed to it.
		new S32DSGdbServerProcess(launch, process, "GDB server", null);
		return process;
	}

	/** Launches from another thread, for launches that wait or ask. */
	static CompletableFuture<ILaunch> launchAsync(ILaunchConfiguration configuration, String mode) {
		// Runs in the common pool. A CoreException is wrapped, so it reaches the test from get()
		// as an ExecutionException.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return configuration.launch(mode, null);
			} catch (CoreException ex) {
				throw new IllegalStateException(ex);
			}
		});
	}

	/**
	 * Returns the first group launch that is not terminated, or null.
	 */
	S32DebuggerGroupLaunch runningGroup() {
		for (ILaunch launch : manager.getLaunches())
			if (launch instanceof S32DebuggerGroupLaunch && !launch.isTerminated())
				return (S32DebuggerGroupLaunch) launch;
		return null;
	}

	List<String> startedNames() {
		// Configuration names in the order their launches were added.
		return started.stream().map(launch -> launch.getLaunchConfiguration().getName()).toList();
	}

	double secondsBetween(int first, int second) {
		// The difference of the two nanoTime stamps in seconds; for example, 2.0e9 ns gives 2.0.
		return (startTimes.get(started.get(second)) - startTimes.get(started.get(first))) / 1e9;
	}

	static void waitUntil(String what, BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Polls every 50 ms. Once the time has passed and the condition is still false, the
		// assertion fails the test.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/**
	 * Waits for a dialog with the given title, presses its button with the given label (or closes it
	 * when the label is null) and returns the texts it showed.
	 */
	static String answerDialog(String title, String button) throws InterruptedException {
		StringBuilder texts = new StringBuilder();
		Display display = Display.getDefault();
		// Each poll searches the shells on the UI thread. The dialog counts as answered once at
		// least one label text has been collected, so a dialog without labels would run until the
		// 60 s timeout.
		waitUntil(title, () -> {
			display.syncExec(() -> {
				for (Shell shell : display.getShells())
					if (title.equals(shell.getText()) && shell.isVisible()) {
						Control pressed = collect(shell, texts, button);
						if (pressed != null)
							pressed.notifyListeners(SWT.Selection, new Event());
						else
							shell.close();
					}
			});
			return texts.length() > 0;
		}, 60000);
		return texts.toString();
	}

	static boolean dialogOpen(String title) {
		boolean[] open = new boolean[1];
		Display.getDefault().syncExec(() -> {
			for (Shell shell : Display.getDefault().getShells())
				open[0] |= title.equals(shell.getText()) && shell.isVisible();
		});
		return open[0];
	}

	private static Control collect(Control control, StringBuilder texts, String button) {
		// Walks the widget tree depth-first. Label texts are appended in tree order, and the last
		// matching button found wins.
		Control pressed = null;
		if (control instanceof Label)
			texts.append(((Label) control).getText()).append('\n');
		if (control instanceof Button && ((Button) control).getText().equals(button))
			pressed = control;
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren()) {
				Control found = collect(child, texts, button);
				pressed = found != null ? found : pressed;
			}
		return pressed;
	}
}
