/*
 * Holds one lobby's state and converts it to and from LobbyStateTransferObject. setState
 * overwrites every field from a received object, and toTransferObject builds one to send. A new
 * lobby has the unset id, the Setup phase, settings made from the first MatchMode and false, and
 * no observers. Missing players are null inside the object and an empty Optional to callers. The
 * observer set is copied in both directions, so a lobby never shares its set with a transfer
 * object. Settings and gameInformation, in contrast, are passed on as the same references.
 */
package de.dorrevex.wap.common.datamodel.lobby;

import de.dorrevex.wap.common.communication.dto.GameInformation;
import de.dorrevex.wap.common.communication.dto.LobbySettings;
import de.dorrevex.wap.common.communication.dto.LobbyStateTransferObject;
import de.dorrevex.wap.common.datamodel.MatchMode;

import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A lobby; lobbies are ordered by id. The setters are the server's.
 */
public class LobbyImpl implements Lobby {

    /**
     * Remains UNSET_LOBBY_ID until setId or setState gives it a real id.
     */
    private int id = UNSET_LOBBY_ID;
    private String player1;
    private String player2;
    private int scoreOfPlayer1;
    private int scoreOfPlayer2;
    private boolean ready;
    private LobbyPhase currentPhase = LobbyPhase.Setup;
    private LobbySettings settings = new LobbySettings(MatchMode.values()[0], false);
    private SortedSet<String> observers = new TreeSet<>();
    private GameInformation gameInformation;

    LobbyImpl() {
    }

    LobbyImpl(LobbyStateTransferObject transferObject) {
        setState(transferObject);
    }

    @Override
    public void setState(LobbyStateTransferObject transferObject) {
        id = transferObject.id();
        player1 = transferObject.player1();
        player2 = transferObject.player2();
        scoreOfPlayer1 = transferObject.scoreOfPlayer1();
        scoreOfPlayer2 = transferObject.scoreOfPlayer2();
        ready = transferObject.ready();
        currentPhase = transferObject.currentPhase();
        settings = transferObject.settings();
        // The copy keeps later changes to this lobby out of the received object, and a TreeSet
        // keeps the names in natural order.
        observers = new TreeSet<>(transferObject.observers());
        gameInformation = transferObject.gameInformation();
    }

    @Override
    public LobbyStateTransferObject toTransferObject() {
        return new LobbyStateTransferObject(id, player1, player2, scoreOfPlayer1, scoreOfPlayer2, ready, currentPhase,
                settings, new TreeSet<>(observers), gameInformation);
    }

    @Override
    public Optional<String> getPlayer1() {
        return Optional.ofNullable(player1);
    }

    public void setPlayer1(String player1) {
        this.player1 = player1;
    }

    @Override
    public Optional<String> getPlayer2() {
        return Optional.ofNullable(player2);
    }

    public void setPlayer2(String player2) {
        this.player2 = player2;
    }

    @Override
    public int getScoreOfPlayer1() {
        return scoreOfPlayer1;
    }

    @Override
    public int getScoreOfPlayer2() {
        return scoreOfPlayer2;
    }

    public void setScores(int scoreOfPlayer1, int scoreOfPlayer2) {
        this.scoreOfPlayer1 = scoreOfPlayer1;
        this.scoreOfPlayer2 = scoreOfPlayer2;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public LobbyPhase getCurrentPhase() {
        return currentPhase;
    }

    public void setCurrentPhase(LobbyPhase currentPhase) {
        this.currentPhase = currentPhase;
    }

    @Override
    public LobbySettings getSettings() {
        return settings;
    }

    public void setSettings(LobbySettings settings) {
        this.settings = settings;
    }

    /**
     * The server adds and removes observers in this set.
     */
    @Override
    public SortedSet<String> getObservers() {
        // Returns the live set, so a change made here shows up in the next transfer object.
        return observers;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public GameInformation getGameInformation() {
        return gameInformation;
    }

    public void setGameInformation(GameInformation gameInformation) {
        this.gameInformation = gameInformation;
    }

    @Override
    public boolean isGameRunning() {
        // Only the Ingame phase counts as a running game.
        return currentPhase == LobbyPhase.Ingame;
    }

    @Override
    public int compareTo(Lobby other) {
        // Ordering uses the id alone, so two lobbies with equal ids compare as 0 and a sorted set
        // keeps only one of them.
        return Integer.compare(id, other.getId());
    }

    @Override
    public String toString() {
        // A missing player 1 is printed as "null", while a missing player 2 is printed as "?", for
        // example "#3 null vs ? (Setup, 0:0)".
        return "#" + id + " " + player1 + " vs " + getPlayer2().orElse("?") + " (" + currentPhase + ", "
                + scoreOfPlayer1 + ":" + scoreOfPlayer2 + ")";
    }
}
