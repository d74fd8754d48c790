package de.dorrevex.wap.common.communication.message;

/**
 * Server to client: the end of a registration; without a denial reason the client is registered.
 */
public record RegisterResponse(DenialReason denialReason, String message) implements Message {
}
