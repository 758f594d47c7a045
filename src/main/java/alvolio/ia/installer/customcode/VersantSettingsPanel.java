package alvolio.ia.installer.customcode;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.Color;
import java.awt.Font;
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
 * The file prompts the user for all the required versant settings in order to make use of versant.
 *
 */
public class VersantSettingsPanel extends CustomCodePanel {

	/*
	 * Global variables
	 */

	// Interior values for user dialog
	
	/**
	 * The location of the Versant database server.
	 */
	private JTextField serverNameText;
	
	/**
	 * The database name, inside versant repository (e.g. hsh ).
	 */
	private JTextField databaseNameText;
	
	/**
	 * The check box to determine whether versant must be configured.
	 */
	private JCheckBox checkVersantDatabase;
	
	/**
	 * Label for painting some information data on versant.
	 */
	private JLabel labelVersantInfo;
	
	/**
	 * Label for painting some information data on versant.
	 */
	private JLabel labelVersantServer;
	
	/**
	 * Label for painting some information data on versant.
	 */
	private JLabel labelVersantName;
	
	/**
	 * Label for painting some information data on versant.
	 */
	private JLabel labelVersantServerAsk;
	
	/**
	 * Label for painting some information data on versant.
	 */
	private JLabel labelVersantNameAsk;

	// Cosmetics
	
	/**
	 * Standard font for all UI.
	 */
	private final Font standardFont = new Font("SansSerif", Font.PLAIN, 12);
	
	/**
	 * The variable name of the variable storing the versant server settings.
	 */
	private final String serverNameVariableName = "$var.database.server$";
	
	/**
	 * The variable name of the variable storing the versant database name.
	 */
	private final String databaseNameVariableName = "$var.database.name$";
	
	/**
	 * The variable name of the variable storing the versant usage or not.
	 */
	private final String useVersantVariableName = "$USE_VERSANT$";
	
	/**
	 * The variable name of the default versant server name.
	 */
	private final String defaultVersantServerVariableName = "$DEFAULT_DATABASE_SERVER$";
	
	/**
	 * The variable name of the default versant database name.
	 */
	private final String defaultVersantDBVariableName = "$DEFAULT_DATABASE$";

	/**
	 * The flag used for tracking initialization issues.
	 */
	private boolean initialized = false;
		

	/**
	 * Will allow to perform dynamic UI operations.
	 */
	static final GUIAccess GUI_ACCESS = (GUIAccess) customCodePanelProxy.getService(GUIAccess.class);
	
	
	/*
	 * Methods
	 */

	/**
	 * Render the UI component of the panel.
	 */
	public boolean setupUI(final CustomCodePanelProxy customCodePanelProxy) {

		// Already setup this panel: continue processing the page
		if (this.initialized) {

			// On a repeat display the widgets already exist, so only the Next button state is
			// recomputed: it stays disabled while Versant is checked and either field is empty,
			// and is enabled otherwise.
			if ((serverNameText.getText().equals("") || databaseNameText.getText().equals(""))
					&& checkVersantDatabase.isSelected()) {
				// The button change is queued on the event thread rather than applied directly, so
				// it follows whatever the installer does to the button when the panel is shown
				// again.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						VersantSettingsPanel.GUI_ACCESS.setNextButtonEnabled(false);

					}
				});
			} else {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						VersantSettingsPanel.GUI_ACCESS.setNextButtonEnabled(true);

					}
				});
			}
			return true;
		}
		
		// Defaults count as predefined only when both default variables exist and neither resolves
		// to "NULL" (in any letter case) or to an empty string. If either one fails, the panel
		// starts unchecked with both fields disabled, and the user variables are left untouched.
		boolean predefinedSettings = false;
		
		// If the default values have been already set, use them as starting points for setting up the UI
		if (customCodePanelProxy.getVariable(defaultVersantServerVariableName) != null && customCodePanelProxy.getVariable(defaultVersantDBVariableName) != null 
				&& 
				
				!customCodePanelProxy.substitute(defaultVersantServerVariableName).equalsIgnoreCase("NULL") && !customCodePanelProxy.substitute(defaultVersantDBVariableName).equalsIgnoreCase("NULL")
				&&
				!customCodePanelProxy.substitute(defaultVersantServerVariableName).equalsIgnoreCase("") && !customCodePanelProxy.substitute(defaultVersantDBVariableName).equalsIgnoreCase("")){
			
			predefinedSettings = true;
			// With usable defaults, Versant is switched on and both user variables are seeded
			// before the widgets are built. This way the settings hold even if the user never
			// edits a field.
			customCodePanelProxy.setVariable(useVersantVariableName, "TRUE");
			
			// Initialization with pre-defined values
			customCodePanelProxy.setVariable(serverNameVariableName, customCodePanelProxy.substitute(defaultVersantServerVariableName));
			customCodePanelProxy.setVariable(databaseNameVariableName, customCodePanelProxy.substitute(defaultVersantDBVariableName));
			
		}
		
		// The panel is being rendered for the first time
		labelVersantInfo = new JLabel("<html>" + "Some applications require a Versant database to be present (mainly Core applications). If you wish to use these applications" +
				" then you must have Versant properly configured by specifying the name of the database and the versant server." + "</html>");
		labelVersantInfo.setOpaque(false);
		labelVersantInfo.setFont(standardFont);
		
		// The checkbox starts ticked exactly when usable defaults were found, which keeps it in
		// step with the enabled fields and black labels chosen below.
		checkVersantDatabase = new JCheckBox("Do you wish to configure a Versant database?", predefinedSettings);
		checkVersantDatabase.setFont(standardFont);
		checkVersantDatabase.setOpaque(false);
		checkVersantDatabase.setHorizontalAlignment(SwingConstants.LEFT);
		checkVersantDatabase.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {

				// Unticking clears both user variables and both fields and sets USE_VERSANT to
				// "FALSE", so no stale server or database name survives. Next is enabled at once
				// because no input is required any more.
				if (!checkVersantDatabase.isSelected()) {

					customCodePanelProxy.setVariable(VersantSettingsPanel.this.useVersantVariableName, "FALSE");
					customCodePanelProxy.setVariable(VersantSettingsPanel.this.databaseNameVariableName, "");
					customCodePanelProxy.setVariable(VersantSettingsPanel.this.serverNameVariableName, "");
					
					VersantSettingsPanel.GUI_ACCESS.setNextButtonEnabled(true);
					serverNameText.setText("");
					serverNameText.setEnabled(false);
					serverNameText.setBackground(Color.LIGHT_GRAY);
					
					databaseNameText.setText("");
					databaseNameText.setEnabled(false);
					databaseNameText.setBackground(Color.LIGHT_GRAY);
					
					labelVersantServer.setForeground(Color.GRAY);
					labelVersantName.setForeground(Color.GRAY);
					labelVersantServerAsk.setForeground(Color.GRAY);
					labelVersantNameAsk.setForeground(Color.GRAY);
					
				} else  if (checkVersantDatabase.isSelected()) {
					
					customCodePanelProxy.setVariable(VersantSettingsPanel.this.useVersantVariableName, "TRUE");
					
					// This is called directly rather than through invokeLater because action
					// listeners already run on the event thread.
					VersantSettingsPanel.GUI_ACCESS.setNextButtonEnabled(false);
					
					serverNameText.setEnabled(true);
					serverNameText.setBackground(Color.WHITE);
					
					databaseNameText.setEnabled(true);
					databaseNameText.setBackground(Color.WHITE);
					
					labelVersantServer.setForeground(Color.BLACK);
					labelVersantName.setForeground(Color.BLACK);
					labelVersantServerAsk.setForeground(Color.BLACK);
					labelVersantNameAsk.setForeground(Color.BLACK);
				}
			}
		});
		// The listener above refers to labels and fields that are only created below; this works
		// because the listener cannot fire before setupUI returns.
		labelVersantServer = new JLabel("<html>" + "Specify the server name for the default location of Versant databases" +
				" (e.g. dbserver.example)" + "</html>");
		labelVersantServer.setOpaque(false);
		labelVersantServer.setFont(standardFont);
		
		if (predefinedSettings) {
			labelVersantServer.setForeground(Color.BLACK);
		} else {
			labelVersantServer.setForeground(Color.GRAY);
		}
		
        labelVersantServerAsk = new JLabel("<html>" + "Server Name:"+ "</html>");
        labelVersantServerAsk.setOpaque(false);
        labelVersantServerAsk.setFont(standardFont);
        
        if (predefinedSettings) {
        	labelVersantServerAsk.setForeground(Color.BLACK);
        } else {
        	labelVersantServerAsk.setForeground(Color.GRAY);
        }
                
		
        serverNameText = new JTextField(20);
        serverNameText.setFont(standardFont);
        
        
        // Filled from the default variable rather than the user variable; both hold the same text
        // at this point because of the seeding above.
        if (predefinedSettings) {
        	serverNameText.setText(customCodePanelProxy.substitute(defaultVersantServerVariableName));
        	serverNameText.setEnabled(true);
        	serverNameText.setBackground(Color.WHITE);
        	
        } else {
        	serverNameText.setEnabled(false);
        	serverNameText.setBackground(Color.LIGHT_GRAY);
        }
                
        serverNameText.addKeyListener(new KeyListener() {
			
			@Override
			public void keyTyped(KeyEvent e) {

				// The update is deferred because keyTyped fires before the typed character reaches
				// the document; reading getText() later picks up the text including this
				// keystroke. Edits that type no character, such as pasting with the mouse, do not
				// pass through here.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// The installer variable is written on every keystroke, so it always
						// mirrors the field, including the empty string when the field is cleared.
						customCodePanelProxy.setVariable(serverNameVariableName, serverNameText.getText());

						// Next is enabled only when both fields are non-empty; a field holding
						// only spaces counts as filled.
						if (serverNameText.getText().equals("") || databaseNameText.getText().equals("")) {
							VersantSettingsPanel.GUI_ACCESS.setNextButtonEnabled(false);
						} else {
							VersantSettingsPanel.GUI_ACCESS.setNextButtonEnabled(true);
						}

					}
				});
			}
			
			@Override
			public void keyReleased(KeyEvent event) {			
			}
			
			@Override
			public void keyPressed(KeyEvent event) {
			}
		});
		
		
		labelVersantName = new JLabel("<html>" + "Specify the database name for the default Versant database" +
				"" + "</html>");
		labelVersantName.setOpaque(false);
		labelVersantName.setFont(standardFont);
		
		if (predefinedSettings) {
			labelVersantName.setForeground(Color.BLACK);
		} else {
			labelVersantName.setForeground(Color.GRAY);
		}
		
        labelVersantNameAsk = new JLabel("<html>" + "Database name:"+ "</html>");
        labelVersantNameAsk.setOpaque(false);
        labelVersantNameAsk.setFont(standardFont);
		labelVersantName.setFont(standardFont);
        
        if (predefinedSettings) {
        	labelVersantNameAsk.setForeground(Color.BLACK);
        } else {
        	labelVersantNameAsk.setForeground(Color.GRAY);
        }
		
        databaseNameText = new JTextField(20);
        databaseNameText.setFont(standardFont);
        
        if (predefinedSettings) {
        	databaseNameText.setText(customCodePanelProxy.substitute(defaultVersantDBVariableName));
        	databaseNameText.setEnabled(true);
        	databaseNameText.setBackground(Color.WHITE);
        	
        } else {
        	databaseNameText.setEnabled(false);
        	databaseNameText.setBackground(Color.LIGHT_GRAY);
        }
        databaseNameText.addKeyListener(new KeyListener() {
			
			@Override
			public void keyTyped(KeyEvent e) {

				// Deferred for the same reason as the server field: the typed character is not yet
				// in the text when keyTyped fires.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						customCodePanelProxy.setVariable(databaseNameVariableName, databaseNameText.getText());

						if (serverNameText.getText().equals("") || databaseNameText.getText().equals("")) {
							VersantSettingsPanel.GUI_ACCESS.setNextButtonEnabled(false);
						} else {
							VersantSettingsPanel.GUI_ACCESS.setNextButtonEnabled(true);
						}

					}
				});
			}
			
			@Override
			public void keyReleased(KeyEvent event) {
				
			}
			
			@Override
			public void keyPressed(KeyEvent event) {
				
			}
		});
		
		
		// Build-up the overall structure of the panel.
		final JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		
		// Grid layout: row 0 holds the info text, row 1 the checkbox, rows 2 and 4 the
		// descriptions (each spanning three columns), and rows 3 and 5 hold a caption, a field and
		// an empty filler label. The fillers take column 2 so the fields do not stretch across the
		// whole width.
		panel.add(labelVersantInfo, new GridBagConstraints(0, 0, 3, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 50, 0), 0, 0));
		panel.add(checkVersantDatabase, new GridBagConstraints(0, 1, 3, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 50, 0), 0, 0));
		panel.add(labelVersantServer, new GridBagConstraints(0, 2, 3, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(labelVersantServerAsk, new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 30, 0), 0, 0));
		panel.add(serverNameText, new GridBagConstraints(1, 3, 1, 1, 2, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 30, 0), 0, 0));
		panel.add(new JLabel(), new GridBagConstraints(2, 3, 1, 1, 2, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 30, 0), 0, 0));
		panel.add(labelVersantName, new GridBagConstraints(0, 4, 3, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(labelVersantNameAsk, new GridBagConstraints(0, 5, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 30, 0), 0, 0));
		panel.add(databaseNameText, new GridBagConstraints(1, 5, 1, 1, 2, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 30, 0), 0, 0));
		panel.add(new JLabel(), new GridBagConstraints(2, 5, 1, 1, 2, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 30, 0), 0, 0));
		
		
		add(panel);

		// Once this instance has built its widgets, setupUI takes the early branch above.
		this.initialized = true;
		return true;
	}

	public void panelIsDisplayed() {
	}

	/**
	 * Is it allowed to move to the next installation panel?
	 * 
	 * @return <code>true</code> if it is allowed, <code>false</code> if it is not allowed.
	 */
	public boolean okToContinue() {
		
		// This is the final guard on leaving the panel and uses the same rule as the Next button:
		// while Versant is checked, both fields must be non-empty. When it is unchecked,
		// continuing is always allowed.
		if (checkVersantDatabase.isSelected()) {
			if (serverNameText.getText().equals("") || databaseNameText.getText().equals("")) {
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	public String getTitle() {
		return "Versant Database Settings";
	}

}
