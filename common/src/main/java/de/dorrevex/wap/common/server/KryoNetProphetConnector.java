/*
 * Implements ProphetConnector against a KryoNet server. connect registers under a nickname and
 * signs a challenge with the key pair if the server sends one. After that, list, create and join
 * requests go out over TCP one at a time under requestLock, and each blocks on a queue that the
 * KryoNet listener fills with answers. Pushed lobby states, phase changes and game states update
 * the lobby fields under the connector's own monitor and wake threads waiting in getCurrentLobby
 * or getCurrentGameState. Invitations go to the invitation listener through the executor, and game
 * states go to the update listeners.
 */
package de.dorrevex.wap.common.server;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import de.dorrevex.wap.common.communication.KryoRegistration;
import de.dorrevex.wap.common.communication.dto.GameInformation;
import de.dorrevex.wap.common.communication.dto.LobbySettings;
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
import de.dorrevex.wap.common.communication.message.LobbyActionMessage.Action;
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
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The connection to a game server over KryoNet (TCP and UDP). Requests wait for their answer;
 * lobby states, game states and invitations arrive on KryoNet's thread.
 */
public class KryoNetProphetConnector implements ProphetConnector {

    private static final Logger LOG = LogManager.getLogger(KryoNetProphetConnector.class);
    /**
     * Bounds the TCP connect, each await for an answer and getCurrentLobby's wait, so each of
     * these gives up after five seconds.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    private final String host;
    private final int tcpPort;
    private final int udpPort;
    private final Executor executor;
    private final ProgramVersion version;
    private final KeyPair keys;
    private final LobbyInvitationListener invitationListener;

    /**
     * handle fills this on KryoNet's thread with answer types only. It is cleared before each
     * request and registration so that answers left over from earlier calls are not read.
     */
    private final BlockingQueue<Object> responses = new LinkedBlockingQueue<>();
    /**
     * One request at a time; not the connector's own monitor, which KryoNet's thread needs to
     * hand on the states that arrive meanwhile.
     */
    private final Object requestLock = new Object();
    private final List<GameStateUpdateListener> gameStateListeners = new CopyOnWriteArrayList<>();
    private final List<ConnectionStateListener> connectionStateListeners = new CopyOnWriteArrayList<>();
    /**
     * Read without locks by isConnected, send and getPing, and written by disconnect and the drop
     * callback. Readers copy client into a local first because disconnect can set it to null at
     * any time.
     */
    private volatile Client client;
    private volatile boolean registered;
    /**
     * Set only by a successful registration and read by listLobbies to find this player's lobbies.
     */
    private String nickname;
    private Lobby currentLobby;
    /**
     * True between enterLobby and the arrival of the first lobby state, or until the attempt
     * fails. While it is true, getCurrentLobby waits and getCurrentGameState does not throw.
     */
    private boolean lobbyPending;
    private GameState currentGameState;
    /**
     * -1 means no state has been taken yet, so the next message with timestamp 0 or above is
     * accepted.
     */
    private long gameStateTimestamp = -1;

    public KryoNetProphetConnector(String host, int tcpPort, int udpPort, Executor executor, ProgramVersion version,
                                   KeyPair keys, LobbyInvitationListener invitationListener) {
        this.host = host;
        this.tcpPort = tcpPort;
        this.udpPort = udpPort;
        this.executor = executor;
        this.version = version;
        this.keys = keys;
        this.invitationListener = invitationListener;
    }

    @Override
    public void connect(final String nickname) throws ConnectionFailedException {
        // Holding requestLock keeps a registration from interleaving with a pending request's use
        // of the responses queue.
        synchronized (requestLock) {
            register(nickname);
        }
        LOG.info("Registered at {}:{} as {}", host, tcpPort, nickname);
        // Listeners are told only after registration succeeds; a failed attempt throws before this
        // line.
        connectionStateListeners.forEach(ConnectionStateListener::connected);
    }

    private void register(final String nickname) throws ConnectionFailedException {
        // Stops any earlier client and forgets the lobby. Because disconnect clears registered
        // first, the old client's disconnected callback does not notify listeners.
        disconnect();
        responses.clear();
        // KryoNet write buffer of 16384 bytes and object buffer of 65536 bytes; a single
        // serialized message has to fit these.
        Client newClient = new Client(16384, 65536);
        // Kryo registration has to match the server's so that both sides encode the same classes
        // with the same ids.
        KryoRegistration.register(newClient.getKryo());
        newClient.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                handle(object);
            }

            @Override
            public void disconnected(Connection connection) {
                // Only a drop by the server is told; disconnect() clears registered first.
                if (registered) {
                    registered = false;
                    connectionStateListeners.forEach(ConnectionStateListener::disconnected);
                }
            }
        });
        newClient.start();
        // client is published before connecting, but isConnected stays false during the handshake
        // because registered is set only at the end.
        client = newClient;
        try {
            newClient.connect(TIMEOUT_MILLIS, host, tcpPort, udpPort);
            newClient.sendTCP(new RegisterRequest(nickname, version, keys.getPublic().getEncoded()));
            // The server either sends a challenge first or answers at once with RegisterResponse;
            // await drops any other queued object.
            Object answer = await(o -> o instanceof ServerChallenge || o instanceof RegisterResponse);
            if (answer instanceof ServerChallenge challenge) {
                Signature signature = Signature.getInstance(ServerChallenge.SIGNATURE_ALGORITHM);
                signature.initSign(keys.getPrivate());
                signature.update(challenge.challenge());
                // Signs the challenge bytes with the private key whose public half went out in the
                // RegisterRequest.
                newClient.sendTCP(new ClientChallengeResponse(true, signature.sign()));
                answer = await(o -> o instanceof RegisterResponse);
            }
            RegisterResponse response = (RegisterResponse) answer;
            // VersionMismatchException is a ConnectionFailedException, so the first catch stops
            // the client and rethrows it unchanged.
            if (response.denialReason() == DenialReason.VERSION_MISMATCH) {
                throw new VersionMismatchException(response.message());
            }
            if (response.denialReason() != null) {
                // The player can change the name, so a retry makes sense.
                throw new ConnectionFailedException(response.message(), response.denialReason(), true);
            }
        } catch (ConnectionFailedException e) {
            disconnect();
            throw e;
        } catch (UnknownHostException e) {
            disconnect();
            throw new ConnectionFailedException("Unknown server " + host, e, false);
        } catch (IOException e) {
            disconnect();
            throw new ConnectionFailedException("Server " + host + " is not reachable", e, true);
        } catch (GeneralSecurityException e) {
            disconnect();
            throw new ConnectionFailedException("Unable to answer the server's challenge", e, false);
        }
        // Reached only on success; registered is set last.
        this.nickname = nickname;
        registered = true;
    }

    private void handle(Object object) {
        // Invitation callbacks run on the executor rather than on KryoNet's thread.
        if (object instanceof LobbyInvitation invitation) {
            executor.execute(() -> {
                if (invitation.cancelled()) {
                    invitationListener.challengeCancelled(invitation.inviter(), invitation.lobbyId());
                } else {
                    invitationListener.challengeReceived(invitation.inviter(), invitation.lobbyId());
                }
            });
        } else if (object instanceof LobbyStateMessage message) {
            synchronized (this) {
                // Right after enterLobby, the first state is accepted whatever its id. Later
                // states must carry the current lobby's id; any other state is ignored.
                if (currentLobby == null && lobbyPending) {
                    currentLobby = Lobby.fromTransferObject(message.lobbyState());
                } else if (currentLobby != null && currentLobby.getId() == message.lobbyState().id()) {
                    // Runs before setState so that it still compares the new phase against the old
                    // one.
                    forgetGameOnStart(message.lobbyState().currentPhase());
                    currentLobby.setState(message.lobbyState());
                }
                // Wakes getCurrentLobby and getCurrentGameState, which both wait on this monitor.
                notifyAll();
            }
        } else if (object instanceof LobbyPhaseChangeMessage message) {
            synchronized (this) {
                if (currentLobby != null && currentLobby.getId() == message.lobbyId()) {
                    forgetGameOnStart(message.nowActive());
                    ((LobbyImpl) currentLobby).setCurrentPhase(message.nowActive());
                }
            }
        } else if (object instanceof GameStateMessage message) {
            synchronized (this) {
                // Drops older or repeated states: with 12 stored, timestamps 12 and 11 are ignored
                // and 13 is taken.
                if (message.timestamp() <= gameStateTimestamp) {
                    return;
                }
                gameStateTimestamp = message.timestamp();
                currentGameState = message.gameState();
                notifyAll();
            }
            // Listeners run outside the monitor on KryoNet's thread, and a timestamp of 0 is
            // passed to them as force.
            gameStateListeners.forEach(listener -> listener.update(message.gameState(), message.timestamp() == 0));
        } else if (object instanceof RegisterResponse || object instanceof ServerChallenge
                || object instanceof ListResponse || object instanceof CreateLobbyResponse || object instanceof JoinResponse) {
            // Only answer types are queued; any other message is ignored.
            responses.offer(object);
        }
    }

    /**
     * A new game starts: the last game's state is gone, and the new game's count from 0.
     */
    private void forgetGameOnStart(LobbyPhase phase) {
        // Only the transition into Ingame clears the game, so repeated Ingame messages keep the
        // current state and timestamp. Callers guarantee that currentLobby is not null.
        if (phase == LobbyPhase.Ingame && currentLobby.getCurrentPhase() != LobbyPhase.Ingame) {
            currentGameState = null;
            resetGameStateTimestamp();
        }
    }

    /**
     * The next answer that the predicate takes; others are dropped.
     */
    private Object await(Predicate<Object> expected) throws IOException {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        try {
            while (System.currentTimeMillis() < end) {
                // poll waits only for the time that is left, so the whole wait stays within the
                // timeout even when answers are dropped.
                Object answer = responses.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (answer != null && expected.test(answer)) {
                    return answer;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and then reports the same IOException as a timeout.
            Thread.currentThread().interrupt();
        }
        throw new IOException("No answer from the server");
    }

    private Object request(Object message, Predicate<Object> expected) throws IOException {
        synchronized (requestLock) {
            Client current = client;
            // current is read before the check so that the send below uses a local reference that
            // a concurrent disconnect cannot set to null.
            if (!isConnected()) {
                throw new IOException("Not connected to a server");
            }
            responses.clear();
            current.sendTCP(message);
            return await(expected);
        }
    }

    private void send(Object message) {
        Client current = client;
        // If there is no client, the message is dropped without an error.
        if (current != null) {
            current.sendTCP(message);
        }
    }

    @Override
    public void disconnect() {
        // registered is cleared before the client is stopped, so the drop callback sees a local
        // disconnect and notifies no listener.
        registered = false;
        Client current = client;
        client = null;
        if (current != null) {
            current.stop();
        }
        resetLobby(false);
    }

    @Override
    public void leaveLobby() {
        send(new LobbyActionMessage(Action.LEAVE, Lobby.UNSET_LOBBY_ID));
        // After this, getCurrentGameState throws until another lobby is entered.
        resetLobby(false);
    }

    @Override
    public Faction createLobby(final String lobbyName) throws JoinFailedException {
        return enterLobby(new CreateLobbyRequest(lobbyName));
    }

    @Override
    public Faction joinLobby(final int lobbyId) throws JoinFailedException {
        return enterLobby(new JoinLobbyRequest(lobbyId, false));
    }

    @Override
    public void observeLobby(final int lobbyId) throws JoinFailedException {
        enterLobby(new JoinLobbyRequest(lobbyId, true));
    }

    /**
     * Forgets the lobby and its game; pending: a lobby's state is awaited.
     */
    private synchronized void resetLobby(boolean pending) {
        currentLobby = null;
        lobbyPending = pending;
        currentGameState = null;
        gameStateTimestamp = -1;
    }

    /**
     * Sends the request and waits for its answer; the lobby's state follows it.
     */
    private Faction enterLobby(Object request) throws JoinFailedException {
        // Marked pending before the request goes out, so that a lobby state arriving right after
        // the answer is accepted in handle.
        resetLobby(true);
        try {
            Object answer = request(request, o -> o instanceof CreateLobbyResponse || o instanceof JoinResponse);
            if (answer instanceof CreateLobbyResponse) {
                // Creating a lobby always makes this client PLAYER1.
                return Faction.PLAYER1;
            }
            JoinResponse response = (JoinResponse) answer;
            // A JoinResponse without a faction is a refusal, and its error message becomes the
            // exception's message.
            if (response.faction() == null) {
                throw new JoinFailedException(response.errorMessage());
            }
            return response.faction();
        } catch (IOException | JoinFailedException e) {
            synchronized (this) {
                // Clearing pending makes getCurrentLobby return null at once instead of waiting
                // out the timeout.
                lobbyPending = false;
            }
            // An IOException is wrapped using its message, and a JoinFailedException is rethrown
            // unchanged.
            throw e instanceof JoinFailedException join ? join : new JoinFailedException(e.getMessage());
        }
    }

    @Override
    public void lobbyChangeSettings(final LobbySettings newSettings) {
        send(new LobbySettingsMessage(newSettings));
    }

    @Override
    public void lobbyChangeReadyState(final boolean ready) {
        send(new LobbyActionMessage(ready ? Action.READY : Action.NOT_READY, Lobby.UNSET_LOBBY_ID));
    }

    @Override
    public void lobbyStartGame() {
        send(new LobbyActionMessage(Action.START, Lobby.UNSET_LOBBY_ID));
    }

    @Override
    public void declineInvitation(final int lobbyId) {
        send(new LobbyActionMessage(Action.DECLINE, lobbyId));
    }

    /**
     * Waits up to the timeout for the state of a lobby just entered.
     */
    @Override
    public synchronized Lobby getCurrentLobby() throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        // Returns at once when no lobby is pending. Otherwise it wakes on notifyAll from handle
        // and returns null once the timeout passes. Math.max keeps each wait at least 1 ms,
        // because wait(0) would wait without limit.
        while (lobbyPending && currentLobby == null && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return currentLobby;
    }

    @Override
    public synchronized GameState getCurrentGameState() throws IllegalStateException, InterruptedException {
        // Allowed while a lobby is pending; after that it waits with no time limit until handle
        // stores a state.
        if (currentLobby == null && !lobbyPending) {
            throw new IllegalStateException("Not in a lobby");
        }
        while (currentGameState == null) {
            wait();
        }
        return currentGameState;
    }

    @Override
    public synchronized GameInformation getGameInformation() throws IOException {
        // Answers from the last lobby state received without sending anything to the server.
        if (currentLobby == null || currentLobby.getGameInformation() == null) {
            throw new IOException("No game in this lobby");
        }
        return currentLobby.getGameInformation();
    }

    @Override
    public SortedSet<Lobby> listMyLobbies() throws IOException {
        return listLobbies(true);
    }

    @Override
    public SortedSet<Lobby> listOtherLobbies() throws IOException {
        return listLobbies(false);
    }

    private SortedSet<Lobby> listLobbies(boolean mine) throws IOException {
        SortedSet<Lobby> lobbies = new TreeSet<>();
        for (LobbyStateTransferObject lobby : list().lobbies()) {
            // A lobby counts as mine when the nickname is player1, player2 or one of the
            // observers. Each lobby lands in exactly one of the two lists.
            boolean holdsMe = nickname.equals(lobby.player1()) || nickname.equals(lobby.player2())
                    || lobby.observers().contains(nickname);
            if (holdsMe == mine) {
                lobbies.add(Lobby.fromTransferObject(lobby));
            }
        }
        return lobbies;
    }

    private ListResponse list() throws IOException {
        // Both lobby lists and getPlayersOnServer each send their own ListRequest.
        return (ListResponse) request(new ListRequest(), o -> o instanceof ListResponse);
    }

    @Override
    public SortedSet<String> getPlayersOnServer() throws IOException {
        return list().players();
    }

    @Override
    public boolean isConnected() {
        Client current = client;
        // All three conditions must hold: registration has finished, a client exists, and KryoNet
        // reports the link as up.
        return registered && current != null && current.isConnected();
    }

    @Override
    public synchronized void resetGameStateTimestamp() {
        // After a reset, the next game state is accepted even if its timestamp is older than the
        // last one.
        gameStateTimestamp = -1;
    }

    @Override
    public void addListener(final GameStateUpdateListener listener) {
        gameStateListeners.add(listener);
    }

    @Override
    public void removeListener(final GameStateUpdateListener listener) {
        gameStateListeners.remove(listener);
    }

    @Override
    public void addListener(final ConnectionStateListener listener) {
        connectionStateListeners.add(listener);
    }

    @Override
    public void removeListener(final ConnectionStateListener listener) {
        connectionStateListeners.remove(listener);
    }

    @Override
    public int getPing() {
        Client current = client;
        if (current == null) {
            // Returns -1 when there is no client.
            return -1;
        }
        // Sends a new ping, but the value returned is the last round trip already measured, not
        // the result of this ping.
        current.updateReturnTripTime();
        return current.getReturnTripTime();
    }

    /**
     * The server moves only the sender's own minions, so the faction is not sent.
     */
    @Override
    public void moveMinions(Faction faction, Collection<Integer> minionIds, float targetX, float targetY) {
        // Copies the ids into a new list, so later changes to the caller's collection do not alter
        // the message.
        send(new MoveMessage(new ArrayList<>(minionIds), targetX, targetY));
    }
}
