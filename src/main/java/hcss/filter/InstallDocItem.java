/*
 * Item filter that sets the enabled flag of each item whose type is "doc" to the configured value
 * and leaves all other items unchanged.
 */
package hcss.filter;

import hcss.common.InstallItem;
import hcss.common.InstallItemFilter;

public class InstallDocItem implements InstallItemFilter
{
	private boolean _enabled;

	public InstallDocItem(boolean enabled) {
		setEnabled(enabled);
	}

	@Override
	public void filter(InstallItem item) {
		if(item.getType().equals("doc")) item.setEnabled(_enabled);
	}

	@Override
	public void setEnabled(boolean value) {
		_enabled=value;
	}
}
