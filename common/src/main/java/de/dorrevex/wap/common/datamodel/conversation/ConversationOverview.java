/*
 * Immutable snapshot of how far orange, blue and grey have each got in one conversation. All three
 * values are fixed in the constructor and are exposed only through getters.
 */
package de.dorrevex.wap.common.datamodel.conversation;

/**
 * The progress of each side in a conversation, from 0 to 1.
 */
public class ConversationOverview {

    private final float player1Percentage;
    private final float player2Percentage;
    private final float greyPercentage;

    public ConversationOverview(float player1Percentage, float player2Percentage, float greyPercentage) {
        this.player1Percentage = player1Percentage;
        this.player2Percentage = player2Percentage;
        this.greyPercentage = greyPercentage;
    }

    public float getPlayer1Percentage() {
        return player1Percentage;
    }

    public float getPlayer2Percentage() {
        return player2Percentage;
    }

    public float getGreyPercentage() {
        return greyPercentage;
    }
}
