/*
 * Item filter that sets the enabled flag of items whose type is exactly "src.unpack" and whose
 * dist equals the given dist. Items of type "src" do not match here, so InstallSourceItem handles
 * those.
 */
package hcss.filter;

import hcss.common.InstallItem;
import hcss.common.InstallItemFilter;
import hcss.common.Installation;

public class UnpackSourceItem implements InstallItemFilter {

	private Installation.Dist _dist;
	private boolean _enabled;

	public UnpackSourceItem(boolean enabled, Installation.Dist dist) {
		_enabled=enabled;
		_dist=dist;
	}

	@Override
	public void filter(InstallItem item) {
		if(item.getType().equals("src.unpack") && item.getDist().equals(_dist) ) item.setEnabled(_enabled);
	}

	@Override
	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}
}
