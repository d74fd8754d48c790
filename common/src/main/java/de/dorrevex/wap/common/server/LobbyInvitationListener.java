package de.dorrevex.wap.common.server;

/**
 * Informs about a received Invitation
 * <p/>
 */
public interface LobbyInvitationListener {

    /**
     * Informs about an incoming invitation to join a lobby.
     *
     * @param inviter the one inviting
     * @param lobbyId the id of the lobby to join if accepted
     */
    void challengeReceived(String inviter, int lobbyId);


    /**
     * Callback for cancelled challenge.
     * @param otherPlayer name of the challenging player
     * @param lobbyId ID of the lobby (should match id in previous challenge received).
     */
    default void challengeCancelled(String otherPlayer, int lobbyId) {
        // empty default implementation
    }
}
