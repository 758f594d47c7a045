package hcss.common;

/**
 * Enables or disables the items it applies to, as set by setEnabled.
 */
public interface InstallItemFilter {
    /**
     * Sets the item's enabled state to this filter's own, when the filter applies to it.
     */
    void filter(InstallItem item);
    void setEnabled(boolean value);
}
