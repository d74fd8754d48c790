package de.dorrevex.wap.common.communication.message;

import de.dorrevex.wap.common.datamodel.Faction;

/**
 * Server to client: the faction given in the lobby, or null and the reason why joining failed.
 */
public record JoinResponse(Faction faction, String errorMessage) implements Message {
}
