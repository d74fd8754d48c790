package de.dorrevex.wap.server;

import de.dorrevex.wap.common.communication.dto.LobbySettings;
import de.dorrevex.wap.common.communication.dto.ProgramVersion;
import de.dorrevex.wap.common.communication.message.DenialReason;
import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.GameState;
import de.dorrevex.wap.common.datamodel.MatchMode;
import de.dorrevex.wap.common.datamodel.lobby.Lobby;
import de.dorrevex.wap.common.datamodel.lobby.LobbyPhase;
import de.dorrevex.wap.common.gamefield.objects.Minion;
import de.dorrevex.wap.common.server.ConnectionFailedException;
import de.dorrevex.wap.common.server.JoinFailedException;
import de.dorrevex.wap.common.server.KryoNetProphetConnector;
import de.dorrevex.wap.common.server.LobbyInvitationListener;
import de.dorrevex.wap.common.server.ProphetConnector;
import de.dorrevex.wap.common.server.VersionMismatchException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The KryoNet connector against the stand-in server on free localhost ports.
 */
class MultiplayerTest {

    private static final ProgramVersion VERSION = new ProgramVersion(1, 0, 0);
    private static StandInServer server;
    private static int tcpPort;
    private static int udpPort;
    private static KeyPair keys;
    private final BlockingQueue<String> invitations = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startServer() throws Exception {
        try (ServerSocket tcp = new ServerSocket(0); ServerSocket udp = new ServerSocket(0)) {
            tcpPort = tcp.getLocalPort();
            udpPort = udp.getLocalPort();
        }
        server = new StandInServer(VERSION);
        server.start(tcpPort, udpPort);
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private ProphetConnector connector(String host, int port, ProgramVersion version) {
        return new KryoNetProphetConnector(host, port, udpPort, Runnable::run, version, keys, new LobbyInvitationListener() {
            @Override
            public void challengeReceived(String inviter, int lobbyId) {
                invitations.add(inviter + " " + lobbyId);
            }

            @Override
            public void challengeCancelled(String otherPlayer, int lobbyId) {
                invitations.add("cancelled " + lobbyId);
            }
        });
    }

    private ProphetConnector connected(String nickname) throws ConnectionFailedException {
        ProphetConnector connector = connector("localhost", tcpPort, VERSION);
        connector.connect(nickname);
        return connector;
    }

    private static void eventually(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Lobby lobby(ProphetConnector connector) {
        try {
            return connector.getCurrentLobby();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void registrationAndItsRefusals() throws Exception {
        ProphetConnector anna = connected("anna");
        assertTrue(anna.isConnected());
        assertTrue(anna.getPlayersOnServer().contains("anna"));

        ConnectionFailedException taken = assertThrows(ConnectionFailedException.class, () -> connected("anna"));
        assertEquals(DenialReason.NICKNAME_TAKEN, taken.getDenialReason());
        assertTrue(taken.isRetryMakesSense());
        assertEquals(DenialReason.INVALID_NICKNAME,
                assertThrows(ConnectionFailedException.class, () -> connected("a!")).getDenialReason());
        assertThrows(VersionMismatchException.class, () -> connector("localhost", tcpPort, new ProgramVersion(9, 0, 0)).connect("dora"));
        assertTrue(assertThrows(ConnectionFailedException.class,
                () -> connector("localhost", udpPort + 1, VERSION).connect("dora")).isRetryMakesSense());
        assertFalse(assertThrows(ConnectionFailedException.class,
                () -> connector("no-such-host.invalid", tcpPort, VERSION).connect("dora")).isRetryMakesSense());

        // A refused challenge: nobody selected.
        assertThrows(JoinFailedException.class, () -> anna.createLobby(null));
        anna.disconnect();
        assertFalse(anna.isConnected());
    }

    @Test
    void aDeclinedChallengeRejectsTheLobby() throws Exception {
        ProphetConnector emil = connected("emil");
        ProphetConnector fritz = connected("fritz");
        assertEquals(Faction.PLAYER1, emil.createLobby("fritz"));
        String invitation = invitations.poll(5, TimeUnit.SECONDS);
        assertNotNull(invitation);
        assertTrue(invitation.startsWith("emil "));
        assertEquals(1, fritz.listMyLobbies().size());
        fritz.declineInvitation(lobby(emil).getId());
        eventually(() -> lobby(emil).getCurrentPhase() == LobbyPhase.Rejected);
        // The rejected lobby is closed: the challenger may challenge again.
        assertEquals(Faction.PLAYER1, emil.createLobby("fritz"));
        assertTrue(invitations.poll(5, TimeUnit.SECONDS).startsWith("emil "));
        // Leaving before an answer withdraws the challenge.
        emil.leaveLobby();
        assertTrue(invitations.poll(5, TimeUnit.SECONDS).startsWith("cancelled "));
        emil.disconnect();
        fritz.disconnect();
    }

    @Test
    void anAcceptedChallengeIsPlayedAndWatched() throws Exception {
        ProphetConnector gina = connected("gina");
        ProphetConnector hans = connected("hans");
        ProphetConnector ida = connected("ida");
        gina.createLobby("hans");
        int lobbyId = Integer.parseInt(invitations.poll(5, TimeUnit.SECONDS).split(" ")[1]);
        assertEquals(Faction.PLAYER2, hans.joinLobby(lobbyId));
        assertEquals(1, ida.listOtherLobbies().size());
        ida.observeLobby(lobbyId);
        eventually(() -> lobby(gina).getObservers().contains("ida"));

        // Only orange changes the settings; blue sets ready; orange starts.
        hans.lobbyChangeSettings(new LobbySettings(MatchMode.Bo5, true));
        // Refused, blue is not ready: sent before the settings that hans waits for, so it is handled before his ready.
        gina.lobbyStartGame();
        gina.lobbyChangeSettings(new LobbySettings(MatchMode.Bo3withAdvantage, false));
        eventually(() -> lobby(hans).getSettings().matchMode() == MatchMode.Bo3withAdvantage);
        assertEquals(1, lobby(hans).getScoreOfPlayer1());
        hans.lobbyChangeReadyState(true);
        eventually(() -> lobby(gina).isReady());
        assertEquals(LobbyPhase.Setup, lobby(gina).getCurrentPhase());
        gina.lobbyStartGame();
        eventually(() -> lobby(ida).getCurrentPhase() == LobbyPhase.Ingame);
        assertEquals("hans", ida.getGameInformation().getPlayerNames().get(Faction.PLAYER2));

        GameState state = ida.getCurrentGameState();
        Minion orange = state.getMinionMap().values().stream()
                .filter(minion -> minion.getFaction() == Faction.PLAYER1).findFirst().orElseThrow();
        hans.moveMinions(Faction.PLAYER2, List.of(orange.getId()), 500, 100);
        gina.moveMinions(Faction.PLAYER1, List.of(orange.getId()), 540, 300);
        eventually(() -> current(hans).getMinionMap().get(orange.getId()).getTargetPosX() == 540);
        gina.leaveLobby();
        hans.leaveLobby();
        ida.leaveLobby();
        for (ProphetConnector connector : List.of(gina, hans, ida)) {
            connector.disconnect();
        }
    }

    private static GameState current(ProphetConnector connector) {
        try {
            return connector.getCurrentGameState();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
