package de.dorrevex.wap.common.server;

import de.dorrevex.wap.common.communication.message.DenialReason;

/** Exception if server runs a different version */
public class VersionMismatchException extends ConnectionFailedException {

    /** Default constructor. */
    public VersionMismatchException() {
        // Every constructor passes false, because a version mismatch cannot be fixed by retrying.
        super(false);
    }
    /**
     * Constructor for errors based on an internal exception.
     * @param message user friendly error message
     * @param cause underlying exception
     */
    public VersionMismatchException(final String message, final Throwable cause) {
        super(message, cause, false);
    }

    /**
     * Constructor with an error message.
     * @param message user friendly error message
     */
    public VersionMismatchException(final String message) {
        super(message, false);
    }

    /**
     * Constructor for errors based on an internal exception.
     * @param cause underlying exception
     */
    public VersionMismatchException(final Throwable cause) {
        super(cause, false);
    }

    @Override
    public DenialReason getDenialReason() {
        // Always reports VERSION_MISMATCH, since every constructor here goes through a superclass
        // constructor that stores no reason.
        return DenialReason.VERSION_MISMATCH;
    }
}
