package de.dorrevex.wap.common.communication.message;

import de.dorrevex.wap.common.communication.dto.LobbyStateTransferObject;

import java.util.List;
import java.util.SortedSet;

/**
 * Server to client: the players on the server and all open lobbies.
 */
public record ListResponse(SortedSet<String> players, List<LobbyStateTransferObject> lobbies) implements Message {
}
