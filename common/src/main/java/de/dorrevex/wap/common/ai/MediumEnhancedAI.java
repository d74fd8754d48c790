package de.dorrevex.wap.common.ai;

import de.dorrevex.wap.common.datamodel.GameState;
import de.dorrevex.wap.common.gamefield.objects.Minion;

import java.util.List;

/**
 * Every two seconds it spreads its idle minions over the nearest fields it does not hold, one
 * minion a field; its prophet stays home.
 */
public class MediumEnhancedAI extends BaseAI {

    public MediumEnhancedAI() {
        super("Medium Bot", 2000);
    }

    @Override
    void act(GameState gameState) {
        List<float[]> targets = targets(gameState);
        for (Minion minion : idleMinions(gameState)) {
            if (targets.isEmpty() || minion.getMinionType().isProphet()) {
                return;
            }
            float[] target = nearest(minion, targets);
            targets.remove(target);
            send(List.of(minion), target);
        }
    }
}
