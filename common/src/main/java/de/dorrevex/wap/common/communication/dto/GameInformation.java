package de.dorrevex.wap.common.communication.dto;

import de.dorrevex.wap.common.datamodel.Faction;

import java.util.HashMap;
import java.util.Map;

/**
 * What a game is made from: its id, the names of the players and whether the grey prophet plays.
 */
public class GameInformation {

    private int id;
    private HashMap<Faction, String> playerNames;
    private boolean greyProphetMode;

    private GameInformation() {
    }

    public GameInformation(int id, Map<Faction, String> playerNames, boolean greyProphetMode) {
        this.id = id;
        this.playerNames = new HashMap<>(playerNames);
        this.greyProphetMode = greyProphetMode;
    }

    public Map<Faction, String> getPlayerNames() {
        return playerNames;
    }

    public boolean isGreyProphetMode() {
        return greyProphetMode;
    }
}
