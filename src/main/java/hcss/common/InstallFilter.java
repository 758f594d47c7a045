package hcss.common;

import java.util.List;

/**
 * Applies a set of item filters to all items of an installation.
 */
public interface InstallFilter {
    void setInstallItemFilters(InstallItemFilter... filters);
    /**
     * Items are changed in place; nothing is returned.
     */
    void filter(List<InstallItem> items);
    void setEnabled(boolean value);
}
