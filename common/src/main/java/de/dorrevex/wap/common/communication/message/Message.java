package de.dorrevex.wap.common.communication.message;

/**
 * Marks the messages that client and server send each other.
 */
public interface Message {
}
