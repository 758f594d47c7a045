package alvolio.ia.installer.customcode.panels;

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

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * This panel is used to ask the user whether Versant will be used or not.
 * In case Versant is used then the database and server name will also be asked.
 */
public class VersantSettingsPanel extends CustomCodePanel {
	
	/** The text field where the name of the database server is introduced */
	private JTextField serverNameText;
	
    /** The text field where the name of the database is introduced */
	private JTextField databaseNameText;
	
	/** The check box that selects whether Versant will be used */
	private JCheckBox checkVersantDatabase;
	
	/** The label with information about Versant, the use and how it works */
	private JLabel labelVersantInfo;
	
	/** The label with the explanation shown before the server name question */
	private JLabel labelVersantServer;
	
	/** The label with the explanation shown before the database name question */
	private JLabel labelVersantName;
	
	/** The label with the question regarding the server name */
	private JLabel labelVersantServerAsk;
	
	/** The label with the question regarding the database name */
	private JLabel labelVersantNameAsk;
	
	/** Flag set to true once this panel has been already initialized */
	private boolean initialized = false;
	
	/** The panel proxy */
	private CustomCodePanelProxy customCodePanelProxy;
	
	/** The GUI access */
	private GUIAccess guiAccess;
	
	/** The installer global variables */
	private InstallerVariables installerVariables;
	
	/**
	 * Method called whenever the panel is to be populated with its initial contents and appearance.
	 * If the method returns false then the panel is not built and the next one in the list is process.
	 */
	@Override
	public boolean setupUI(CustomCodePanelProxy customCodePanelProxy) {
		// Once this instance has finished setupUI, every later call takes this branch. Components
		// and listeners are then built only once, and the panel is never added to itself twice;
		// only the Next button state is refreshed.
		if(initialized) {
			// The panel has been already initialized, check if the next button needs to be enabled
			this.checkNextButton();
			return true;
		}
		this.customCodePanelProxy = customCodePanelProxy;
		// The variables wrapper is created from the proxy passed on the first call. Repeated calls
		// keep using it.
		this.installerVariables = new InstallerVariables(this.customCodePanelProxy);
	    this.guiAccess = (GUIAccess) this.customCodePanelProxy.getService(GUIAccess.class);
	    
	    // Create the graphical components for the overall information
	    this.labelVersantInfo = new JLabel("<html>" +
				"Some applications require a Versant database to be present (mainly Core applications)." + 
				" If you wish to use these applications then you must have Versant properly configured by specifying" +
				" the name of the database and the versant server." +
				"</html>");
	    this.labelVersantInfo.setOpaque(false);
	    this.labelVersantInfo.setFont(InstallerVariables.STANDARD_FONT);
	    
	    // The box starts checked only when both the database name and the server variables are
	    // already defined (see useVersant).
	    this.checkVersantDatabase = new JCheckBox("Define Versant properties", this.useVersant());
	    this.checkVersantDatabase.setFont(InstallerVariables.STANDARD_FONT);
	    this.checkVersantDatabase.setOpaque(false);
	    this.checkVersantDatabase.setHorizontalAlignment(SwingConstants.LEFT);
	    // This listener refers to the labels and text fields that are created further down. That
	    // works because it only runs on user clicks, after setupUI has assigned them all.
	    this.checkVersantDatabase.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				// Unchecking stores empty strings for both variables and blanks both fields. Next
				// is enabled because an unchecked box needs no names (see okToContinue).
				if(!checkVersantDatabase.isSelected()) {
					installerVariables.setDatabaseName("");
					installerVariables.setDatabaseServer("");
					guiAccess.setNextButtonEnabled(true);
					serverNameText.setText("");
					serverNameText.setEnabled(false);
					serverNameText.setBackground(InstallerVariables.DISABLED_BACKGROUND_COLOR);
					databaseNameText.setText("");
					databaseNameText.setEnabled(false);
					databaseNameText.setBackground(InstallerVariables.DISABLED_BACKGROUND_COLOR);
					labelVersantServer.setForeground(InstallerVariables.DISABLED_FOREGROUND_COLOR);
					labelVersantName.setForeground(InstallerVariables.DISABLED_FOREGROUND_COLOR);
					labelVersantServerAsk.setForeground(InstallerVariables.DISABLED_FOREGROUND_COLOR);
					labelVersantNameAsk.setForeground(InstallerVariables.DISABLED_FOREGROUND_COLOR);
				} else if (checkVersantDatabase.isSelected()) {
					// After an uncheck both fields are empty. An initially unchecked box means at
					// most one variable was defined. Either way at least one name is missing, so
					// Next starts disabled.
					guiAccess.setNextButtonEnabled(false);
					serverNameText.setEnabled(true);
					serverNameText.setBackground(InstallerVariables.ENABLED_BACKGROUND_COLOR);
					databaseNameText.setEnabled(true);
					databaseNameText.setBackground(InstallerVariables.ENABLED_BACKGROUND_COLOR);
					labelVersantServer.setForeground(InstallerVariables.ENABLED_FOREGROUND_COLOR);
					labelVersantName.setForeground(InstallerVariables.ENABLED_FOREGROUND_COLOR);
					labelVersantServerAsk.setForeground(InstallerVariables.ENABLED_FOREGROUND_COLOR);
					labelVersantNameAsk.setForeground(InstallerVariables.ENABLED_FOREGROUND_COLOR);
				}
			}
		});
	    
	    // Create the graphical components for the server name
	    this.labelVersantServer = new JLabel("<html>" +
	    		"Specify the server name for the default location of Versant databases" +
	    		" (e.g. dbserver.example)" + 
	    		"</html>");
	    this.labelVersantServer.setOpaque(false);
	    this.labelVersantServer.setFont(InstallerVariables.STANDARD_FONT);
	    
	    if(this.useVersant()) {
	    	this.labelVersantServer.setForeground(InstallerVariables.ENABLED_FOREGROUND_COLOR);
	    } else {
	    	this.labelVersantServer.setForeground(InstallerVariables.DISABLED_FOREGROUND_COLOR);
	    }
	    
	    this.labelVersantServerAsk = new JLabel("<html>Server Name:</html>");
	    this.labelVersantServerAsk.setOpaque(false);
	    this.labelVersantServerAsk.setFont(InstallerVariables.STANDARD_FONT);
	    
	    if(this.useVersant()) {
	    	this.labelVersantServerAsk.setForeground(InstallerVariables.ENABLED_FOREGROUND_COLOR);
	    } else {
	    	this.labelVersantServerAsk.setForeground(InstallerVariables.DISABLED_FOREGROUND_COLOR);
	    }
	    
	    this.serverNameText = new JTextField(20);
	    this.serverNameText.setFont(InstallerVariables.STANDARD_FONT);
	    
	    // A single defined variable is still shown in its field, even when the box starts
	    // unchecked and the field is disabled.
	    if(this.installerVariables.isVariableDefined(this.installerVariables.getDatabaseServerVariableName())) {
			this.serverNameText.setText(this.installerVariables.getDatabaseServer());
		}
	    
	    if(this.useVersant()) {
	    	this.serverNameText.setEnabled(true);
	    	this.serverNameText.setBackground(InstallerVariables.ENABLED_BACKGROUND_COLOR);
	    } else {
	    	this.serverNameText.setEnabled(false);
	    	this.serverNameText.setBackground(InstallerVariables.DISABLED_BACKGROUND_COLOR);
	    }
	    
	    this.serverNameText.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent event) {
				// Not used
			}

			public void keyReleased(KeyEvent event) {
				// Not used
			}

			public void keyTyped(KeyEvent event) {
				// keyTyped fires before the typed character reaches the text field, so reading
				// getText() here would miss the last keystroke. Deferring with invokeLater reads
				// the text after the edit has been applied.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						installerVariables.setDatabaseServer(serverNameText.getText());
				    	// Next is enabled only while both fields are non-empty. The variable is
				    	// stored on every keystroke, including when the field is cleared to "".
				    	if (!serverNameText.getText().equals("") && !databaseNameText.getText().equals("")) {
				    		guiAccess.setNextButtonEnabled(true);
				    	} else {
				    		guiAccess.setNextButtonEnabled(false);
				    	}
					}
				});
			}
		});
	    
	    // Create the graphical components for the database name
		this.labelVersantName = new JLabel("<html>" + 
				"Specify the database name for the default Versant database" +
				"</html>");
		this.labelVersantName.setOpaque(false);
		this.labelVersantName.setFont(InstallerVariables.STANDARD_FONT);
		
		if(this.useVersant()) {
	    	this.labelVersantName.setForeground(InstallerVariables.ENABLED_FOREGROUND_COLOR);
	    } else {
	    	this.labelVersantName.setForeground(InstallerVariables.DISABLED_FOREGROUND_COLOR);
	    }
		
		this.labelVersantNameAsk = new JLabel("<html>Database name:</html>");
		this.labelVersantNameAsk.setOpaque(false);
		this.labelVersantNameAsk.setFont(InstallerVariables.STANDARD_FONT);
		this.labelVersantName.setFont(InstallerVariables.STANDARD_FONT);
		
		if(this.useVersant()) {
	    	this.labelVersantNameAsk.setForeground(InstallerVariables.ENABLED_FOREGROUND_COLOR);
	    } else {
	    	this.labelVersantNameAsk.setForeground(InstallerVariables.DISABLED_FOREGROUND_COLOR);
	    }
		
		this.databaseNameText = new JTextField(20);
		this.databaseNameText.setFont(InstallerVariables.STANDARD_FONT);
		
		if(this.installerVariables.isVariableDefined(this.installerVariables.getDatabaseNameVariableName())) {
			this.databaseNameText.setText(this.installerVariables.getDatabaseName());
		}
		if(this.useVersant()) {
	    	this.databaseNameText.setEnabled(true);
	    	this.databaseNameText.setBackground(InstallerVariables.ENABLED_BACKGROUND_COLOR);
	    } else {
	    	this.databaseNameText.setEnabled(false);
	    	this.databaseNameText.setBackground(InstallerVariables.DISABLED_BACKGROUND_COLOR);
	    }
		this.databaseNameText.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent event) {
				// Not used
			}

			public void keyReleased(KeyEvent event) {
				// Not used
			}

			public void keyTyped(KeyEvent event) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						installerVariables.setDatabaseName(databaseNameText.getText());
				    	if (!serverNameText.getText().equals("") && !databaseNameText.getText().equals("")) {
				    		guiAccess.setNextButtonEnabled(true);
				    	} else {
				    		guiAccess.setNextButtonEnabled(false);
				    	}
					}
				});
			}
		});
		
		// Generate the final panel and add all components
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		
		// Every cell is left-aligned. The 50 pixel bottom inset separates the introduction from the
		// check box.
		panel.add(this.labelVersantInfo, new GridBagConstraints(0, 0, 3, 1, 1.0d, 1.0d, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, 
				new Insets(0, 0, 50, 0), 0, 0));
		
		panel.add(this.checkVersantDatabase, new GridBagConstraints(0, 1, 3, 1, 1.0d, 1.0d, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, 
				new Insets(0, 0, 50, 0), 0, 0));
		
		// Explanation labels span all three columns. The question rows below split into label,
		// field and filler.
		panel.add(this.labelVersantServer, new GridBagConstraints(0, 2, 3, 1, 1.0d, 1.0d, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, 
				new Insets(0, 0, 0, 0), 0, 0));
		panel.add(this.labelVersantServerAsk, new GridBagConstraints(0, 3, 1, 1, 1.0d, 1.0d, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, 
				new Insets(0, 0, 30, 0), 0, 0));
		panel.add(this.serverNameText, new GridBagConstraints(1, 3, 1, 1, 2.0d, 1.0d, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, 
				new Insets(0, 0, 30, 0), 0, 0));
		// This empty label takes the third column with the same weight as the text field. That
		// keeps the field from stretching across the whole remaining width.
		panel.add(new JLabel(), new GridBagConstraints(2, 3, 1, 1, 2.0d, 1.0d, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, 
				new Insets(0, 0, 30, 0), 0, 0));
		
		panel.add(this.labelVersantName, new GridBagConstraints(0, 4, 3, 1, 1.0d, 1.0d, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, 
				new Insets(0, 0, 0, 0), 0, 0));
		panel.add(this.labelVersantNameAsk, new GridBagConstraints(0, 5, 1, 1, 1.0d, 1.0d, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, 
				new Insets(0, 0, 30, 0), 0, 0));
		panel.add(this.databaseNameText, new GridBagConstraints(1, 5, 1, 1, 2.0d, 1.0d, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, 
				new Insets(0, 0, 30, 0), 0, 0));
		panel.add(new JLabel(), new GridBagConstraints(2, 5, 1, 1, 2.0d, 1.0d, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, 
				new Insets(0, 0, 30, 0), 0, 0));
		
		this.add(panel);
		
		// Check if the next button needs to be enabled
		this.checkNextButton();
		
		// The flag is set only after the layout is added and the button state checked. An early
		// return before this point would rebuild everything on the next call.
		this.initialized = true;
		
		return true;
	}
	
	/**
	 * Checks whether the next button can be enabled
	 */
    private void checkNextButton() {
    	// Next is enabled when both names are non-empty or Versant is not selected. This is the
    	// same rule okToContinue applies.
    	if ((!this.serverNameText.getText().equals("") && !this.databaseNameText.getText().equals("")) || !this.checkVersantDatabase.isSelected()) {
    		// The button update is posted to the event queue rather than run inline, so it runs
    		// after any pending UI work.
    		SwingUtilities.invokeLater(new Runnable() {
    			
				@Override
				public void run() {
					guiAccess.setNextButtonEnabled(true);
				}
			});
    	} else {
    		SwingUtilities.invokeLater(new Runnable() {
    			
				@Override
				public void run() {
					guiAccess.setNextButtonEnabled(false);
				}
			});
    	}
    }
    
    /**
     * Checks whether Versant is enabled or not.
     * 
     * @return TRUE if Versant is used
     */
    private boolean useVersant() {
    	// Both variables must be defined; one alone does not count as using Versant.
    	return this.installerVariables.isVariableDefined(this.installerVariables.getDatabaseNameVariableName()) && 
    			this.installerVariables.isVariableDefined(this.installerVariables.getDatabaseServerVariableName());
    }

	/**
	 * Callback method invoked after the panel is displayed.
	 * The method is not currently used.
	 */
	@Override
	public void panelIsDisplayed() {
		// Not used but must be overridden
	}
	
	/**
	 * Check whether it is OK to continue.
	 * 
	 * @return FALSE if Versant is selected but the server or database name is missing
	 */
	@Override
	public boolean okToContinue() {
		// Continuing is refused only when the box is checked and either name is empty.
		// Whitespace-only names pass.
		if(this.checkVersantDatabase.isSelected()) {
			if(this.serverNameText.getText().equals("") || this.databaseNameText.getText().equals("")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Method that provides the subpanel title to the installer.
	 * 
	 * @see com.zerog.ia.api.pub.CustomCodePanel#getTitle()
	 */
	@Override
	public String getTitle() {
		// This is the title the installer shows for this panel.
		return "Versant Database Settings";
	}
}
