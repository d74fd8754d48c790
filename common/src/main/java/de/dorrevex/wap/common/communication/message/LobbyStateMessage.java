package de.dorrevex.wap.common.communication.message;

import de.dorrevex.wap.common.communication.dto.LobbyStateTransferObject;

/**
 * Server to lobby members: the lobby as it is now.
 */
public record LobbyStateMessage(LobbyStateTransferObject lobbyState) implements Message {
}
