/*
 * Represents a connection failure caused by a version mismatch; each constructor tells the parent
 * that retrying is pointless, and the denial reason is fixed rather than stored.
 */
package de.dorrevex.wap.common.server;

import de.dorrevex.wap.common.communication.message.DenialReason;

/**
 * Declares the clients version doesn't equal with the servers protocol version.
 */
public class VersionMismatchException extends ConnectionFailedException {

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

    /**
     * The parent's denialReason field stays null for this class, since no constructor passes one,
     * so this override supplies the reason.
     */
    @Override
    public DenialReason getDenialReason() {
        return DenialReason.VERSION_MISMATCH;
    }
}
