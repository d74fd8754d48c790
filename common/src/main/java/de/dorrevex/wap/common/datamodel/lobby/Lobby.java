/*
 * Read-only view of a lobby: its players, scores, phase, settings, observers and current game. It
 * is created through the static factories, either empty or from a transfer object, and setState
 * applies a new transfer object to it. Lobbies are comparable, so they can be ordered.
 */
package de.dorrevex.wap.common.datamodel.lobby;

import de.dorrevex.wap.common.communication.dto.GameInformation;
import de.dorrevex.wap.common.communication.dto.LobbySettings;
import de.dorrevex.wap.common.communication.dto.LobbyStateTransferObject;

import java.util.Optional;
import java.util.SortedSet;

public interface Lobby extends Comparable<Lobby> {

    /**
     * Id marker for a lobby that has no id assigned yet.
     */
    public static final int UNSET_LOBBY_ID = -1;

    static Lobby create() {
        return new LobbyImpl();
    }

    static Lobby fromTransferObject(LobbyStateTransferObject transferObject) {
        return new LobbyImpl(transferObject);
    }


    Optional<String> getPlayer1();

    Optional<String> getPlayer2();

    LobbyStateTransferObject toTransferObject();

    int getScoreOfPlayer1();

    int getScoreOfPlayer2();

    boolean isReady();

    LobbyPhase getCurrentPhase();

    LobbySettings getSettings();

    SortedSet<String> getObservers();

    int getId();

    GameInformation getGameInformation();

    boolean isGameRunning();

    void setState(LobbyStateTransferObject transferObject);
}
