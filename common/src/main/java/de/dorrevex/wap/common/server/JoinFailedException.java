package de.dorrevex.wap.common.server;

/**
 * A lobby could not be created, joined or observed; the message says why.
 */
public class JoinFailedException extends Exception {

    public JoinFailedException(final String message) {
        super(message);
    }
}
