/*
 * Checks the shared game rules directly on the data model, with no server or AI involved. The
 * conversation tests build a conversation from bare minions and step it in 100 ms updates until it
 * leaves BATTLING. The field tests feed presence counts into one GameFieldElement in the same 100
 * ms steps. A full game is driven by repeated move orders and updates until checkWinningCondition
 * names a side. A lobby is checked to survive a round trip through its transfer object.
 */
package de.dorrevex.wap.common.datamodel;

import de.dorrevex.wap.common.CommonValues;
import de.dorrevex.wap.common.communication.dto.GameInformation;
import de.dorrevex.wap.common.communication.dto.LobbySettings;
import de.dorrevex.wap.common.datamodel.conversation.Conversation;
import de.dorrevex.wap.common.datamodel.conversation.ConversationState;
import de.dorrevex.wap.common.datamodel.lobby.Lobby;
import de.dorrevex.wap.common.datamodel.lobby.LobbyImpl;
import de.dorrevex.wap.common.datamodel.lobby.LobbyPhase;
import de.dorrevex.wap.common.gamefield.GameFieldElement;
import de.dorrevex.wap.common.gamefield.objects.Minion;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameRulesTest {

    /**
     * Each helper minion has id 0 and stands at (0, 0); the rules tested here never look at either
     * value.
     */
    private static Minion minion(Faction faction, MinionType type) {
        return new Minion(0, faction, type, 0, 0);
    }

    /**
     * Runs a conversation for at most millis of game time and stops at the first update that
     * leaves BATTLING, then returns the last state; 10_000 ms allows up to 100 updates.
     */
    private static ConversationState talk(int millis, Minion... participants) {
        Conversation conversation = new Conversation(1);
        for (Minion participant : participants) {
            conversation.addParticipant(participant);
        }
        ConversationState state = ConversationState.BATTLING;
        for (int t = 0; t < millis && state == ConversationState.BATTLING; t += 100) {
            state = conversation.update(100);
        }
        return state;
    }

    @Test
    void conversationOutcomes() {
        // Two sides: a preacher (2 a second against willpower 2) beats a minion (1 against 3).
        assertEquals(ConversationState.PLAYER_1_WINS,
                talk(10_000, minion(Faction.PLAYER1, MinionType.PREACHER), minion(Faction.PLAYER2, MinionType.MINION)));
        // One side against grey: grey has no persuasion of its own.
        assertEquals(ConversationState.PLAYER_2_WINS,
                talk(10_000, minion(Faction.PLAYER2, MinionType.MINION), minion(Faction.NEUTRAL, MinionType.PREACHER)));
        // A grey prophet against a preacher gives the grey prophet's own outcome, not a player
        // win.
        assertEquals(ConversationState.GREY_PROPHET_WINS,
                talk(10_000, minion(Faction.NEUTRAL, MinionType.PROPHET), minion(Faction.PLAYER1, MinionType.PREACHER)));
        // An exact tie stays BATTLING.
        assertEquals(ConversationState.BATTLING,
                talk(10_000, minion(Faction.PLAYER1, MinionType.MINION), minion(Faction.PLAYER2, MinionType.MINION)));
        // A second prophet is refused and keeps walking.
        Conversation conversation = new Conversation(2);
        assertTrue(conversation.addParticipant(minion(Faction.PLAYER1, MinionType.PROPHET)));
        assertFalse(conversation.addParticipant(minion(Faction.PLAYER2, MinionType.PROPHET)));
    }

    @Test
    void fieldIsCapturedAndLockedByTheGreyProphet() {
        GameFieldElement field = new GameFieldElement(0, 0);
        Minion orange = minion(Faction.PLAYER1, MinionType.PROPHET);
        // Ten steps of 100 ms make one second of game time with one orange prophet counted in each
        // step.
        for (int t = 0; t < 1000; t += 100) {
            field.incrementFactionMapElement(orange);
            field.calculateDominatingFaction(100);
        }
        assertEquals(Faction.NEUTRAL, field.getFieldFaction(), "4 in one second stays within the threshold of 5");
        // Another 100 steps, ten more seconds, push the field to the orange side's maximum.
        for (int t = 0; t < 10_000; t += 100) {
            field.incrementFactionMapElement(orange);
            field.calculateDominatingFaction(100);
        }
        assertEquals(Faction.PLAYER1, field.getFieldFaction());
        assertEquals(DominationStateRange.MAX, field.getDominationState());
        // Grey minions pull it back to 0 without locking it; the grey prophet locks it.
        Minion grey = minion(Faction.NEUTRAL, MinionType.PREACHER);
        // 200 steps, twenty seconds, of a grey preacher alone bring domination back down to
        // exactly 0.
        for (int t = 0; t < 20_000; t += 100) {
            field.incrementFactionMapElement(grey);
            field.calculateDominatingFaction(100);
        }
        assertEquals(0f, field.getDominationState());
        assertFalse(field.isGameFieldLocked());
        // Once domination sits at 0, a single step with the grey prophet present is enough to lock
        // the field.
        field.incrementFactionMapElement(minion(Faction.NEUTRAL, MinionType.PROPHET));
        field.calculateDominatingFaction(100);
        assertTrue(field.isGameFieldLocked());
    }

    @Test
    void lockedFieldsLowerTheNumberOfFieldsToWin() {
        // Every two locked fields lower the target by one: 13 fields with none locked, 12 with
        // two.
        assertEquals(13, CommonValues.getNumberOfFieldsToWin(0));
        assertEquals(12, CommonValues.getNumberOfFieldsToWin(2));
        // The boundary is inclusive: -5 still counts as neutral, and anything below it, such as
        // -5.1, belongs to PLAYER2.
        assertEquals(Faction.NEUTRAL, DominationStateRange.getFaction(-5f));
        assertEquals(Faction.PLAYER2, DominationStateRange.getFaction(-5.1f));
    }

    @Test
    void movesDriveAGameToAWinner() {
        // Seed 3 fixes the starting layout, so the run gives the same result every time.
        GameState game = new GameState(new GameInformation(1, Map.of(Faction.PLAYER1, "anna", Faction.PLAYER2, "bert"), false), 3);
        List<Integer> orange = game.getMinionMap().values().stream()
                .filter(minion -> minion.getFaction() == Faction.PLAYER1).map(Minion::getId).toList();
        // Moves only touch the side's own minions.
        game.moveMinions(Faction.PLAYER2, orange, 500, 500);
        assertFalse(game.getMinionMap().get(orange.get(0)).isMoving());
        Faction winner = Faction.NEUTRAL;
        // Up to 24 targets in turn, the centres of a 6 by 4 grid of 180 px cells: field 7 gives x
        // = 1*180+90 = 270 and y = 7/6*180+90 = 270. Each target gets at most twenty seconds of
        // 100 ms updates, and the loops stop at the first winner.
        for (int field = 0; field < 24 && winner == Faction.NEUTRAL; field++) {
            game.moveMinions(Faction.PLAYER1, orange, field % 6 * 180 + 90, field / 6 * 180 + 90);
            for (int t = 0; t < 20_000 && winner == Faction.NEUTRAL; t += 100) {
                game.update(100);
                winner = game.checkWinningCondition();
            }
        }
        assertEquals(Faction.PLAYER1, winner);
        // With no grey prophet, nothing is locked, so a PLAYER1 win needs the 13 fields checked
        // above.
        assertTrue(game.getGameField().getGameFieldFactionCountMap().get(Faction.PLAYER1) >= 13);
    }

    @Test
    void lobbyTravelsAsItsTransferObject() {
        // A new lobby starts in Setup, with a single game and the flag off.
        LobbyImpl lobby = (LobbyImpl) Lobby.create();
        assertEquals(LobbyPhase.Setup, lobby.getCurrentPhase());
        assertEquals(new LobbySettings(MatchMode.SingleGame, false), lobby.getSettings());
        lobby.setId(4);
        lobby.setPlayer1("anna");
        lobby.setScores(1, 0);
        lobby.setReady(true);
        lobby.setSettings(new LobbySettings(MatchMode.Bo5, true));
        lobby.getObservers().add("carl");
        // Every field set above must come back through the transfer object, and player 2, never
        // set, comes back empty.
        Lobby copy = Lobby.fromTransferObject(lobby.toTransferObject());
        assertEquals(lobby.toTransferObject(), copy.toTransferObject());
        assertTrue(copy.getPlayer2().isEmpty());
        // The changed lobby orders after a new one.
        assertTrue(copy.compareTo(Lobby.create()) > 0);
    }
}
