package alvolio.ia.installer.customcode;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.event.ActionEvent;

// Panel that looks up the GUI access service, so that the exit button can
// be turned off while the installation runs.
public class DisableCancelButton extends CustomCodePanel {
	CustomCodePanelProxy panelProxy = null;
	/**
	 * Static so CIInstallerWrapper can reach it without a panel reference. It stays null until
	 * setupUI runs.
	 */
	public static GUIAccess gui = null;


	@SuppressWarnings("unchecked")
	@Override public boolean setupUI(CustomCodePanelProxy ccpp) {
		// Only the service lookup matters here; the panel adds no components.
		gui = (GUIAccess) ccpp.getService(GUIAccess.class);
		return false;
	}

	@Override public void panelIsDisplayed() {}

	@Override public boolean okToContinue() {
		return true;
	}

	@Override public boolean okToGoPrevious() {
		return true;
	}

	@Override public String getTitle() {
		return "Installing...";
	}

	@Override public void actionPerformed(ActionEvent e) {}
}
