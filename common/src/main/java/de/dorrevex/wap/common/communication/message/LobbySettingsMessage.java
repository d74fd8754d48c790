package de.dorrevex.wap.common.communication.message;

import de.dorrevex.wap.common.communication.dto.LobbySettings;

/**
 * Client to server: orange changes the settings of its lobby.
 */
public record LobbySettingsMessage(LobbySettings settings) implements Message {
}
