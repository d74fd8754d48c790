package de.dorrevex.wap.common.server;

/**
 * Declares the clients version doesn't equal with the servers protocol version.
 */
public class VersionMismatchException extends ConnectionFailedException {

    /**
     * Every constructor fixes retryMakesSense to false, because a retry with the same versions
     * meets the same mismatch.
     */
    public VersionMismatchException() {
        super(false);
    }

    public VersionMismatchException(final String message, final Throwable cause) {
        super(message, cause, false);
    }

    public VersionMismatchException(final String message) {
        super(message, false);
    }

    public VersionMismatchException(final Throwable cause) {
        super(cause, false);
    }
}
