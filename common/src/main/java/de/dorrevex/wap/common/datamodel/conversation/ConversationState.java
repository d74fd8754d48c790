/*
 * What a conversation's update reports: a winner, or BATTLING.
 */
package de.dorrevex.wap.common.datamodel.conversation;

public enum ConversationState {
    PLAYER_1_WINS,
    PLAYER_2_WINS,
    GREY_PROPHET_WINS,
    BATTLING
}
