package de.dorrevex.wap.common.ai;

import de.dorrevex.wap.common.datamodel.GameState;
import de.dorrevex.wap.common.gamefield.objects.Minion;

import java.util.List;

/**
 * Every half second it spreads its idle minions, the prophet too, over the nearest fields it does
 * not hold, one minion a field; an idle prophet first joins where its own minions talk.
 */
public class HardOpBallAI extends BaseAI {

    public HardOpBallAI() {
        super("Hard Bot", 500);
    }

    @Override
    void act(GameState gameState) {
        List<float[]> targets = targets(gameState);
        List<Minion> idle = idleMinions(gameState);
        if (!idle.isEmpty() && idle.get(idle.size() - 1).getMinionType().isProphet()) {
            Minion prophet = idle.get(idle.size() - 1);
            gameState.getIdConversationMap().values().stream()
                    .flatMap(conversation -> conversation.getParticipants().stream())
                    .filter(minion -> minion.getFaction() == faction).findFirst().ifPresent(talking -> {
                        idle.remove(prophet);
                        send(List.of(prophet), new float[]{talking.getX(), talking.getY()});
                    });
        }
        for (Minion minion : idle) {
            if (targets.isEmpty()) {
                return;
            }
            float[] target = nearest(minion, targets);
            targets.remove(target);
            send(List.of(minion), target);
        }
    }
}
