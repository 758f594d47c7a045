package hcss.common;

import java.io.IOException;

/**
 * Signals that an item is not available from a repository.
 */
public class ItemNotFoundException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Extends IOException, so callers that catch IOException also catch a missing item.
     */
    public ItemNotFoundException(String message) {
        super(message);
    }

    public ItemNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
