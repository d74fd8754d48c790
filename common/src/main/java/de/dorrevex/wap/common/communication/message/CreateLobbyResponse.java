package de.dorrevex.wap.common.communication.message;

/**
 * Carries the id of a newly created lobby.
 */
public record CreateLobbyResponse(int lobbyId) {
}
