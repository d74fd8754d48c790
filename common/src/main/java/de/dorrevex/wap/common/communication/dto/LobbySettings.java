/*
 * Match settings for a lobby: the match mode and whether tournament mode is on.
 */
package de.dorrevex.wap.common.communication.dto;

import de.dorrevex.wap.common.datamodel.MatchMode;

public record LobbySettings(MatchMode matchMode, boolean tournamentModeOn) {
}
