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

/*
 * Utility to offer the user a panel to set up proxy related properties for future use on the HCSS installer. 
 */

/**
 * This class can be used as application installer's panel that contains a number of proxy related properties
 * 
 */
public class ProxySettingsPanel extends CustomCodePanel {
	/** Text field for the Proxy Host */
    private JTextField proxyHostText;
    /** Text field for the Proxy Port */
    private JTextField proxyPortText;
    /** Text field for the Proxy User */
    private JTextField proxyUserText;
    /** Text field for the Proxy Password */
    private JTextField proxyPassText;
    /** Label for the Proxy Host */
    private JLabel proxyHostLabel;
    /** Label for the Proxy Port */
    private JLabel proxyPortLabel;
    /** Label for the Proxy User */
    private JLabel proxyUserLabel;
    /** Label for the Proxy Password */
    private JLabel proxyPassLabel;
    /** Label for the general panel information */
    private JLabel labelProxyInfo;
    /** Check if proxy related properties are needed */
    private JCheckBox checkProxyRequired;
    /** Font for the labels */
	private final Font standardFont = new Font("SansSerif", Font.PLAIN, 12);
	/** Installer variable that contains proxy host  */
    private final String proxyHostVariableName = "$proxyHost$";
    /** Installer variable that contains proxy port */
    private final String proxyPortVariableName = "$proxyPort$";
    /** Installer variable that contains proxy user */
    private final String proxyUserVariableName = "$proxyUser$";
    /** Installer variable that contains proxy password */
    private final String proxyPassVariableName = "$proxyPassword$";
    /** Flag that indicates if the user panel is initialised */
    private boolean initialized = false;

    /**
     * Looked up once when the class is initialised, through the inherited customCodePanelProxy,
     * and shared by every instance and every listener below.
     */
    static final GUIAccess GUI_ACCESS = (GUIAccess) customCodePanelProxy.getService(GUIAccess.class);

    /**
     * This method initializes the panel
     * 
     * @param customCodePanelProxy
     *            This object is provided by the installer runtime when calling this method.
     */
    public boolean setupUI(CustomCodePanelProxy customCodePanelProxy) {
        // Once this instance has built its components, later calls to setupUI skip construction
        // and only re-evaluate the Next button from the current field contents.
        if (initialized) {
            // Already initialized; just return true so the GUI knows it's OK to continue
            // Update NEXT button availability in case we have multiple panels being
            // traversed

            if (!proxyHostText.getText().equals("") &&
                !proxyPortText.getText().equals("") &&
                !proxyUserText.getText().equals("") &&
                !proxyPassText.getText().equals("") ||
                !checkProxyRequired.isSelected()) {
                // Next is enabled when all four fields are non-empty or when the checkbox is
                // unchecked. The && terms bind tighter than ||, so an unchecked box enables Next
                // whatever the fields hold.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        GUI_ACCESS.setNextButtonEnabled(true);
                    }
                });
            }
            else {
                // The checkbox is ticked and at least one of the four fields is empty, so the user
                // must finish the proxy details before moving on.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        GUI_ACCESS.setNextButtonEnabled(false);
                    }
                });
            }
            // Returning true tells the installer the panel is ready; the components were already
            // added to the panel on the first call.
            return true;
        }

        // Title label for the panel
        labelProxyInfo = new JLabel("<html>" +
        		"This installer needs access to the Internet to download and install the selected packages. " +
        		"If you are behind a proxy server you might need to set up proxy related properties. " +
        		"If you are not sure contact your system administrator. " +
        		"If you are a home user you probably do not need to do this step." +
        		"</html>");
        // Not opaque so the installer's panel background shows through behind the wrapped HTML
        // text.
        labelProxyInfo.setOpaque(false);
        labelProxyInfo.setFont(standardFont);

        // Initialize textfields
        proxyHostText = new JTextField(20);
        proxyHostText.setFont(standardFont);
        // Fields start disabled and grey because the checkbox starts unchecked; the checkbox
        // listener is the only place that enables them.
        proxyHostText.setEnabled(false);
        proxyHostText.setBackground(Color.LIGHT_GRAY);
        // Only keyTyped does any work; keyPressed and keyReleased are required by KeyListener and
        // left empty.
        proxyHostText.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent event) {
            }

            public void keyReleased(KeyEvent event) {
            }

            public void keyTyped(KeyEvent event) {
                // Deferred with invokeLater because keyTyped fires before the typed character is
                // inserted into the document. Reading getText() directly would miss the last
                // keystroke.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The installer variable is updated on every keystroke, so it always
                        // mirrors the field. An empty field stores an empty string, not "NULL".
                        customCodePanelProxy.setVariable(proxyHostVariableName, proxyHostText.getText());

                        // Update NEXT button availability
                        if (proxyHostText.getText().equals("") ||
                            proxyPortText.getText().equals("") ||
                            proxyUserText.getText().equals("") ||
                            proxyPassText.getText().equals("")) {
                                // Next stays disabled until all four fields hold text. This check
                                // does not look at the checkbox, because typing is only possible
                                // while the fields are enabled.
                                GUI_ACCESS.setNextButtonEnabled(false);
                        }
                        else {
                            GUI_ACCESS.setNextButtonEnabled(true);
                        }
                    }
                });
            }
        });

        proxyPortText = new JTextField(20);
        proxyPortText.setFont(standardFont);
        proxyPortText.setEnabled(false);
        proxyPortText.setBackground(Color.LIGHT_GRAY);
        proxyPortText.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent event) {
            }

            public void keyReleased(KeyEvent event) {
            }

            public void keyTyped(KeyEvent event) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Stored as typed text; nothing here checks that the port is numeric or in
                        // range.
                        customCodePanelProxy.setVariable(proxyPortVariableName, proxyPortText.getText());

                        // Update NEXT button availability
                        if (proxyHostText.getText().equals("") ||
                            proxyPortText.getText().equals("") ||
                            proxyUserText.getText().equals("") ||
                            proxyPassText.getText().equals("")) {
                        		GUI_ACCESS.setNextButtonEnabled(false);
                        }
                        else {
                            GUI_ACCESS.setNextButtonEnabled(true);
                        }
                    }
                });
            }
        });

        proxyUserText = new JTextField(20);
        proxyUserText.setFont(standardFont);
        proxyUserText.setEnabled(false);
        proxyUserText.setBackground(Color.LIGHT_GRAY);
        proxyUserText.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent event) {
            }

            public void keyReleased(KeyEvent event) {
            }

            public void keyTyped(KeyEvent event) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The same per-keystroke sync and Next check as the host field, for the
                        // user name.
                        customCodePanelProxy.setVariable(proxyUserVariableName, proxyUserText.getText());

                        // Update NEXT button availability
                        if (proxyHostText.getText().equals("") ||
                            proxyPortText.getText().equals("") ||
                            proxyUserText.getText().equals("") ||
                            proxyPassText.getText().equals("")) {
                        		GUI_ACCESS.setNextButtonEnabled(false);
                        }
                        else {
                            GUI_ACCESS.setNextButtonEnabled(true);
                        }
                    }
                });
            }
        });


        proxyPassText = new JTextField(20);
        proxyPassText.setFont(standardFont);
        proxyPassText.setEnabled(false);
        proxyPassText.setBackground(Color.LIGHT_GRAY);
        proxyPassText.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent event) {
            }

            public void keyReleased(KeyEvent event) {
            }

            public void keyTyped(KeyEvent event) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The password is stored in the installer variable as plain text typed
                        // into a JTextField.
                        customCodePanelProxy.setVariable(proxyPassVariableName, proxyPassText.getText());

                        // Update NEXT button availability
                        if (proxyHostText.getText().equals("") ||
                            proxyPortText.getText().equals("") ||
                            proxyUserText.getText().equals("") ||
                            proxyPassText.getText().equals("")) {
                        		GUI_ACCESS.setNextButtonEnabled(false);
                        }
                        else {
                            GUI_ACCESS.setNextButtonEnabled(true);
                        }
                    }
                });
            }
        });
        
        // Initialize labels
        proxyHostLabel = new JLabel("Host:");
        proxyHostLabel.setFont(standardFont);
        proxyHostLabel.setForeground(Color.GRAY);
        
        proxyPortLabel = new JLabel("Port:");
        proxyPortLabel.setFont(standardFont);
        proxyPortLabel.setForeground(Color.GRAY);
        
        proxyUserLabel = new JLabel("Username:");
        proxyUserLabel.setFont(standardFont);
        proxyUserLabel.setForeground(Color.GRAY);

        proxyPassLabel = new JLabel("Password:");
        proxyPassLabel.setFont(standardFont);
        proxyPassLabel.setForeground(Color.GRAY);

        // Initialize checkbox
        checkProxyRequired = new JCheckBox("Do you need to set up proxy related properties?", false);
        checkProxyRequired.setFont(standardFont);
        checkProxyRequired.setOpaque(false);
        checkProxyRequired.setHorizontalAlignment(SwingConstants.LEFT);
        checkProxyRequired.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Unchecking clears the fields and writes the literal string "NULL" to all four
                // variables. Downstream code can then tell that no proxy is wanted apart from an
                // empty entry.
                if (!checkProxyRequired.isSelected()) { // Deactivate user options if unchecked
                	// Next is enabled at once, because no proxy details are required when the box
                	// is unchecked.
                	GUI_ACCESS.setNextButtonEnabled(true);
                	proxyHostText.setText("");
                	proxyHostText.setEnabled(false);
                	proxyHostText.setBackground(Color.LIGHT_GRAY);
                	proxyPortText.setText("");
                	proxyPortText.setEnabled(false);
                	proxyPortText.setBackground(Color.LIGHT_GRAY);
                	proxyUserText.setText("");
                	proxyUserText.setEnabled(false);
                	proxyUserText.setBackground(Color.LIGHT_GRAY);
                	proxyPassText.setText("");
                	proxyPassText.setEnabled(false);
                	proxyPassText.setBackground(Color.LIGHT_GRAY);
                    proxyHostLabel.setForeground(Color.GRAY);
                    proxyPortLabel.setForeground(Color.GRAY);
                    proxyUserLabel.setForeground(Color.GRAY);
                    proxyPassLabel.setForeground(Color.GRAY);
                    // Clearing the text with setText does not fire keyTyped, so the variables have
                    // to be overwritten explicitly here.
                    customCodePanelProxy.setVariable(proxyHostVariableName, "NULL");
                    customCodePanelProxy.setVariable(proxyPortVariableName, "NULL");
                    customCodePanelProxy.setVariable(proxyUserVariableName, "NULL");
                    customCodePanelProxy.setVariable(proxyPassVariableName, "NULL");
                }
                else if (checkProxyRequired.isSelected()) { // Activate user options if checked
                	// Checking the box disables Next even if the fields were filled earlier. In
                	// practice they are empty, because unchecking always clears them.
                	GUI_ACCESS.setNextButtonEnabled(false);
                	proxyHostText.setEnabled(true);
                	proxyHostText.setBackground(Color.WHITE);
                	proxyPortText.setEnabled(true);
                	proxyPortText.setBackground(Color.WHITE);
                	proxyUserText.setEnabled(true);
                	proxyUserText.setBackground(Color.WHITE);
                	proxyPassText.setEnabled(true);
                	proxyPassText.setBackground(Color.WHITE);
                    proxyHostLabel.setForeground(Color.BLACK);
                    proxyPortLabel.setForeground(Color.BLACK);
                    proxyUserLabel.setForeground(Color.BLACK);
                    proxyPassLabel.setForeground(Color.BLACK);
                }
            }
        });

        // Finally add all GUI components to the panel
        JPanel panel = new JPanel(new GridBagLayout());
        // Grid is four columns wide: the info label and the checkbox span all four columns; below
        // them are two rows of label/field pairs.
        panel.setOpaque(false);
        panel.add(
            labelProxyInfo,
            new GridBagConstraints(0, 0, 4, 1, 1, 1,
                GridBagConstraints.WEST,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 30, 0), 0, 0));
        panel.add(
                checkProxyRequired,
                new GridBagConstraints(0, 1, 4, 1, 1, 1,
                    GridBagConstraints.WEST,
                    GridBagConstraints.BOTH,
                    new Insets(0, 0, 30, 0), 0, 0));
        panel.add(
            proxyHostLabel,
            new GridBagConstraints(0, 2, 1, 1, 1, 1,
                GridBagConstraints.WEST,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 10, 0), 0, 0));
        // Text fields get weightx 2 against the labels' 1, so they take twice the share of extra
        // width. The right inset of 30 separates the first pair from the second pair on the same
        // row.
        panel.add(
            proxyHostText,
            new GridBagConstraints(1, 2, 1, 1, 2, 1,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 10, 30), 0, 0));
        panel.add(
            proxyPortLabel,
            new GridBagConstraints(2, 2, 1, 1, 1, 1,
                GridBagConstraints.WEST,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 10, 0), 0, 0));
        panel.add(
            proxyPortText,
            new GridBagConstraints(3, 2, 1, 1, 2, 1,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 10, 0), 0, 0));
        panel.add(
            proxyUserLabel,
            new GridBagConstraints(0, 3, 1, 1, 1, 1,
                GridBagConstraints.WEST,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 10, 0), 0, 0));
        panel.add(
            proxyUserText,
            new GridBagConstraints(1, 3, 1, 1, 2, 1,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 10, 30), 0, 0));
        panel.add(
            proxyPassLabel,
            new GridBagConstraints(2, 3, 1, 1, 1, 1,
                GridBagConstraints.WEST,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 10, 0), 0, 0));
        panel.add(
            proxyPassText,
            new GridBagConstraints(3, 3, 1, 1, 2, 1,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 10, 0), 0, 0));

        // Adding a component in row 4 filled with 4.0 of an extra free vertical space will compensate for the rest of the rows losing it
        panel.add(
            new JLabel(),
            new GridBagConstraints(0, 4, 1, 1, 1, 4,
                GridBagConstraints.WEST,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 10, 0), 0, 0));

        // Only one component is added to this panel; all layout is inside the GridBagLayout child.
        add(panel);
        // Set only after the components are built. A failure earlier in construction leaves
        // initialized false, so the next call rebuilds from scratch.
        initialized = true;

        return true;
    }

    /**
     * Returns the title for the panel being defined
     * 
     * @return The panel title
     */
    public String getTitle() {
        return "Proxy Settings";
    }

    /**
     * This method is invoked every time this panel is displayed
     */
    public void panelIsDisplayed() {
    }

    /**
     * This method is invoked when the user presses the Next button
     */
    public boolean okToContinue() {
        // Always allows continuing; gating is done only by enabling and disabling the Next button
        // in the listeners.
        return true;
    }

}
