package de.dorrevex.wap.common.communication.message;

/**
 * Client to server: joins a lobby as a player or as an observer; answered by a JoinResponse.
 */
public record JoinLobbyRequest(int lobbyId, boolean observe) implements Message {
}
