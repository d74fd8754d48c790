/*
 * Stands in as the connector when no server is chosen. Each method falls into one of three groups:
 * actions that send something are no-ops, queries that list things return new empty sets, and
 * lobby entry or game data requests throw with one shared message. Because connect does nothing
 * and isConnected is always false, callers can treat this connector like a server that is never
 * reached.
 */
package de.calvenia.client.libgdx.connectivity;

import de.dorrevex.wap.common.communication.dto.GameInformation;
import de.dorrevex.wap.common.communication.dto.LobbySettings;
import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.GameState;
import de.dorrevex.wap.common.datamodel.lobby.Lobby;
import de.dorrevex.wap.common.server.JoinFailedException;
import de.dorrevex.wap.common.server.ProphetConnector;

import java.io.IOException;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The connector of the "Offline" entry: it never connects and knows no players or lobbies.
 */
final class OfflineConnector implements ProphetConnector {

    /**
     * The one message used by every call that fails here.
     */
    private static final String OFFLINE = "Offline: select a server first";

    /**
     * Does nothing, so isConnected stays false after it.
     */
    @Override
    public void connect(String nickname) {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void leaveLobby() {
    }

    /**
     * Creating, joining and observing a lobby all fail with JoinFailedException, so callers handle
     * them through their normal join-error path.
     */
    @Override
    public Faction createLobby(String lobbyName) throws JoinFailedException {
        throw new JoinFailedException(OFFLINE);
    }

    @Override
    public Faction joinLobby(int lobbyId) throws JoinFailedException {
        throw new JoinFailedException(OFFLINE);
    }

    @Override
    public void observeLobby(int lobbyId) throws JoinFailedException {
        throw new JoinFailedException(OFFLINE);
    }

    @Override
    public void lobbyChangeSettings(LobbySettings newSettings) {
    }

    @Override
    public void lobbyChangeReadyState(boolean ready) {
    }

    @Override
    public void lobbyStartGame() {
    }

    @Override
    public void declineInvitation(int lobbyId) {
    }

    /**
     * Gives null, not an exception: callers must treat null as "in no lobby".
     */
    @Override
    public Lobby getCurrentLobby() {
        return null;
    }

    /**
     * Unchecked, unlike getGameInformation below, which throws a checked IOException with the same
     * text.
     */
    @Override
    public GameState getCurrentGameState() {
        throw new IllegalStateException(OFFLINE);
    }

    @Override
    public GameInformation getGameInformation() throws IOException {
        throw new IOException(OFFLINE);
    }

    /**
     * Each call returns a new, empty TreeSet, so callers may change it freely.
     */
    @Override
    public SortedSet<Lobby> listMyLobbies() {
        return new TreeSet<>();
    }

    @Override
    public SortedSet<Lobby> listOtherLobbies() {
        return new TreeSet<>();
    }

    @Override
    public SortedSet<String> getPlayersOnServer() {
        return new TreeSet<>();
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void resetGameStateTimestamp() {
    }

    @Override
    public void addListener(GameStateUpdateListener listener) {
    }

    @Override
    public void removeListener(GameStateUpdateListener listener) {
    }

    @Override
    public void addListener(ConnectionStateListener listener) {
    }

    @Override
    public void removeListener(ConnectionStateListener listener) {
    }

    /**
     * Always 0, since there is no round trip to measure.
     */
    @Override
    public int getPing() {
        return 0;
    }

    /**
     * Move orders are dropped, because there is no game to send them to.
     */
    @Override
    public void moveMinions(Faction faction, Collection<Integer> minionIds, float targetX, float targetY) {
    }
}
