package de.dorrevex.wap.common.communication.message;

/**
 * Client to server: creates a lobby that challenges the named player; answered by a
 * CreateLobbyResponse, or a JoinResponse without faction if it failed.
 */
public record CreateLobbyRequest(String challengedPlayer) implements Message {
}
