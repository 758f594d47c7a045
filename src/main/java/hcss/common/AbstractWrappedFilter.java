/*
 * Wraps another install filter: each filter call runs the filterFirst hook, the wrapped filter,
 * then filterLast on the same list; both hooks do nothing unless overridden.
 */
package hcss.common;

import java.util.List;

public abstract class AbstractWrappedFilter implements InstallFilter {
    InstallFilter _wrappee;

    public AbstractWrappedFilter(InstallFilter delegateFilter) {
        _wrappee = delegateFilter;
    }

    public void filter(List<InstallItem> items) {
        filterFirst(items);
        _wrappee.filter(items);
        filterLast(items);
    }

    protected void filterFirst(List<InstallItem> items) {}
    protected void filterLast(List<InstallItem> items) {}
}
