package de.dorrevex.wap.common.server;

/** Callback for invitation to join an existing game. */
public interface LobbyInvitationListener {
    /**
     * Callback for received challenge.
     * @param player name of the challenging player
     * @param lobbyId ID of the new lobby for the challenged game.
     */
    void challengeReceived(String player, int lobbyId);

    /**
     * Callback for cancelled challenge.
     * @param otherPlayer name of the challenging player
     * @param lobbyId ID of the lobby (should match id in previous challenge received).
     */
    default void challengeCancelled(String otherPlayer, int lobbyId) {
        // empty default implementation
    }
}
