package de.dorrevex.wap.common.server;

import de.dorrevex.wap.common.communication.dto.GameInformation;
import de.dorrevex.wap.common.communication.dto.LobbySettings;
import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.GameState;
import de.dorrevex.wap.common.datamodel.lobby.Lobby;
import de.dorrevex.wap.common.gamefield.MoveActionHandler;

import java.io.IOException;
import java.util.SortedSet;

/** Connects to the prophet server. */
public interface ProphetConnector extends MoveActionHandler {
    /**
     * Registers at the server.
     *
     * @param nickname Nickname that the server needs to recognize you.
     * @throws ConnectionFailedException If initial server connect failed for some reason
     */
    void connect(final String nickname) throws ConnectionFailedException;

    /**
     * Disconnects from the server.
     */
    void disconnect();

    /**
     * Leaves the lobby that the user is currently in.
     */
    void leaveLobby();

    /**
     * Creates a new lobby and joins it.
     *
     * @param lobbyName Name of the lobby
     * @return Faction of the lobby just joined.
     * @throws JoinFailedException If creating the lobby failed.
     */
    Faction createLobby(final String lobbyName) throws JoinFailedException;

    /**
     * Joins an existing lobby.
     *
     * @param lobbyId ID of the lobby
     * @return Faction of the lobby just joined.
     * @throws JoinFailedException If joining the lobby failed.
     */
    Faction joinLobby(final int lobbyId) throws JoinFailedException;

    /**
     * Observe a running game.
     *
     * @param lobbyId ID of the lobby
     * @throws JoinFailedException If joining the lobby failed.
     */
    void observeLobby(final int lobbyId) throws JoinFailedException;

    /**
     * Change the lobby settings.
     *
     * @param newSettings The new settings to set.
     */
    void lobbyChangeSettings(final LobbySettings newSettings);

    /**
     * Change the ready state of the player.
     *
     * @param ready true if the player is ready, false otherwise
     */
    void lobbyChangeReadyState(final boolean ready);

    /** Starts the game of the current lobby. */
    void lobbyStartGame();

    /**
     * Declines an invitation.
     *
     * @param lobbyId invitation id that should be declined.
     */
    void declineInvitation(final int lobbyId);

    /** @return lobby object of the current lobby. */
    Lobby getCurrentLobby() throws InterruptedException;

    /** @return Reference to the latest game state the player knows. */
    GameState getCurrentGameState() throws IllegalStateException, InterruptedException;

    /** @return Information about the game in which the player is currently involved. */
    GameInformation getGameInformation() throws IOException;

    /** @return All Lobbies that are available and which are containing the player. */
    SortedSet<Lobby> listMyLobbies() throws IOException;

    /** @return All Lobbies that are available and which are not containing the player. */
    SortedSet<Lobby> listOtherLobbies() throws IOException;

    /** @return Sorted set of all players on the server. */
    SortedSet<String> getPlayersOnServer() throws IOException;

    /** @return true if the player is connected to a server. */
    boolean isConnected();

    /** Invalidates current game state timestamp. */
    void resetGameStateTimestamp();

    /**
     * Registers a listener for game state updates.
     * @param listener the listener to add.
     */
    void addListener(final GameStateUpdateListener listener);

    /**
     * Unregisters a game state update listener.
     * @param listener the listener to remove.
     */
    void removeListener(final GameStateUpdateListener listener);

    /**
     * Registers a listener for connection state changes.
     * @param listener the listener to add.
     */
    void addListener(final ConnectionStateListener listener);

    /**
     * Unregisters a connection state listener.
     * @param listener the listener to remove.
     */
    void removeListener(final ConnectionStateListener listener);

    /** @return Latest known ping to server. */
    int getPing();

    /** Callback interface for game state updates from server. */
    interface GameStateUpdateListener {
        /**
         * Callback to update state.
         * @param currentState The current game state
         * @param newGameRound If the update comes with a new game round
         */
        void update(final GameState currentState, final boolean newGameRound);
    }

    /** For listening when server dropped connection or connection is there again. */
    interface ConnectionStateListener {
        /**
         * To be called whenever server disconnects.
         */
        void disconnected();

        /**
         * To be called whenever the connection is established again.
         */
        void connected();
    }
}
