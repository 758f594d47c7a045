/*
 * Runs every configured item filter over each install item, then prints to standard output three
 * sizes in whole megabytes: the size of all items, of enabled items, and of enabled items not yet
 * downloaded. When disabled, filter returns at once, so the item filters are not run either.
 */
package hcss.filter;

import hcss.common.InstallFilter;
import hcss.common.InstallItem;
import hcss.common.InstallItemFilter;

import java.util.List;

public class CmdLineReportFilter implements InstallFilter
{
	private InstallItemFilter[] _filters;
	private boolean _enabled=true;

	@Override
    public void setInstallItemFilters(InstallItemFilter ...filters) {
		_filters=filters;
	}

	@Override
	public void filter(List<InstallItem> items) {
		if(!_enabled) return;

		for(InstallItem item:items)
			for(InstallItemFilter f: _filters)
				f.filter(item);

		long total_size=0;
		long need_local=0;
		long need_installation=0;

		for(InstallItem item:items) {
			total_size+=item.getSize();
			if(!item.isDownloaded() && item.getEnabled()) need_local+=item.getSize();
			if(item.getEnabled()) need_installation+=item.getSize();
		}

		System.out.println();
		// Integer division truncates, so 1,572,864 bytes prints as 1MB and anything under
		// 1,048,576 bytes prints as 0MB.
		System.out.println("Volume:   "+total_size/(1024*1024) + "MB");
		System.out.println("Required: "+need_installation/(1024*1024) + "MB");
		System.out.println("Missing:  "+need_local/(1024*1024) + "MB");
	}

	@Override
	public void setEnabled(boolean value) {
		_enabled=value;
	}
}
