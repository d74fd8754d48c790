package de.dorrevex.wap.common.server;

import de.dorrevex.wap.common.communication.dto.GameInformation;
import de.dorrevex.wap.common.communication.dto.LobbySettings;
import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.GameState;
import de.dorrevex.wap.common.datamodel.lobby.Lobby;
import de.dorrevex.wap.common.gamefield.MoveActionHandler;

import java.io.IOException;
import java.util.SortedSet;

/**
 * connect() may also throw VersionMismatchException, a subclass, so catching
 * ConnectionFailedException covers version mismatches too, and for those isRetryMakesSense() is
 * false. This type also extends MoveActionHandler, so the connector that manages lobbies also
 * takes the move actions.
 */
public interface ProphetConnector extends MoveActionHandler {

    /**
     * Registers at the server.
     *
     * @param nickname Nickname that the server needs to recognize you.
     * @throws ConnectionFailedException If initial server connect failed for some reason
     */
    void connect(final String nickname) throws ConnectionFailedException;

    /**
     * Disconnects all lobby-, game- and server connections.
     */
    void disconnect();

    /**
     * Leaves lobby, leaves game, reduces permission level again.
     */
    void leaveLobby();

    /**
     * Creates a Lobby with the specified {@code lobbyName}
     *
     * @param lobbyName The name specific for the lobby. Must be {@code != null}
     * @return Faction of the lobby just joined.
     * @throws JoinFailedException if the requested operation is not allowed.
     */
    Faction createLobby(String lobbyName) throws JoinFailedException;

    /**
     * Joins the specified lobby.
     *
     * @param lobbyId The lobby to join. The provided lobbyId must be valid.
     * @return The faction assigned to this client in the lobby.
     * @throws JoinFailedException if there is already joined a different lobby. Previous
     *                             joined lobbies must be left first.
     */
    Faction joinLobby(int lobbyId) throws JoinFailedException;

    /**
     * Joins the specified lobby in observe mode.
     *
     * @param lobbyId The lobby to join.
     * @throws JoinFailedException if there is already joined a different lobby. Previous
     *                             joined lobbies must be left first.
     */
    void observeLobby(int lobbyId) throws JoinFailedException;

    /**
     * Initiates lobby setting change and propagation to lobby members.
     *
     * @param newSettings the new settings to propagate.
     */
    void lobbyChangeSettings(LobbySettings newSettings);

    /**
     * Sets the new ready state in the lobby of the current player.
     *
     * @param ready the new ready state current player
     */
    void lobbyChangeReadyState(boolean ready);

    /**
     * Sets the state of the lobby to started if possible.
     */
    void lobbyStartGame();

    /**
     * Declines an invitation to the lobby specified by {@code lobbyId}.
     *
     * @param lobbyId the id of the invited lobby.
     */
    void declineInvitation(int lobbyId);

    /**
     * Returns the current lobby, this can be called at any time.
     *
     * @return Lobby current lobby or {@code null}
     * @throws java.lang.InterruptedException if the Thread is interrupted
     */
    Lobby getCurrentLobby() throws InterruptedException;

    /**
     * Returns the current game state. This can block if the lobby is initializing.
     * If this is not called within a lobby context an exception is thrown.
     *
     * @throws java.lang.IllegalStateException if we are not inside a lobby (and not waiting for a lobby objects)
     * @throws java.lang.InterruptedException  if the Thread is interrupted
     */
    GameState getCurrentGameState() throws IllegalStateException, InterruptedException;

    /**
     * Returns the game information containing an overview of the game.
     *
     * @throws java.io.IOException if an IO exception occurred during transmission.
     */
    GameInformation getGameInformation() throws IOException;

    /**
     * This returns a list of all open lobbies on the server.
     */
    default SortedSet<Lobby> listOpenLobbys() throws IOException {
        return listMyLobbies();
    }

    /**
     * This returns a list of all running lobbies on the server.
     */
    default SortedSet<Lobby> listRunningLobbys() throws IOException {
        return listOtherLobbies();
    }

    /** @return All Lobbies that are available and which are containing the player. */
    SortedSet<Lobby> listMyLobbies() throws IOException;

    /** @return All Lobbies that are available and which are not containing the player. */
    SortedSet<Lobby> listOtherLobbies() throws IOException;

    /**
     * This lists all players that are currently on the server. Note: This is not equal to a list of all lobbies, since
     * a player may not be assigned to a lobby.
     *
     * @return A set of player names.
     * @throws IOException if an IO exception occurs during transmission.
     */
    SortedSet<String> getPlayersOnServer() throws IOException;

    /**
     * Indicates whether or not a connection to a server is established.
     *
     * @return {@code true} if and only if a connection to a server is established.
     */
    boolean isConnected();

    /** Invalidates current game state timestamp. */
    void resetGameStateTimestamp();

    /**
     * Adds a listener that gets notified when the game is updated.
     *
     * @param listener to notify.
     */
    void addListener(final GameStateUpdateListener listener);

    /**
     * Removes the specified listener. A listener that was never added will be ignored.
     *
     * @param listener to remove
     */
    void removeListener(final GameStateUpdateListener listener);

    /**
     * Adds a listener that gets notified when the connection state is changed (=disconnect).
     *
     * @param listener to notify.
     */
    void addListener(final ConnectionStateListener listener);

    /**
     * @see #removeListener(de.dorrevex.wap.common.server.ProphetConnector.GameStateUpdateListener)
     */
    void removeListener(final ConnectionStateListener listener);

    /**
     * This declares no checked exception, unlike the query methods above that throw IOException,
     * so callers can poll it without a try block.
     */
    int getPing();

    /**
     * This listener and ConnectionStateListener are both registered through overloaded addListener
     * and removeListener methods. A bare null argument matches both overloads and does not compile
     * without a cast to one of the listener types.
     */
    interface GameStateUpdateListener {
        /**
         * Every game state change reaches a listener through this one method, together with the
         * force flag. Implementations that need both values get them in the same call.
         */
        void update(GameState gameState, boolean force);
    }

    /**
     * Register this listener through its own addListener overload. It is told about drops caused
     * by the server and about reconnects, so one implementation can track the connection both
     * ways.
     */
    interface ConnectionStateListener {
        /**
         * this is only called when the connection was dropped from server side.
         * if the client calls disconnect itself we won't of course notify that
         * this is happening.
         */
        void disconnected();

        /**
         * This might be called for example when the client reconnects.
         */
        void connected();
    }

}
