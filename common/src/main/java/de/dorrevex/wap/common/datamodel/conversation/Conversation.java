/*
 * Resolves a conversation between gathered minions, tick by tick. Participants join through
 * addParticipant; only one prophet is allowed, and a neutral prophet switches the conversation
 * into grey mode. Each update call first recomputes persuasion and willpower sums from the current
 * participants. It then adds persuasion to running totals in proportion to elapsed time, and
 * reports a winner once a total exceeds the opposing willpower. getConversationOverview turns
 * those totals into progress fractions capped at 1, based on the values from the last update.
 */
package de.dorrevex.wap.common.datamodel.conversation;

import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.gamefield.objects.Minion;

import java.util.ArrayList;
import java.util.List;

public class Conversation {

    public Conversation() {
    }

    /**
     * Set only when the accepted prophet is NEUTRAL; update then advances only the grey total.
     */
    private boolean greyProphetInvolved;
    private int id;
    private List<Minion> participants;
    private Minion prophet;
    /**
     * For each side, Persuasion is the sum for the current tick, totalPersuasionDone accumulates
     * across update calls, and EnemyWillPower is the threshold that total must exceed.
     */
    private int player1_Persuasion;
    private float player1_totalPersuasionDone;
    private int player1_EnemyWillPower;
    private int player2_Persuasion;
    private float player2_totalPersuasionDone;
    private int player2_EnemyWillPower;
    private int grey_Persuasion;
    private float grey_totalPersuasionDone;
    private int grey_EnemyWillPower;

    public Conversation(int id) {
        this.id = id;
        this.participants = new ArrayList<>(10);
        this.prophet = null;
    }


    public List<Minion> getParticipants() {
        return participants;
    }

    /**
     * Only the per-tick sums are cleared; the accumulated totals persist for the whole
     * conversation.
     */
    private void resetFactionPowers() {
        player1_Persuasion = 0;
        player1_EnemyWillPower = 0;

        player2_Persuasion = 0;
        player2_EnemyWillPower = 0;

        grey_Persuasion = 0;
        grey_EnemyWillPower = 0;
    }

    private void updateFactionPower() {
        resetFactionPowers();
        int greyWillPower = 0;

        // Any faction other than PLAYER1 or PLAYER2 is counted on the grey side.
        for (Minion min : participants) {
            if (min.getFaction() == Faction.PLAYER1) {
                player1_Persuasion += min.getMinionType().getPersuasion();
                // A side's willpower raises the threshold of every other side, grey included.
                player2_EnemyWillPower += min.getMinionType().getWillpower();
                grey_EnemyWillPower += min.getMinionType().getWillpower();
            } else {
                if (min.getFaction() == Faction.PLAYER2) {
                    player2_Persuasion += min.getMinionType().getPersuasion();
                    player1_EnemyWillPower += min.getMinionType().getWillpower();
                    grey_EnemyWillPower += min.getMinionType().getWillpower();
                } else {
                    greyWillPower += min.getMinionType().getWillpower();
                    grey_Persuasion += min.getMinionType().getPersuasion();
                }
            }
        }

        // Integer halving: grey willpower 5 adds 2 to each player's threshold. Grey's own
        // threshold contains no grey willpower.
        greyWillPower /= 2;

        player1_EnemyWillPower += greyWillPower;
        player2_EnemyWillPower += greyWillPower;

        // A sum that overflowed to a negative value is replaced by Integer.MAX_VALUE, so it still
        // acts as a very high threshold.
        if (player1_EnemyWillPower < 0) {
            player1_EnemyWillPower = Integer.MAX_VALUE;
        }
        if (player2_EnemyWillPower < 0) {
            player2_EnemyWillPower = Integer.MAX_VALUE;
        }
    }

    /**
     * Updates the conversation and returns if one faction has won the conversation.
     *
     * @param timeDelta The time delta in ms.
     * @return If one faction has won the conversation.
     */
    public ConversationState update(int timeDelta) {

        // The sums are recomputed on every call, so participants added since the previous call
        // count right away.
        updateFactionPower();

        if (!greyProphetInvolved) {

            if (player1_Persuasion > 0 && player2_Persuasion > 0) {
                // Persuasion is a rate per second and timeDelta is in ms: persuasion 4 over 250 ms
                // adds 1.0.
                player1_totalPersuasionDone += (float) player1_Persuasion / 1000 * timeDelta;
                player2_totalPersuasionDone += (float) player2_Persuasion / 1000 * timeDelta;

                if (player1_totalPersuasionDone > player1_EnemyWillPower && player2_totalPersuasionDone > player2_EnemyWillPower) {
                    // Both factions passed their threshold: the one with more persuasion done wins.
                    if (player1_totalPersuasionDone > player2_totalPersuasionDone) {
                        return ConversationState.PLAYER_1_WINS;
                    }
                    // If both totals are exactly equal, neither branch returns and the result is
                    // BATTLING.
                    if (player1_totalPersuasionDone < player2_totalPersuasionDone) {
                        return ConversationState.PLAYER_2_WINS;
                    }
                } else {
                    if (player1_totalPersuasionDone > player1_EnemyWillPower) {
                        return ConversationState.PLAYER_1_WINS;
                    } else {
                        if (player2_totalPersuasionDone > player2_EnemyWillPower) {
                            return ConversationState.PLAYER_2_WINS;
                        }
                    }
                }
            } else {
                // Only one player has persuasion. PLAYER1 is checked first; if neither player has
                // any, nothing accumulates this tick.
                if (player1_Persuasion > 0) {
                    player1_totalPersuasionDone += (float) player1_Persuasion / 1000 * timeDelta;
                    if (player1_totalPersuasionDone > player1_EnemyWillPower) {
                        return ConversationState.PLAYER_1_WINS;
                    }
                } else {
                    if (player2_Persuasion > 0) {
                        player2_totalPersuasionDone += (float) player2_Persuasion / 1000 * timeDelta;
                        if (player2_totalPersuasionDone > player2_EnemyWillPower) {
                            return ConversationState.PLAYER_2_WINS;
                        }
                    }
                }
            }

        } else {

            // In grey mode the player totals stay frozen; only the grey side can win.
            grey_totalPersuasionDone += (float) grey_Persuasion / 1000 * timeDelta;
            if (grey_totalPersuasionDone > grey_EnemyWillPower) {
                return ConversationState.GREY_PROPHET_WINS;
            }
        }

        return ConversationState.BATTLING;
    }

    /**
     * The return value of addParticipant is ignored, so a second prophet from the merged
     * conversation is silently left out.
     */
    public void addAll(Conversation otherConv) {
        for (Minion min : otherConv.getParticipants()){
            addParticipant(min);
        }
    }

    /**
     * Adds a new Participant to the conversation and returns if the participant was successfully added.
     * Only one prophet can exist in a conversation.
     *
     * @param min The participant.
     * @return True, if the addition was successful. Otherwise returns false.
     */
    public boolean addParticipant(Minion min) {
        // A prophet is refused if one is already present; non-prophets are always accepted.
        if (min.getMinionType().isProphet()) {
            if (this.prophet != null) {
                return false;
            } else {
                this.prophet = min;
                // The mode is fixed by the first accepted prophet's faction.
                this.greyProphetInvolved = prophet.getFaction().equals(Faction.NEUTRAL);

            }
        }

        participants.add(min);
        // Only accepted participants are told not to move; a refused prophet is left untouched.
        min.dontMove();
        return true;
    }

    public int getId() {
        return id;
    }

    /**
     * Each fraction is the total divided by its threshold, capped at 1. For example, total 10
     * against willpower 20 gives 0.5, and total 30 against 20 gives 1.
     */
    public ConversationOverview getConversationOverview() {
        float player1Val = 0, player2Val = 0, greyVal = 0;
        // With a prophet, only the prophet's side gets a value and the other two stay 0.
        if (hasProphet()) {
            if (prophet.getFaction().equals(Faction.PLAYER1)) {
                player1Val = ((1f / player1_EnemyWillPower) * player1_totalPersuasionDone);
            } else {
                if (prophet.getFaction().equals(Faction.PLAYER2)) {
                    player2Val = ((1f / player2_EnemyWillPower) * player2_totalPersuasionDone);
                } else {
                    if (prophet.getFaction().equals(Faction.NEUTRAL)) {
                        greyVal = ((1f / grey_EnemyWillPower) * grey_totalPersuasionDone);
                    }
                }
            }
        } else {
            // Without a prophet, each player shows progress only when it had persuasion in the
            // last update.
            if (player1_Persuasion > 0) {
                player1Val = ((1f / player1_EnemyWillPower) * player1_totalPersuasionDone);
            }
            if (player2_Persuasion > 0) {
                player2Val = ((1f / player2_EnemyWillPower) * player2_totalPersuasionDone);
            }
        }
        float greyPercentage = Math.min(greyVal, 1);
        float player1Percentage = Math.min(player1Val, 1);
        float player2Percentage = Math.min(player2Val, 1);
        return new ConversationOverview(player1Percentage, player2Percentage, greyPercentage);
    }

    public boolean hasProphet() {
        return this.prophet != null;
    }
}
