package de.dorrevex.wap.common.ai;

import de.dorrevex.wap.common.datamodel.GameState;
import de.dorrevex.wap.common.gamefield.objects.Minion;

import java.util.List;

/**
 * Every four seconds it sends one idle minion to the nearest field it does not hold; its prophet
 * stays home.
 */
public class EasyAI extends BaseAI {

    public EasyAI() {
        super("Easy Bot", 4000);
    }

    @Override
    void act(GameState gameState) {
        List<float[]> targets = targets(gameState);
        for (Minion minion : idleMinions(gameState)) {
            if (!minion.getMinionType().isProphet() && !targets.isEmpty()) {
                send(List.of(minion), nearest(minion, targets));
                return;
            }
        }
    }
}
