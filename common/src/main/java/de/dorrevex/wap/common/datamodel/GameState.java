/*
 * Holds and advances one game. The constructor places a mirrored start. Each update, given a time
 * step, walks the minions, lets standing minions push the field element beneath them, updates the
 * field, and then starts and resolves conversations, in that order. countDown runs the start
 * countdown that the AIs wait for. checkWinningCondition reads the field's faction counts.
 * moveMinions is the handler through which orders arrive, and it clamps every target onto the
 * field. The getters return the live maps, so callers share these objects with the game.
 */
package de.dorrevex.wap.common.datamodel;

import de.dorrevex.wap.common.CommonValues;
import de.dorrevex.wap.common.communication.dto.GameInformation;
import de.dorrevex.wap.common.datamodel.conversation.Conversation;
import de.dorrevex.wap.common.datamodel.conversation.ConversationState;
import de.dorrevex.wap.common.gamefield.GameField;
import de.dorrevex.wap.common.gamefield.GameFieldElement;
import de.dorrevex.wap.common.gamefield.MoveActionHandler;
import de.dorrevex.wap.common.gamefield.objects.Minion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * One game: the 4x6 field, the minions and their conversations. It is also the local game's
 * MoveActionHandler, which moves a side's own minions only.
 */
public class GameState implements MoveActionHandler {

    public static final int START_COUNTDOWN = 5;
    public static final int FIELD_SIZE = 180;
    /**
     * WIDTH is 6 * 180 = 1080 and HEIGHT is 4 * 180 = 720 pixels.
     */
    public static final int WIDTH = CommonValues.GAME_FIELD_COLUMNS * FIELD_SIZE;
    public static final int HEIGHT = CommonValues.GAME_FIELD_ROWS * FIELD_SIZE;
    /**
     * Minions of different sides closer than this start talking.
     */
    public static final float MEETING_DISTANCE = 40f;

    /**
     * Orange's start formation (type, x, y); blue's is its mirror image.
     */
    private static final Object[][] START_FORMATION = {
            {MinionType.PROPHET, 90, 360}, {MinionType.PREACHER, 150, 250}, {MinionType.PREACHER, 150, 470},
            {MinionType.MINION, 60, 110}, {MinionType.MINION, 60, 610}, {MinionType.MINION, 150, 360}};

    private GameField gameField;
    private boolean greyProphetModeActive;
    /**
     * Keys are the minion ids that addMinion hands out.
     */
    private HashMap<Integer, Minion> minionMap;
    private HashMap<Integer, Conversation> idConversationMap;
    private int startCountdown;
    /**
     * Conversation ids only count up, so no id repeats within one game.
     */
    private int nextConversationId;
    private long gameTimeMillis;

    private GameState() {
    }

    public GameState(GameInformation gameInformation) {
        // A random seed gives a new grey layout each game. The seeded constructor repeats a layout
        // exactly.
        this(gameInformation, new Random().nextLong());
    }

    /**
     * Places both prophets with their minions, grey minions on the middle columns (the same for
     * both sides) and, in grey prophet mode, the grey prophet in the centre.
     */
    public GameState(GameInformation gameInformation, long seed) {
        Random random = new Random(seed);
        greyProphetModeActive = gameInformation.isGreyProphetMode();
        gameField = new GameField();
        gameField.init(CommonValues.GAME_FIELD_ROWS, CommonValues.GAME_FIELD_COLUMNS);
        minionMap = new HashMap<>();
        idConversationMap = new HashMap<>();
        startCountdown = START_COUNTDOWN;
        for (Object[] unit : START_FORMATION) {
            MinionType type = (MinionType) unit[0];
            addMinion(Faction.PLAYER1, type, (Integer) unit[1], (Integer) unit[2]);
            // Blue mirrors x only: orange's prophet at (90, 360) becomes blue's at (990, 360).
            addMinion(Faction.PLAYER2, type, WIDTH - (Integer) unit[1], (Integer) unit[2]);
        }
        // Grey minions go into columns 1 and 2 and are mirrored into columns 4 and 3. For example,
        // x 220 to 319 in column 1 becomes 860 to 761, which lies in column 4.
        for (int column = 1; column <= 2; column++) {
            for (int row = 0; row < CommonValues.GAME_FIELD_ROWS; row++) {
                // Each cell stays empty with chance 1 in 3. Every other cell gets one mirrored
                // pair.
                if (random.nextInt(3) == 0) {
                    continue;
                }
                MinionType type = random.nextBoolean() ? MinionType.PREACHER : MinionType.MINION;
                // The offset of 40 to 139 inside a 180-pixel cell keeps each grey minion at least
                // 40 pixels from the cell's edges.
                float x = column * FIELD_SIZE + 40 + random.nextInt(100);
                float y = row * FIELD_SIZE + 40 + random.nextInt(100);
                addMinion(Faction.NEUTRAL, type, x, y);
                addMinion(Faction.NEUTRAL, type, WIDTH - x, y);
            }
        }
        if (greyProphetModeActive) {
            // The centre (540, 360) lies on cell borders. getGameFieldElementAt maps it to row 2,
            // column 3.
            addMinion(Faction.NEUTRAL, MinionType.PROPHET, WIDTH / 2f, HEIGHT / 2f);
        }
    }

    private void addMinion(Faction faction, MinionType type, float x, float y) {
        // The id is the map's size at that moment, so the first minion gets 0 and each following
        // one gets one more.
        int id = minionMap.size();
        minionMap.put(id, new Minion(id, faction, type, x, y));
    }

    /**
     * Advances the game: minions walk, standing minions push the field under them, minions of
     * different sides that meet start or join a conversation, and a won conversation converts its
     * minions (prophets keep their side).
     */
    public void update(int deltaMillis) {
        // Game time advances first, so the AIs' schedules see the new time.
        gameTimeMillis += deltaMillis;
        for (Minion minion : minionMap.values()) {
            if (greyProphetModeActive && minion.getFaction() == Faction.NEUTRAL && minion.getMinionType().isProphet()) {
                walkGreyProphet(minion);
            }
            // Minions in a conversation stay where they are.
            if (minion.getConversationId() == Minion.NO_CONVERSATION) {
                minion.move(deltaMillis);
            }
            // This is checked after the move, so a minion that stops during this step already
            // pushes its field in this step.
            if (!minion.isMoving()) {
                getGameFieldElementAt(minion.getX(), minion.getY()).incrementFactionMapElement(minion);
            }
        }
        // The field updates only after every minion has pushed.
        gameField.update(deltaMillis);
        // Conversations form from the positions reached in this step, and a new one gets its first
        // update in the same step.
        startConversations();
        updateConversations(deltaMillis);
    }

    /**
     * A standing grey prophet heads for the nearest captured field that is neither locked nor
     * back at 0.
     */
    private void walkGreyProphet(Minion prophet) {
        if (prophet.isMoving() || prophet.getConversationId() != Minion.NO_CONVERSATION) {
            return;
        }
        GameFieldElement target = null;
        double bestDistance = Double.MAX_VALUE;
        for (var cursor : gameField.getGameFieldMap()) {
            GameFieldElement element = cursor.value;
            // Skips fields that were never captured and fields sitting exactly at 0.
            if (element.isGameFieldLocked() || !element.isWasCapturedAtLeastOnce() || element.getDominationState() == 0f) {
                continue;
            }
            double distance = Math.hypot(element.getField().getCenterX() - prophet.getX(),
                    element.getField().getCenterY() - prophet.getY());
            if (distance < bestDistance) {
                bestDistance = distance;
                target = element;
            }
        }
        // Without any suitable field, the prophet keeps standing.
        if (target != null) {
            prophet.setTarget((float) target.getField().getCenterX(), (float) target.getField().getCenterY());
        }
    }

    private void startConversations() {
        // The copy allows index pairs with j > i, so each pair of minions is checked once.
        List<Minion> minions = new ArrayList<>(minionMap.values());
        for (int i = 0; i < minions.size(); i++) {
            for (int j = i + 1; j < minions.size(); j++) {
                Minion a = minions.get(i), b = minions.get(j);
                // Prophets do not talk to each other.
                if (a.getFaction() == b.getFaction() || a.getMinionType().isProphet() && b.getMinionType().isProphet()
                        || a.distanceTo(b) > MEETING_DISTANCE) {
                    continue;
                }
                Conversation conversationA = idConversationMap.get(a.getConversationId());
                Conversation conversationB = idConversationMap.get(b.getConversationId());
                // A null conversation means that minion talks to nobody.
                if (conversationA == null && conversationB == null) {
                    Conversation conversation = new Conversation(nextConversationId++);
                    idConversationMap.put(conversation.getId(), conversation);
                    join(conversation, a);
                    join(conversation, b);
                } else if (conversationA == null) {
                    join(conversationB, a);
                } else if (conversationB == null) {
                    join(conversationA, b);
                } else if (conversationA != conversationB) {
                    // Two conversations that meet merge into A. Participants of B that A took over
                    // get A's id, and any that addAll left out are released, so no minion keeps
                    // the id of a removed conversation.
                    conversationA.addAll(conversationB);
                    idConversationMap.remove(conversationB.getId());
                    for (Minion minion : conversationB.getParticipants()) {
                        minion.setConversationId(conversationA.getParticipants().contains(minion)
                                ? conversationA.getId() : Minion.NO_CONVERSATION);
                    }
                }
            }
        }
    }

    private static void join(Conversation conversation, Minion minion) {
        // If addParticipant refuses, the minion keeps its old conversation id.
        if (conversation.addParticipant(minion)) {
            minion.setConversationId(conversation.getId());
        }
    }

    private void updateConversations(int deltaMillis) {
        Iterator<Conversation> iterator = idConversationMap.values().iterator();
        while (iterator.hasNext()) {
            Conversation conversation = iterator.next();
            ConversationState state = conversation.update(deltaMillis);
            Faction winner = switch (state) {
                case PLAYER_1_WINS -> Faction.PLAYER1;
                case PLAYER_2_WINS -> Faction.PLAYER2;
                // A grey win turns the participants NEUTRAL.
                case GREY_PROPHET_WINS -> Faction.NEUTRAL;
                case BATTLING -> null;
            };
            if (winner == null) {
                continue;
            }
            for (Minion minion : conversation.getParticipants()) {
                if (!minion.getMinionType().isProphet()) {
                    minion.setFaction(winner);
                }
                // Every participant is released, the prophets too, although prophets keep their
                // side.
                minion.setConversationId(Minion.NO_CONVERSATION);
            }
            // Removing through the iterator is what allows deleting entries of the map while
            // looping over its values.
            iterator.remove();
        }
    }

    /**
     * @return the side whose unlocked fields reach the number to win, else NEUTRAL.
     */
    public Faction checkWinningCondition() {
        // With no locked fields, 13 are needed. With 2 locked fields, (24 - 2) / 2 + 1 = 12 are
        // needed.
        int fieldsToWin = CommonValues.getNumberOfFieldsToWin(gameField.getNumberOfLockedGameFieldElements());
        // PLAYER1 is checked before PLAYER2.
        for (Faction faction : new Faction[]{Faction.PLAYER1, Faction.PLAYER2}) {
            // The count map must hold an entry for both sides, since a null would fail when
            // unboxed.
            if (gameField.getGameFieldFactionCountMap().get(faction) >= fieldsToWin) {
                return faction;
            }
        }
        return Faction.NEUTRAL;
    }

    @Override
    public void moveMinions(Faction faction, Collection<Integer> minionIds, float targetX, float targetY) {
        for (Integer id : minionIds) {
            Minion minion = minionMap.get(id);
            // Unknown ids and minions of another side are skipped without error, so a side can
            // only move its own minions.
            if (minion != null && minion.getFaction() == faction) {
                // Example: a target of (-10, 800) becomes (0, 719).
                minion.setTarget(Math.max(0, Math.min(WIDTH - 1, targetX)), Math.max(0, Math.min(HEIGHT - 1, targetY)));
            }
        }
    }

    public GameFieldElement getGameFieldElementAt(float x, float y) {
        // Points past the edge fall into the border cells. For example, x 1080 gives column 6,
        // which is clamped to 5.
        int row = Math.max(0, Math.min(gameField.getRows() - 1, (int) (y / FIELD_SIZE)));
        int column = Math.max(0, Math.min(gameField.getColumns() - 1, (int) (x / FIELD_SIZE)));
        return gameField.getGameFieldElement(row, column);
    }

    /**
     * The game's driver calls this once a second until the countdown is 0.
     */
    public void countDown() {
        // Further calls at 0 leave the countdown at 0.
        if (startCountdown > 0) {
            startCountdown--;
        }
    }

    public GameField getGameField() {
        return gameField;
    }

    public boolean isGreyProphetModeActive() {
        return greyProphetModeActive;
    }

    /**
     * This is the live map, not a copy.
     */
    public Map<Integer, Minion> getMinionMap() {
        return minionMap;
    }

    public Map<Integer, Conversation> getIdConversationMap() {
        return idConversationMap;
    }

    public int getStartCountdown() {
        return startCountdown;
    }

    public long getGameTimeMillis() {
        return gameTimeMillis;
    }
}
