package de.dorrevex.wap.common.server;

import de.dorrevex.wap.common.communication.message.DenialReason;

/**
 * Declares a failed connection. This can have several causes. This Exception indicates if retrying to connect makes any sense.
 * <p/>
 */
public class ConnectionFailedException extends Exception {

    /**
     * Final and required by every constructor, so each instance states whether retrying makes
     * sense and the answer never changes later.
     */
    private final boolean retryMakesSense;

    /**
     * Set only by the constructor that takes a DenialReason. Every other constructor leaves it
     * null, so callers must handle null from getDenialReason.
     */
    private final DenialReason denialReason;

    public ConnectionFailedException(final boolean retryMakesSense) {
        this.retryMakesSense = retryMakesSense;
        this.denialReason = null;
    }

    public ConnectionFailedException(final String message, final boolean retryMakesSense) {
        super(message);
        this.retryMakesSense = retryMakesSense;
        this.denialReason = null;
    }

    /**
     * Constructor including reason, why connection attempt was denied.
     * @param message user friendly error message.
     * @param denialReason reason given by server.
     * @param retryMakesSense true, if a retry makes sense.
     */
    public ConnectionFailedException(final String message, final DenialReason denialReason, final boolean retryMakesSense) {
        super(message);
        this.retryMakesSense = retryMakesSense;
        // There is no null check here, so passing null gives the same result as the constructors
        // without a reason.
        this.denialReason = denialReason;
    }

    public ConnectionFailedException(final String message, final Throwable cause, final boolean retryMakesSense) {
        super(message, cause);
        this.retryMakesSense = retryMakesSense;
        this.denialReason = null;
    }

    public ConnectionFailedException(final Throwable cause, final boolean retryMakesSense) {
        super(cause);
        this.retryMakesSense = retryMakesSense;
        this.denialReason = null;
    }

    public boolean isRetryMakesSense() {
        return retryMakesSense;
    }

    /**
     * If registration failed, denialReason contains the server side explanation.
     * @return denial reason, if present, {@code null} otherwise.
     */
    public DenialReason getDenialReason() {
        return denialReason;
    }

    @Override
    public String toString() {
        // Shows only the two fields of this class. The message and cause are not included and must
        // be read via getMessage and getCause.
        return "ConnectionFailedException{" +
                "retryMakesSense=" + retryMakesSense +
                ", denialReason=" + denialReason +
                '}';
    }
}
