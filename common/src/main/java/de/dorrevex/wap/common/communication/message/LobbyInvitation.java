package de.dorrevex.wap.common.communication.message;

/**
 * Server to client: a challenge from the inviter, or its withdrawal.
 */
public record LobbyInvitation(String inviter, int lobbyId, boolean cancelled) implements Message {
}
