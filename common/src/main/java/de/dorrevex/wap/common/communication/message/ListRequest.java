package de.dorrevex.wap.common.communication.message;

/**
 * Client to server: asks for a ListResponse.
 */
public record ListRequest() implements Message {
}
