/*
 * Lifecycle stages a lobby can be in, from rejection and setup through to the end.
 */
package de.dorrevex.wap.common.datamodel.lobby;

public enum LobbyPhase {

    Rejected,
    Setup,
    Ingame,
    Pause,
    Finished

}
