/*
 * Stand-in for the InstallAnywhere installer runtime (a commercial installer builder that is not
 * rebuilt here): it does the host's part for the custom code and no more.
 *
 *   java -cp hcss.installer-2.2.0.jar:<stand-in classes> com.zerog.ia.api.pub.CustomCodeRunner
 *       [--uninstall] [NAME=VALUE...] class...
 *
 * Sets the variables, then takes the classes in order in one window: a CustomCodePanel is a wizard
 * step, a CustomCodeAction is installed off the event thread when it is reached. With --uninstall
 * the actions are uninstalled instead, without a window.
 */
package com.zerog.ia.api.pub;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class CustomCodeRunner {

	private static final Pattern VARIABLE = Pattern.compile("\\$([^$]+)\\$");

	private final Map<String, Object> variables = new HashMap<String, Object>();
	private final String javaHome = System.getProperty("java.home");
	private final CustomCodePanelProxy panelProxy = new CustomCodePanelProxy(this);

	private final List<Object> steps = new ArrayList<Object>();
	/** Panels shown before the current step, for Previous */
	private final Deque<Integer> history = new ArrayDeque<Integer>();
	private volatile int current = -1;

	private final JLabel title = new JLabel(" ");
	private final JPanel content = new JPanel(new BorderLayout());
	private final JLabel status = new JLabel(" ");
	private final JProgressBar progress = new JProgressBar(0, 100);
	public final JButton previous = new JButton("Previous");
	public final JButton next = new JButton("Next");
	public final JButton exit = new JButton("Exit");

	private final GUIAccess gui = new GUIAccess() {
		public void setNextButtonEnabled(final boolean enabled) {
			onEventThread(new Runnable() {
				public void run() {
					next.setEnabled(enabled);
				}
			});
		}

		public void setExitButtonEnabled(final boolean enabled) {
			onEventThread(new Runnable() {
				public void run() {
					exit.setEnabled(enabled);
				}
			});
		}
	};

	/** Writes to standard error, the install log of this host */
	private final CustomError error = new CustomError() {
		private final StringBuilder log = new StringBuilder();

		public void appendError(String message, int type) {
			log.append(message).append('\n');
		}

		public void setLogDescription(String description) {
			log.append(description).append('\n');
		}

		public void log() {
			System.err.print(log);
			log.setLength(0);
		}
	};

	public CustomCodeRunner() {
		CustomCodePanel.customCodePanelProxy = panelProxy;
	}

	public static void main(String[] args) throws Exception {
		CustomCodeRunner runner = new CustomCodeRunner();
		List<String> classes = new ArrayList<String>();
		boolean uninstall = false;
		for (String arg : args) {
			int equals = arg.indexOf('=');
			if (arg.equals("--uninstall")) {
				uninstall = true;
			} else if (equals > 0) {
				runner.setVariable(arg.substring(0, equals), arg.substring(equals + 1));
			} else {
				classes.add(arg);
			}
		}
		if (uninstall) {
			runner.uninstall(classes);
		} else {
			runner.install(classes);
		}
	}

	/**
	 * Shows the window and goes to the first step.
	 */
	public void install(List<String> classes) throws Exception {
		for (String name : classes) {
			steps.add(Class.forName(name).getDeclaredConstructor().newInstance());
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				next.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						if (((CustomCodePanel) steps.get(current)).okToContinue()) {
							history.push(current);
							go(current + 1);
						}
					}
				});
				previous.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						if (((CustomCodePanel) steps.get(current)).okToGoPrevious()) {
							while (!history.isEmpty() && !display(history.pop())) {
							}
						}
					}
				});
				exit.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						System.exit(0);
					}
				});
				JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
				buttons.add(previous);
				buttons.add(next);
				buttons.add(exit);
				JPanel bottom = new JPanel(new BorderLayout());
				bottom.add(status, BorderLayout.NORTH);
				bottom.add(progress, BorderLayout.CENTER);
				bottom.add(buttons, BorderLayout.SOUTH);
				title.setFont(title.getFont().deriveFont(Font.BOLD, 16f));
				JFrame window = new JFrame("Installer");
				window.add(title, BorderLayout.NORTH);
				window.add(content, BorderLayout.CENTER);
				window.add(bottom, BorderLayout.SOUTH);
				window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				window.setSize(800, 560);
				window.setVisible(true);
				go(0);
			}
		});
	}

	/**
	 * Calls uninstall on each action.
	 */
	public void uninstall(List<String> classes) throws Exception {
		for (String name : classes) {
			Object step = Class.forName(name).getDeclaredConstructor().newInstance();
			if (step instanceof CustomCodeAction) {
				((CustomCodeAction) step).uninstall(new UninstallerProxy(this));
			}
		}
	}

	/**
	 * The panel shown or the action running, null once all steps are done.
	 */
	public Object getStep() {
		int step = current;
		return step >= 0 && step < steps.size() ? steps.get(step) : null;
	}

	/**
	 * Runs the first action or shows the first panel from the index on.
	 */
	private void go(int index) {
		for (int i = index; i < steps.size(); i++) {
			if (steps.get(i) instanceof CustomCodeAction) {
				run(i);
				return;
			}
			if (display(i)) {
				return;
			}
		}
		show(steps.size(), "Installation complete");
		previous.setEnabled(false);
		next.setEnabled(false);
	}

	/**
	 * Shows the panel unless its setupUI skips it.
	 */
	private boolean display(int index) {
		CustomCodePanel panel = (CustomCodePanel) steps.get(index);
		next.setEnabled(true);
		if (!panel.setupUI(panelProxy)) {
			return false;
		}
		show(index, panel.getTitle());
		content.add(panel);
		previous.setEnabled(!history.isEmpty());
		panel.panelIsDisplayed();
		return true;
	}

	private void run(final int index) {
		final CustomCodeAction action = (CustomCodeAction) steps.get(index);
		show(index, action.getInstallStatusMessage());
		previous.setEnabled(false);
		next.setEnabled(false);
		history.clear();
		new Thread(new Runnable() {
			public void run() {
				try {
					action.install(new InstallerProxy(CustomCodeRunner.this));
				} catch (Exception e) {
					e.printStackTrace();
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						go(index + 1);
						exit.setEnabled(true);
					}
				});
			}
		}).start();
	}

	private void show(int index, String heading) {
		current = index;
		title.setText(heading);
		content.removeAll();
		content.revalidate();
		content.repaint();
	}

	void showProgress(final float percent) {
		onEventThread(new Runnable() {
			public void run() {
				progress.setValue((int) percent);
			}
		});
	}

	void showStatus(final String text) {
		onEventThread(new Runnable() {
			public void run() {
				status.setText(text);
			}
		});
	}

	private static void onEventThread(Runnable task) {
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

	/** A name given as $NAME$ is the variable NAME */
	private static String bare(String name) {
		return name.length() > 1 && name.startsWith("$") && name.endsWith("$") ? name.substring(1, name.length() - 1) : name;
	}

	public synchronized Object setVariable(String name, Object value) {
		return variables.put(bare(name), value);
	}

	public synchronized Object getVariable(String name) {
		return variables.get(bare(name));
	}

	public String substitute(String text) {
		Matcher matcher = VARIABLE.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(result, Matcher.quoteReplacement(value(matcher.group(1))));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * The substituted value of the variable; $/$, $USER_HOME$ and $JAVA_HOME$ are known, any other
	 * unset variable is empty.
	 */
	private String value(String name) {
		Object value = getVariable(name);
		if (name.equals("/")) {
			return File.separator;
		} else if (value != null) {
			return substitute(value.toString());
		} else if (name.equals("USER_HOME")) {
			return System.getProperty("user.home");
		} else if (name.equals("JAVA_HOME")) {
			return javaHome;
		}
		return "";
	}

	Object getService(Class<?> service) {
		if (service == GUIAccess.class) {
			return gui;
		} else if (service == CustomError.class) {
			return error;
		}
		return null;
	}
}
