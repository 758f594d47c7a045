/*
 * Builds an installer panel where the user picks a local repository directory, a maximum Java heap
 * size and whether to install source code, and writes each choice to installer variables through
 * InstallerVariables as soon as it changes. setupUI builds the widgets on its first call only;
 * later calls only recheck whether Next should stay enabled. Heap sizes come from
 * fillHeapSizeCombobox, which uses getRAM and the processor architecture, with a "Custom Size"
 * string always at index 0. okToContinue always returns true, so enabling and disabling the Next
 * button through GUIAccess is the only check on input.
 */
package alvolio.ia.installer.customcode.panels;

import com.zerog.awt.ZGStandardDialog;
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import alvolio.ia.installer.customcode.InstallerVariables;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class AdvancedConfigurationPanel extends CustomCodePanel {

	private CustomCodePanelProxy customCodePanelProxy;
	/**
	 * Obtained in setupUI and used by every listener to enable or disable the Next button.
	 */
	private GUIAccess guiAccess;

	private JTextField repositoryText;
	private JLabel repositoryLabel1;
	private JLabel repositoryLabel2;
	private JLabel maxHeapLabel;
	private JLabel mbsLabel;

	private JCheckBox sourceCodeCheckbox;

	private JComboBox maxHeapComboBox;

	private JButton buttonChooseDir;
	private JButton buttonSetDefaultDir;

	/**
	 * Set at the end of the first setupUI call; later calls take the short recheck path instead of
	 * adding a second set of widgets.
	 */
	private boolean initialized = false;

	/**
	 * Lowest list entry in MB, lower bound for custom values, and the amount kept back from RAM
	 * when suggesting a default.
	 */
	private static int MIN_JAVA_HEAP_SIZE = 512;

	private InstallerVariables installerVariables;

	@SuppressWarnings("deprecation")
    public boolean setupUI(CustomCodePanelProxy customCodePanelProxy) {
		// setupUI runs again each time the panel is shown, but each instance builds its widgets
		// only once. On a revisit only the Next button state is checked again.
		if (initialized) {
			// Index 0 is the "Custom Size" string itself; a negative index means typed custom text
			// is shown, which must be non-empty and at least MIN_JAVA_HEAP_SIZE.
			boolean hasValidInput = true;
			// Disable Next again if the heap size selection is not valid
			if (maxHeapComboBox.getSelectedIndex() == 0) {
				hasValidInput = false;
			} else if (maxHeapComboBox.getSelectedIndex() < 0
					&& maxHeapComboBox.getEditor().getItem().toString().length() == 0) {
				hasValidInput = false;
			} else if (maxHeapComboBox.getSelectedIndex() < 0
					&& Integer.parseInt((String) maxHeapComboBox.getEditor().getItem()) < MIN_JAVA_HEAP_SIZE) {
				hasValidInput = false;
			}
			if (!hasValidInput) {
				// Queued on the event thread rather than called directly, so it runs after the
				// current setup call has returned.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						guiAccess.setNextButtonEnabled(false);
					}
				});
			}
			return true;
		}
		this.customCodePanelProxy = customCodePanelProxy;

		//Use the helper installer varibale library for variable validity checking etc.
		installerVariables = new InstallerVariables(this.customCodePanelProxy);

		guiAccess = (GUIAccess) customCodePanelProxy.getService(GUIAccess.class);

		// Default is a repository folder under the user's home, with $/$ as the separator token,
		// the same token setRepositoryDir writes.
		final String defaultRepositoryLocation = customCodePanelProxy.substitute("$USER_HOME$$/$.hcss.d$/$repository");
		String repositoryDir = null;
		// A stored repository directory is kept only if it passes the canWrite test below; a
		// directory that does not exist fails that test, so the default is used instead.
		if(installerVariables.isVariableDefined(installerVariables.getRepositoryCacheDirVariableName())) {
			repositoryDir = installerVariables.getRepositoryCacheDir();
        }
		// RAM in MB, or -1 when it could not be read; it drives both the list of sizes and the
		// suggested default.
		final int ram = getRAM();

		// Create the labels

		// This is package Advanced Configuration Label
		repositoryLabel1 = createLabel("Specify the local repository location. This is a common repository among all local HIPE installations that is used for installing common components.");

		// This is Local Repository location:
		repositoryLabel2 = createLabel("Local repository location: ");

		// This is the repository location... (non-editable but with the default lcoation.)
		repositoryText = new JTextField(50);
		repositoryText.setFont(InstallerVariables.STANDARD_FONT);
		repositoryText.setEditable(false);

		if(repositoryDir != null && new File(repositoryDir).canWrite())
			setRepositoryDir(repositoryDir);
		else
			setRepositoryDir(defaultRepositoryLocation);

		buttonSetDefaultDir = createButton("Restore Default", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setRepositoryDir(defaultRepositoryLocation);
			}
		});

		buttonChooseDir = createButton("Choose...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fileChooser = new JFileChooser(customCodePanelProxy.substitute("$USER_HOME$"));
				fileChooser.setDialogTitle("Select a directory");
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fileChooser.setAcceptAllFileFilterUsed(false);
				fileChooser.setFileHidingEnabled(false);
				int choice = fileChooser.showOpenDialog(AdvancedConfigurationPanel.this);
				if (choice == JFileChooser.APPROVE_OPTION) {
					File selectedFile = fileChooser.getSelectedFile();
					String selectedDir = selectedFile.getAbsolutePath();
					if(checkRepositoryDirectory(selectedDir)) {
						setRepositoryDir(selectedDir);
					} else {
						ZGStandardDialog stdDialog = new ZGStandardDialog("Error selecting a directory",
								"You do not have write permissions in this directory. Please select a different directory or use the default.");
						stdDialog.setAlertLevel(1);
						stdDialog.setDefaultButtonLabel("Accept");
						stdDialog.setCancelButtonVisible(false);
						stdDialog.setModal(true);
						stdDialog.setVisible(true);
					}
				}
			}

			// Walks up to the nearest existing ancestor, so a directory not yet created is
			// accepted when that ancestor is writable: for /home/u/new/repo with only /home/u
			// present, /home/u is tested.
			private boolean checkRepositoryDirectory(String repositoryDir) {
				File repository = new File(repositoryDir);
				while(!repository.exists()) {
					repository = repository.getParentFile();
				}
				return repository.canWrite();
			}
		});

		maxHeapComboBox = new JComboBox();
		maxHeapComboBox.setFont(InstallerVariables.STANDARD_FONT);
		maxHeapComboBox.setEditable(false);
		fillHeapSizeCombobox(maxHeapComboBox, ram);

		mbsLabel = createLabel("MBs");

		// Set the existing memory if it exists already
		int currentMemory = MIN_JAVA_HEAP_SIZE;
		String heapSizeText = "<html><P>A default java maximum heap size for the various HCSS applications (i.e. HIPE, etc.) should be specified.";
		if (ram > -1) {
			// The suggestion leaves 512 MB for the system: with 8192 MB of RAM it proposes 7680
			// MB.
			currentMemory = ram - MIN_JAVA_HEAP_SIZE;
			heapSizeText += " Your computer has " + ram + " MBs of RAM, so you should not set more than "
					+ currentMemory + " MB.";
			heapSizeText += " Although higher values are possible, they will strongly reduce system performance due to memory swapping. ";
		}
		// ...and then the ending
		maxHeapLabel = createLabel(heapSizeText
				+ " Choose a value from the drop-down list or type your <B>Custom Size</B> in units of MB"
				+ " (allowed values range from " + MIN_JAVA_HEAP_SIZE + " to " + ((JavaHeapSizeItem)maxHeapComboBox.getItemAt(maxHeapComboBox.getItemCount() -1)).getMemory() + ")"
				+ "</html>");

		// A heap size already stored in the installer variable overrides the RAM-based suggestion.
		if (installerVariables.isVariableDefined(installerVariables.getJavaVmMemoryMaxVariableName()))
			currentMemory = Integer.parseInt(installerVariables.getJavaVmMemoryMax());
		// A value that is not a list entry is shown as editable custom text; 7680 is such a value
		// on a 64-bit machine with 8192 MB, since the list jumps from 7168 to 8192.
		selectMemory(currentMemory);
		// Written now so the variable holds a value even if the user never touches the combo box.
		installerVariables.setJavaVmMemoryMax(currentMemory);
		// handle the events
    	maxHeapComboBox.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent event) {
			    // Index 0 switches to editable custom entry with empty text and disables Next
			    // until valid digits are typed.
			    if (maxHeapComboBox.getSelectedIndex() > 0) {
				    maxHeapComboBox.setEditable(false);
				    guiAccess.setNextButtonEnabled(true);
				    installerVariables.setJavaVmMemoryMax(((JavaHeapSizeItem)maxHeapComboBox.getSelectedItem()).getMemory());
			    } else if (maxHeapComboBox.getSelectedIndex() == 0) {
				    maxHeapComboBox.setEditable(true);
				    maxHeapComboBox.setSelectedItem("");
				    guiAccess.setNextButtonEnabled(false);
			    }
		    }
	    });

		// Listens on the editor component because custom sizes are typed there, not chosen from
		// the list.
		maxHeapComboBox.getEditor().getEditorComponent().addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent event) {
				// Consuming non-digits keeps the editor text numeric for the parseInt calls.
				if (!Character.isDigit(event.getKeyChar())) {
					event.consume();
				}
				// keyTyped fires before the typed character reaches the editor, so reading the
				// text is deferred until it has been inserted.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						String strValue = (String) maxHeapComboBox.getEditor().getItem();
						if (strValue.length() > 0) {
							int inputMemory = Integer.parseInt(strValue);
							// The last item is the largest size in the list, so it sets the upper
							// limit for typed values.
							int maxPossibleMemory = ((JavaHeapSizeItem)maxHeapComboBox.getItemAt(maxHeapComboBox.getItemCount()-1)).getMemory();
							if (inputMemory > maxPossibleMemory) {
								ZGStandardDialog stdDialog = new ZGStandardDialog("Error entering the java heap size",
										"You have entered a value greater than " + maxPossibleMemory + ". Please enter a value between "
										+ MIN_JAVA_HEAP_SIZE + " and " + maxPossibleMemory);
								stdDialog.setAlertLevel(1);
								stdDialog.setDefaultButtonLabel("Accept");
								stdDialog.setCancelButtonVisible(false);
								stdDialog.setModal(true);
								stdDialog.setVisible(true);
								// A value above the limit is replaced by the limit after the
								// dialog closes, and that limit is stored.
								maxHeapComboBox.setSelectedItem(String.valueOf(maxPossibleMemory));
								installerVariables.setJavaVmMemoryMax(maxPossibleMemory);
								guiAccess.setNextButtonEnabled(true);
							} else {
								// Values below the minimum are still stored; only the Next button
								// is disabled for them.
								installerVariables.setJavaVmMemoryMax(inputMemory);
								if (inputMemory >= MIN_JAVA_HEAP_SIZE) {
									guiAccess.setNextButtonEnabled(true);
								} else {
									guiAccess.setNextButtonEnabled(false);
								}
							}
						} else {
							guiAccess.setNextButtonEnabled(false);
						}
					}
				});
			}

			public void keyReleased(KeyEvent event) {
			}

			public void keyPressed(KeyEvent event) {
			}
		});

		// Whether to install source too or not.
		sourceCodeCheckbox = new JCheckBox("<html>Would you like to have the source code installed?</html>", true);
		// The checkbox starts selected, so source installation is recorded as on unless the user
		// clears it.
		installerVariables.setInstallSource(sourceCodeCheckbox.isSelected());

		// Handle the checkbox
		sourceCodeCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				installerVariables.setInstallSource(sourceCodeCheckbox.isSelected());
			}
		});

		// Make sure lable and the checkbox match the background ...
		sourceCodeCheckbox.setOpaque(false);
		// ... and that the checkbox is left-aligned.
		sourceCodeCheckbox.setHorizontalAlignment(SwingConstants.LEFT);
		sourceCodeCheckbox.setFont(InstallerVariables.STANDARD_FONT);

		// Finally Layout all the elements on screen.
		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setOpaque(false);
		// Four-column grid: rows 0 and 1 hold the repository text, row 2 spacer labels and the two
		// buttons, rows 3 and 4 the heap label, combo and unit, and row 5 the checkbox.
		mainPanel.add(repositoryLabel1, new GridBagConstraints(0, 0, 4, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(repositoryLabel2, new GridBagConstraints(0, 1, 1, 1, 0.5, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));
		mainPanel.add(repositoryText, new GridBagConstraints(1, 1, 3, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(new JLabel(" "), new GridBagConstraints(0, 2, 1, 1, 0.5, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 30, 0), 0, 0));
		mainPanel.add(new JLabel("                 "), new GridBagConstraints(1, 2, 1, 1, 2.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 30, 0), 0, 0));
		mainPanel.add(buttonSetDefaultDir, new GridBagConstraints(2, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 30, 10), 0, 0));
		mainPanel.add(buttonChooseDir, new GridBagConstraints(3, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 30, 0), 0, 0));
		mainPanel.add(maxHeapLabel, new GridBagConstraints(0, 3, 4, 1, 0.5, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(maxHeapComboBox, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 30, 10), 0, 0));
		mainPanel.add(mbsLabel, new GridBagConstraints(1, 4, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 30, 0), 0, 0));
		mainPanel.add(sourceCodeCheckbox, new GridBagConstraints(0, 5, 4, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 30, 0), 0, 0));

		add(mainPanel);
		initialized = true;

		return true;
	}

	/**
	 * Shows the native path but stores it with every separator replaced by the $/$ token:
	 * "/home/u/repo" becomes "$/$home$/$u$/$repo" and "C:\x" becomes "C:$/$x".
	 */
	private void setRepositoryDir(String selectedDir) {
		repositoryText.setText(selectedDir);
		if(System.getProperty("os.name").toLowerCase().contains("windows")) {
			selectedDir = selectedDir.replace("\\", "$/$");
		} else {
			selectedDir = selectedDir.replace("/", "$/$");
		}
		installerVariables.setRepositoryCacheDir(selectedDir);
	}

	/**
	 * Upper bound: 1.5 times RAM when os.arch contains "64", otherwise RAM capped at 3072; with
	 * RAM unknown, 8192 or 3072; anything below 512 becomes 2048.
	 */
	private void fillHeapSizeCombobox(JComboBox maxHeapComboBox, int ram) {
		int maxHeapSize;
		int step=1;

		//Add the custom size first
		maxHeapComboBox.addItem("Custom Size");
		String proc = System.getProperty("os.arch");
		if (ram > -1) {
			if (proc.indexOf("64") >= 0) {
				maxHeapSize = (int)(ram*1.5);
			}
			else {
				//In 32-bits, the proposal is ram but only up to 3GB. If higher, you have to select a custom size.
				if(ram <= 3*1024) {
					maxHeapSize = ram ;
				}
				else {
					maxHeapSize = 3*1024;
				}
			}
		}
		else {if (proc.indexOf("64") >= 0) {
				maxHeapSize = 8 * 1024;
			}
			else {
				maxHeapSize = 3*1024;
			}
		}

		if(maxHeapSize < MIN_JAVA_HEAP_SIZE) {
			maxHeapSize=2*1024;
		}

		// Steps are 256 MB up to 1536, then 512 up to 3072, then 1024, so for a 12288 bound the
		// list runs 512, 768, 1024, 1280, 1536, 2048, 2560, 3072, 4096 and so on up to 12288; the
		// last entry can fall below the bound, as with 5000, where 4096 is last.
		for (int k = MIN_JAVA_HEAP_SIZE; k <= maxHeapSize; k=k+step*256) {
            JavaHeapSizeItem memory = new JavaHeapSizeItem(k);
            maxHeapComboBox.addItem(memory);
            // The step grows only after the threshold item is added, so 1536 and 3072 are
            // themselves entries.
            if(k>=1.5*1024){
                step=2;
            }
            if(k>=3*1024){
                step=4;
            }
		}
	}

	/**
	 * Starts at 1 because index 0 holds the "Custom Size" string, not a JavaHeapSizeItem.
	 */
	private void selectMemory(int memory) {
		// we start at 1, because 0 is the custom size
		for(int i=1; i<maxHeapComboBox.getItemCount(); i++){
			if(memory==((JavaHeapSizeItem)maxHeapComboBox.getItemAt(i)).getMemory()){
				maxHeapComboBox.setSelectedIndex(i);
				maxHeapComboBox.setEditable(false);
				return;
			}
		}
		//the item is not in the list, keep custom size
		maxHeapComboBox.setEditable(true);
		maxHeapComboBox.setSelectedItem(String.valueOf(memory));
	}

	/**
	 * Holds one size in MB; toString gives the combo box text such as "1024 MBs".
	 */
	private class JavaHeapSizeItem {
		private int mem = -1;

		JavaHeapSizeItem(int mem) {
			this.mem = mem;
		}
		public String toString() {
			return mem + " MBs";
		}
		public int getMemory() {
			return mem;
        }
    }

	@SuppressWarnings({ "unchecked", "rawtypes" })
    private int getRAM(){
		OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
		for (Method method : operatingSystemMXBean.getClass().getDeclaredMethods()) {
			// Needed because the implementing class may not be public, and reflective calls on its
			// methods would otherwise be refused.
			method.setAccessible(true);
			if (method.getName().equals("getTotalPhysicalMemorySize") && Modifier.isPublic(method.getModifiers())) {
				try {
				    return (int)(Long.valueOf(method.invoke(operatingSystemMXBean).toString()) / 1048576);
				} catch (Exception e) {
					System.out.println("Could not derive the amount of total physical memory because of: "+e.getMessage());
					System.out.println("Could not derive the amount of total physical memory because the getTotalPhysicalMemorySize is not present or public");
				}
			}
		}
		return -1;
	}

	private JLabel createLabel(String name) {
		// Wrapping in html lets long label text wrap across lines instead of being cut off.
		JLabel myLabel = new JLabel("<html>" + name + "</html>");
		myLabel.setOpaque(false);
		myLabel.setFont(InstallerVariables.STANDARD_FONT);
		return myLabel;
	}

	private JButton createButton(String name, ActionListener listener) {
    	JButton myButton = new JButton("<html>" + name + "</html>");
    	myButton.setFont(InstallerVariables.STANDARD_FONT);
    	myButton.addActionListener(listener);
		return myButton;
	}

	public void panelIsDisplayed() {}

	/**
	 * Always true; invalid heap input is blocked only by the Next button having been disabled.
	 */
	public boolean okToContinue() {
		return true;
	}

	public String getTitle() {
		return "Advanced Settings";
	}
}
