package de.dorrevex.wap.common.server;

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

    public ConnectionFailedException(final boolean retryMakesSense) {
        this.retryMakesSense = retryMakesSense;
    }

    public ConnectionFailedException(final String message, final boolean retryMakesSense) {
        super(message);
        this.retryMakesSense = retryMakesSense;
    }

    public ConnectionFailedException(final String message, final Throwable cause, final boolean retryMakesSense) {
        super(message, cause);
        this.retryMakesSense = retryMakesSense;
    }

    public ConnectionFailedException(final Throwable cause, final boolean retryMakesSense) {
        super(cause);
        this.retryMakesSense = retryMakesSense;
    }

    public boolean isRetryMakesSense() {
        return retryMakesSense;
    }

    @Override
    public String toString() {
        // Only the retry flag appears in this text; the message and cause are left out of it.
        return "ConnectionFailedException{retryMakesSense=" + retryMakesSense + '}';
    }
}
