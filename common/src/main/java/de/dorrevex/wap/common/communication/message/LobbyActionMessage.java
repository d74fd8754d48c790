package de.dorrevex.wap.common.communication.message;

/**
 * Client to server: what a lobby member does in its lobby, or to an invitation (DECLINE, with its
 * lobby id).
 */
public record LobbyActionMessage(Action action, int lobbyId) implements Message {

    public enum Action {
        DECLINE, LEAVE, READY, NOT_READY, START
    }
}
