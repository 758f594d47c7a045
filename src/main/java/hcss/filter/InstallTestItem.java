/*
 * Item filter that sets the enabled flag of every item in the TEST dist to the configured value,
 * whatever the item's type.
 */
package hcss.filter;

import hcss.common.InstallItem;
import hcss.common.InstallItemFilter;
import hcss.common.Installation;

public class InstallTestItem implements InstallItemFilter
{
	private boolean _enabled;

	public InstallTestItem(boolean enabled) {
		setEnabled(enabled);
	}

	@Override
	public void filter(InstallItem item) {
		if(item.getDist().equals(Installation.Dist.TEST)) item.setEnabled(_enabled);
	}

	@Override
	public void setEnabled(boolean value) {
		_enabled=value;
	}
}
