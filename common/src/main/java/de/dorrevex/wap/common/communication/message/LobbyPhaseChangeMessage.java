/*
 * Announces which lobby phase is now active in the lobby with the given id.
 */
package de.dorrevex.wap.common.communication.message;

import de.dorrevex.wap.common.datamodel.lobby.LobbyPhase;

public record LobbyPhaseChangeMessage(int lobbyId,
                                      LobbyPhase nowActive) {
}
