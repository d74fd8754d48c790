package de.calvenia.client.libgdx.connectivity;

import com.badlogic.gdx.Gdx;

import de.dorrevex.wap.common.communication.dto.ProgramVersion;
import de.dorrevex.wap.common.server.KryoNetProphetConnector;
import de.dorrevex.wap.common.server.LobbyInvitationListener;
import de.dorrevex.wap.common.server.ProphetConnector;

import java.security.KeyPair;
import java.util.concurrent.ScheduledExecutorService;

/**
 * An entry of the title screen's server box: its shown name and its connector.
 */
public final class Server {

    private final String name;
    private final ProphetConnector connector;

    private Server(String name, ProphetConnector connector) {
        this.name = name;
        this.connector = connector;
    }

    /**
     * No server: its connector never connects, so the lists stay empty.
     */
    public static Server offline() {
        return new Server("Offline", new OfflineConnector());
    }

    /**
     * A game server reached over KryoNet; challenges are handed to the listener on the render
     * thread, where the title screen's stage lives.
     */
    public static Server kryonet(String name, String host, int tcpPort, int udpPort, ScheduledExecutorService executor,
                                 ProgramVersion version, KeyPair keys, LobbyInvitationListener invitationListener) {
        LobbyInvitationListener onRenderThread = new LobbyInvitationListener() {
            @Override
            public void challengeReceived(String inviter, int lobbyId) {
                Gdx.app.postRunnable(() -> invitationListener.challengeReceived(inviter, lobbyId));
            }

            @Override
            public void challengeCancelled(String otherPlayer, int lobbyId) {
                Gdx.app.postRunnable(() -> invitationListener.challengeCancelled(otherPlayer, lobbyId));
            }
        };
        return new Server(name, new KryoNetProphetConnector(host, tcpPort, udpPort, executor, version, keys, onRenderThread));
    }

    public ProphetConnector getConnector() {
        return connector;
    }

    @Override
    public String toString() {
        return name;
    }
}
