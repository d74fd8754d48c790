package de.dorrevex.wap.common.communication.message;

import java.util.ArrayList;

/**
 * Client to server: sends the player's own minions to the target.
 */
public record MoveMessage(ArrayList<Integer> minionIds, float targetX, float targetY) implements Message {
}
