/*
 * Match formats: each mode has a display label, a description, the score needed to win the match
 * and a head start for player 1. A best-of-n mode needs n/2 + 1 wins, rounded down, so Bo5 needs
 * 3. The advantage variants give player 1 one point at the start, so in Bo3withAdvantage a single
 * win is enough for player 1.
 */
package de.dorrevex.wap.common.datamodel;

public enum MatchMode {

    SingleGame("Single Game", "A match with a single game.", 1),
    Bo3("Best of 3", "The player who is first to win 2 games is the match winner.", 2),
    Bo3withAdvantage("Best of 3 with advantage", "2 points are needed to win the match, but orange already starts with 1 point.", 2, 1),
    Bo5("Best of 5", "The player who is first to win 3 games is the match winner.", 3),
    Bo5withAdvantage("Best of 5 with advantage", "3 points are needed to win the match, but orange already starts with 1 point.", 3, 1),
    Bo7("Best of 7", "The player who is first to win 4 games is the match winner.", 4),
    Bo7withAdvantage("Best of 7 with advantage", "4 points are needed to win the match, but orange already starts with 1 point.", 4, 1);

    public final String label;
    public final String description;
    public final int scoreRequiredToWin;
    public final int startScoreForPlayer1;

    /**
     * Modes without a head start use this constructor, which delegates with a start score of 0 for
     * player 1.
     */
    MatchMode(String label, String description, int scoreRequiredToWin) {
        this(label, description, scoreRequiredToWin, 0);
    }

    MatchMode(String label, String description, int scoreRequiredToWin, int startScoreForPlayer1) {
        this.label = label;
        this.description = description;
        this.scoreRequiredToWin = scoreRequiredToWin;
        this.startScoreForPlayer1 = startScoreForPlayer1;
    }

    /**
     * The label is the string form, so printing Bo7 gives "Best of 7".
     */
    @Override
    public String toString() {
        return label;
    }
}
