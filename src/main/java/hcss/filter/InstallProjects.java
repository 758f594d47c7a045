/*
 * Item filter that sets an item's enabled flag to the configured value when the name of the
 * project owning the item's module equals any listed name. Items with no match keep their flag.
 */
package hcss.filter;

import hcss.common.InstallItem;
import hcss.common.InstallItemFilter;

import java.util.List;

public class InstallProjects implements InstallItemFilter
{
	private boolean _enabled;

	private final List<String> _names;

	public InstallProjects(List<String> names, boolean enabled) {
		setEnabled(enabled);
		_names = names;
	}

	@Override
	public void filter(InstallItem item) {
		String name=item.getModule().getProject().getName();

		for(String n: _names) {
			if(n.equals(name)) item.setEnabled(_enabled);
		}
	}

	@Override
	public void setEnabled(boolean value) {
		_enabled=value;
	}
}
