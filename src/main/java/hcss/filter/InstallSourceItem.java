/*
 * Item filter that sets the enabled flag of items whose type is exactly "src" and whose dist
 * equals the given dist. Items failing either test are untouched.
 */
package hcss.filter;

import hcss.common.InstallItem;
import hcss.common.InstallItemFilter;
import hcss.common.Installation;

public class InstallSourceItem implements InstallItemFilter
{
	private boolean _enabled;

	private Installation.Dist _dist;

	public InstallSourceItem(boolean enabled, Installation.Dist dist) {
		setEnabled(enabled);
		_dist=dist;
	}

	@Override
	public void filter(InstallItem item) {
		if(item.getType().equals("src") && item.getDist().equals(_dist)) item.setEnabled(_enabled);
	}

	@Override
	public void setEnabled(boolean value) {
		_enabled=value;
	}
}
