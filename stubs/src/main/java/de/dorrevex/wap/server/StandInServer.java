/*
 * Stand-in for the game's server, which this project does not rebuild: a plain KryoNet server that
 * keeps players, lobbies and games in memory and runs the common module's GameState, so that the
 * client's multiplayer can be played on this machine.
 */
package de.dorrevex.wap.server;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;

import de.dorrevex.wap.common.CommonValues;
import de.dorrevex.wap.common.ProphetProperties;
import de.dorrevex.wap.common.communication.KryoRegistration;
import de.dorrevex.wap.common.communication.dto.GameInformation;
import de.dorrevex.wap.common.communication.dto.LobbyStateTransferObject;
import de.dorrevex.wap.common.communication.dto.ProgramVersion;
import de.dorrevex.wap.common.communication.message.ClientChallengeResponse;
import de.dorrevex.wap.common.communication.message.CreateLobbyRequest;
import de.dorrevex.wap.common.communication.message.CreateLobbyResponse;
import de.dorrevex.wap.common.communication.message.DenialReason;
import de.dorrevex.wap.common.communication.message.GameStateMessage;
import de.dorrevex.wap.common.communication.message.JoinLobbyRequest;
import de.dorrevex.wap.common.communication.message.JoinResponse;
import de.dorrevex.wap.common.communication.message.ListRequest;
import de.dorrevex.wap.common.communication.message.ListResponse;
import de.dorrevex.wap.common.communication.message.LobbyActionMessage;
import de.dorrevex.wap.common.communication.message.LobbyInvitation;
import de.dorrevex.wap.common.communication.message.LobbyPhaseChangeMessage;
import de.dorrevex.wap.common.communication.message.LobbySettingsMessage;
import de.dorrevex.wap.common.communication.message.LobbyStateMessage;
import de.dorrevex.wap.common.communication.message.MoveMessage;
import de.dorrevex.wap.common.communication.message.RegisterRequest;
import de.dorrevex.wap.common.communication.message.RegisterResponse;
import de.dorrevex.wap.common.communication.message.ServerChallenge;
import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.GameState;
import de.dorrevex.wap.common.datamodel.lobby.Lobby;
import de.dorrevex.wap.common.datamodel.lobby.LobbyImpl;
import de.dorrevex.wap.common.datamodel.lobby.LobbyPhase;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StandInServer {

    private static final Logger LOG = LogManager.getLogger(StandInServer.class);
    private static final int TICK_MILLIS = 50;
    /**
     * Game states go out every second tick: ten a second.
     */
    private static final int SEND_EVERY_TICKS = 2;

    private final Server server = new Server(1 << 20, 1 << 16);
    private final ProgramVersion version;
    private final Map<Connection, Player> players = new HashMap<>();
    private final Map<Integer, LobbyImpl> lobbies = new TreeMap<>();
    private final Map<Integer, RunningGame> games = new HashMap<>();
    /**
     * Lobbies whose challenged player has not yet answered.
     */
    private final Set<Integer> openChallenges = new HashSet<>();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    private final SecureRandom random = new SecureRandom();
    private int nextLobbyId = 1;

    private static final class Player {
        private final Connection connection;
        private String name;
        private PublicKey key;
        private byte[] challenge;
        private boolean registered;
        private LobbyImpl lobby;
        private Faction faction;

        private Player(Connection connection) {
            this.connection = connection;
        }
    }

    private static final class RunningGame {
        private final GameState state;
        private long timestamp;
        private int ticks;

        private RunningGame(GameState state) {
            this.state = state;
        }
    }

    public StandInServer(ProgramVersion version) {
        this.version = version;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        int udpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8092;
        new StandInServer(new ProphetProperties().getVersion()).start(tcpPort, udpPort);
        LOG.info("Stand-in game server listening on TCP {} and UDP {}", tcpPort, udpPort);
        Thread.currentThread().join();
    }

    public void start(int tcpPort, int udpPort) throws IOException {
        KryoRegistration.register(server.getKryo());
        server.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                synchronized (StandInServer.this) {
                    handle(players.computeIfAbsent(connection, Player::new), object);
                }
            }

            @Override
            public void disconnected(Connection connection) {
                synchronized (StandInServer.this) {
                    Player player = players.remove(connection);
                    if (player != null) {
                        leave(player);
                    }
                }
            }
        });
        server.bind(tcpPort, udpPort);
        server.start();
        ticker.scheduleAtFixedRate(this::tick, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        ticker.shutdownNow();
        server.stop();
    }

    private void handle(Player player, Object object) {
        if (object instanceof RegisterRequest request) {
            register(player, request);
        } else if (object instanceof ClientChallengeResponse response) {
            verify(player, response);
        } else if (!player.registered) {
            return;
        } else if (object instanceof ListRequest) {
            TreeSet<String> names = new TreeSet<>();
            players.values().stream().filter(other -> other.registered).forEach(other -> names.add(other.name));
            List<LobbyStateTransferObject> open = new ArrayList<>();
            lobbies.values().forEach(lobby -> open.add(lobby.toTransferObject()));
            player.connection.sendTCP(new ListResponse(names, open));
        } else if (object instanceof CreateLobbyRequest request) {
            createLobby(player, request.challengedPlayer());
        } else if (object instanceof JoinLobbyRequest request) {
            join(player, request);
        } else if (object instanceof LobbyActionMessage message) {
            act(player, message);
        } else if (object instanceof LobbySettingsMessage message) {
            LobbyImpl lobby = player.lobby;
            if (lobby != null && player.faction == Faction.PLAYER1 && lobby.getCurrentPhase() == LobbyPhase.Setup) {
                lobby.setSettings(message.settings());
                if (lobby.getGameInformation() == null) {
                    lobby.setScores(message.settings().matchMode().startScoreForPlayer1, 0);
                }
                sendLobbyState(lobby);
            }
        } else if (object instanceof MoveMessage move) {
            RunningGame game = player.lobby == null ? null : games.get(player.lobby.getId());
            if (game != null && player.faction != Faction.NEUTRAL) {
                game.state.moveMinions(player.faction, move.minionIds(), move.targetX(), move.targetY());
            }
        }
    }

    private void register(Player player, RegisterRequest request) {
        String name = request.nickname();
        if (!version.equals(request.version())) {
            deny(player, DenialReason.VERSION_MISMATCH, "The server runs version " + version + ", this client " + request.version());
        } else if (name == null || !CommonValues.ALLOWED_NICKNAMES.matcher(name).matches()) {
            deny(player, DenialReason.INVALID_NICKNAME, "Nickname not allowed: 3 to 11 letters, digits, _ or -");
        } else if (registeredPlayer(name) != null) {
            deny(player, DenialReason.NICKNAME_TAKEN, "Nickname " + name + " is taken");
        } else {
            try {
                player.key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(request.publicKey()));
            } catch (GeneralSecurityException e) {
                player.connection.close();
                return;
            }
            player.name = name;
            player.challenge = new byte[32];
            random.nextBytes(player.challenge);
            player.connection.sendTCP(new ServerChallenge(player.challenge));
        }
    }

    private Player registeredPlayer(String name) {
        return players.values().stream().filter(other -> other.registered && other.name.equals(name)).findFirst().orElse(null);
    }

    private void deny(Player player, DenialReason reason, String message) {
        player.connection.sendTCP(new RegisterResponse(reason, message));
    }

    /**
     * The answer must be the challenge signed with the private key of the registered public key.
     */
    private void verify(Player player, ClientChallengeResponse response) {
        try {
            Signature signature = Signature.getInstance(ServerChallenge.SIGNATURE_ALGORITHM);
            signature.initVerify(player.key);
            signature.update(player.challenge);
            if (signature.verify(response.challenge())) {
                player.registered = true;
                player.connection.sendTCP(new RegisterResponse(null, "Welcome " + player.name));
                LOG.info("{} registered", player.name);
                return;
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            LOG.warn("Challenge answer of {} is invalid", player.name, e);
        }
        player.connection.close();
    }

    private void createLobby(Player player, String challengedPlayer) {
        Player challenged = registeredPlayer(challengedPlayer);
        if (player.lobby != null) {
            player.connection.sendTCP(new JoinResponse(null, "Leave your lobby first"));
        } else if (challenged == null || challenged == player) {
            player.connection.sendTCP(new JoinResponse(null, "Please select another player on the server to challenge"));
        } else {
            LobbyImpl lobby = (LobbyImpl) Lobby.create();
            lobby.setId(nextLobbyId++);
            lobby.setPlayer1(player.name);
            lobby.setPlayer2(challenged.name);
            lobby.setScores(lobby.getSettings().matchMode().startScoreForPlayer1, 0);
            lobbies.put(lobby.getId(), lobby);
            openChallenges.add(lobby.getId());
            player.connection.sendTCP(new CreateLobbyResponse(lobby.getId()));
            enter(player, lobby, Faction.PLAYER1);
            challenged.connection.sendTCP(new LobbyInvitation(player.name, lobby.getId(), false));
        }
    }

    private void join(Player player, JoinLobbyRequest request) {
        LobbyImpl lobby = lobbies.get(request.lobbyId());
        String error = null;
        Faction faction = null;
        if (player.lobby != null) {
            error = "Leave your lobby first";
        } else if (lobby == null) {
            error = "This lobby is gone";
        } else if (request.observe()) {
            faction = Faction.NEUTRAL;
            lobby.getObservers().add(player.name);
        } else if (player.name.equals(lobby.getPlayer1().orElse(null)) && member(lobby, Faction.PLAYER1) == null) {
            faction = Faction.PLAYER1;
        } else if (player.name.equals(lobby.getPlayer2().orElse(null)) && member(lobby, Faction.PLAYER2) == null) {
            faction = Faction.PLAYER2;
            openChallenges.remove(lobby.getId());
        } else {
            error = "You are not a player of this lobby: watch it instead";
        }
        player.connection.sendTCP(new JoinResponse(faction, error));
        if (faction != null) {
            enter(player, lobby, faction);
        }
    }

    private void enter(Player player, LobbyImpl lobby, Faction faction) {
        player.lobby = lobby;
        player.faction = faction;
        sendLobbyState(lobby);
    }

    private void act(Player player, LobbyActionMessage message) {
        LobbyImpl lobby = player.lobby;
        switch (message.action()) {
            case DECLINE -> {
                LobbyImpl challenging = lobbies.get(message.lobbyId());
                if (challenging != null && openChallenges.remove(challenging.getId())
                        && player.name.equals(challenging.getPlayer2().orElse(null))) {
                    changePhase(challenging, LobbyPhase.Rejected);
                    // The challenger's lobby screen returns to the title screen: the lobby is closed.
                    members(challenging).forEach(member -> member.lobby = null);
                    lobbies.remove(challenging.getId());
                }
            }
            case LEAVE -> leave(player);
            case READY, NOT_READY -> {
                if (lobby != null && player.faction == Faction.PLAYER2) {
                    lobby.setReady(message.action() == LobbyActionMessage.Action.READY);
                    sendLobbyState(lobby);
                }
            }
            case START -> {
                if (lobby != null && player.faction == Faction.PLAYER1 && lobby.getCurrentPhase() == LobbyPhase.Setup
                        && lobby.isReady() && member(lobby, Faction.PLAYER2) != null) {
                    startGame(lobby);
                }
            }
        }
    }

    /**
     * A lobby that no player is in any more is closed; a challenge still open is withdrawn.
     */
    private void leave(Player player) {
        LobbyImpl lobby = player.lobby;
        if (lobby == null) {
            return;
        }
        player.lobby = null;
        if (player.faction == Faction.NEUTRAL) {
            lobby.getObservers().remove(player.name);
        }
        player.faction = null;
        if (member(lobby, Faction.PLAYER1) == null && member(lobby, Faction.PLAYER2) == null) {
            lobbies.remove(lobby.getId());
            games.remove(lobby.getId());
            Player challenged = registeredPlayer(lobby.getPlayer2().orElse(null));
            if (openChallenges.remove(lobby.getId()) && challenged != null) {
                challenged.connection.sendTCP(new LobbyInvitation(lobby.getPlayer1().orElse(""), lobby.getId(), true));
            }
        } else {
            sendLobbyState(lobby);
        }
    }

    private void startGame(LobbyImpl lobby) {
        GameInformation information = new GameInformation(lobby.getId(), Map.of(Faction.PLAYER1, lobby.getPlayer1().orElse(""),
                Faction.PLAYER2, lobby.getPlayer2().orElse("")), false);
        lobby.setGameInformation(information);
        lobby.setReady(false);
        RunningGame game = new RunningGame(new GameState(information));
        games.put(lobby.getId(), game);
        changePhase(lobby, LobbyPhase.Ingame);
        sendGameState(lobby, game);
    }

    /**
     * Counts the start countdown down once a second, then runs the games; a winner scores, and the
     * lobby goes back to Setup, or to Finished once the match mode's score is reached.
     */
    private synchronized void tick() {
        try {
            for (Map.Entry<Integer, RunningGame> entry : new ArrayList<>(games.entrySet())) {
                LobbyImpl lobby = lobbies.get(entry.getKey());
                RunningGame game = entry.getValue();
                game.ticks++;
                if (game.state.getStartCountdown() > 0) {
                    if (game.ticks % (1000 / TICK_MILLIS) == 0) {
                        game.state.countDown();
                    }
                } else {
                    game.state.update(TICK_MILLIS);
                }
                Faction winner = game.state.checkWinningCondition();
                if (winner != Faction.NEUTRAL || game.ticks % SEND_EVERY_TICKS == 0) {
                    sendGameState(lobby, game);
                }
                if (winner != Faction.NEUTRAL) {
                    games.remove(lobby.getId());
                    int score1 = lobby.getScoreOfPlayer1() + (winner == Faction.PLAYER1 ? 1 : 0);
                    int score2 = lobby.getScoreOfPlayer2() + (winner == Faction.PLAYER2 ? 1 : 0);
                    lobby.setScores(score1, score2);
                    int required = lobby.getSettings().matchMode().scoreRequiredToWin;
                    changePhase(lobby, Math.max(score1, score2) >= required ? LobbyPhase.Finished : LobbyPhase.Setup);
                }
            }
        } catch (RuntimeException e) {
            LOG.error("Game tick failed", e);
        }
    }

    private void changePhase(LobbyImpl lobby, LobbyPhase phase) {
        lobby.setCurrentPhase(phase);
        sendLobbyState(lobby);
        members(lobby).forEach(member -> member.connection.sendTCP(new LobbyPhaseChangeMessage(lobby.getId(), phase)));
    }

    private void sendLobbyState(LobbyImpl lobby) {
        LobbyStateMessage message = new LobbyStateMessage(lobby.toTransferObject());
        members(lobby).forEach(member -> member.connection.sendTCP(message));
    }

    private void sendGameState(LobbyImpl lobby, RunningGame game) {
        GameStateMessage message = new GameStateMessage(game.timestamp++, game.state);
        members(lobby).forEach(member -> member.connection.sendTCP(message));
    }

    private List<Player> members(LobbyImpl lobby) {
        return players.values().stream().filter(player -> player.lobby == lobby).toList();
    }

    private Player member(LobbyImpl lobby, Faction faction) {
        return members(lobby).stream().filter(player -> player.faction == faction).findFirst().orElse(null);
    }
}
