/*
 * Plays whole AI-against-AI games on one shared GameState without a server and checks that they
 * end with a winner. Each step, both AIs act on the current state in turn, the state then advances
 * 50 ms, and the winning condition is checked. A game that reaches no winner within the step limit
 * returns NEUTRAL. The second test plays six seeds with the hard AI switching sides on each one,
 * and it needs at least five wins from the hard AI.
 */
package de.dorrevex.wap.common.ai;

import de.dorrevex.wap.common.communication.dto.GameInformation;
import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.GameState;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AITest {

    /** Plays orange against blue in a local game, 50 ms a step, for at most 20 minutes of game time. */
    static Faction play(AI orange, AI blue, long seed, boolean greyProphet) {
        GameState gameState = new GameState(new GameInformation(1, Map.of(Faction.PLAYER1, orange.getName(),
                Faction.PLAYER2, blue.getName()), greyProphet), seed);
        orange.init(6, 4, Faction.PLAYER1, gameState);
        blue.init(6, 4, Faction.PLAYER2, gameState);
        // The start countdown is drained before the first step, so every step runs as active play.
        while (gameState.getStartCountdown() > 0) {
            gameState.countDown();
        }
        for (int step = 0; step < 24_000; step++) {
            // Orange always acts before blue within a step, and both act before the state
            // advances.
            orange.update(gameState);
            blue.update(gameState);
            gameState.update(50);
            Faction winner = gameState.checkWinningCondition();
            if (winner != Faction.NEUTRAL) {
                return winner;
            }
        }
        return Faction.NEUTRAL;
    }

    @Test
    void twoOpponentsPlayAGameToItsEnd() {
        assertNotEquals(Faction.NEUTRAL, play(new MediumEnhancedAI(), new EasyAI(), 7, false));
        assertNotEquals(Faction.NEUTRAL, play(new EasyAI(), new HardOpBallAI(), 8, true));
    }

    @Test
    void hardBeatsEasyInMostGames() {
        int hardWins = 0;
        for (int seed = 0; seed < 6; seed++) {
            // Even seeds put the hard AI on PLAYER1 and odd seeds on PLAYER2, so each side gets
            // three games and no side advantage decides the count.
            Faction hardSide = seed % 2 == 0 ? Faction.PLAYER1 : Faction.PLAYER2;
            Faction winner = hardSide == Faction.PLAYER1 ? play(new HardOpBallAI(), new EasyAI(), seed, false)
                    : play(new EasyAI(), new HardOpBallAI(), seed, false);
            if (winner == hardSide) {
                hardWins++;
            }
        }
        assertTrue(hardWins >= 5, "hard won " + hardWins + " of 6");
    }
}
