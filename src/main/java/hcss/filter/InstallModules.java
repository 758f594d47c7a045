/*
 * Item filter that sets an item's enabled flag to the configured value when the name of the item's
 * module equals any name in the list. Other items are left as they are. A name listed twice only
 * sets the same value again.
 */
package hcss.filter;

import hcss.common.InstallItem;
import hcss.common.InstallItemFilter;

import java.util.List;

public class InstallModules implements InstallItemFilter
{
	private boolean _enabled;

	private final List<String> _names;

	public InstallModules(List<String> names, boolean enabled) {
		setEnabled(enabled);
		_names = names;
	}

	@Override
	public void filter(InstallItem item) {
		String name=item.getModule().getName();

		for(String n: _names) {
			if(n.equals(name)) item.setEnabled(_enabled);
		}
	}

	@Override
	public void setEnabled(boolean value) {
		_enabled=value;
	}
}
