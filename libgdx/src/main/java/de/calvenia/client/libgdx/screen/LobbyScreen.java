/*
 * Shows a multiplayer lobby with a header, both player names with scores, match settings, an
 * observer list and footer buttons, all built once in the constructor. show installs an input
 * chain (an Escape handler, then the stage) and starts a LobbyRefresh on the executor, which keeps
 * rescheduling itself to copy the connector's lobby state into the widgets; hide disables it.
 * render checks the lobby phase each frame, switching to the multiplayer screen once play starts
 * or showing a one-time rejection dialog, then acts and draws the stage. The refresh and render
 * lock the same screen instance, so the refresh's widget updates do not overlap the stage's act
 * and draw.
 */
package de.calvenia.client.libgdx.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextTooltip;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import de.dorrevex.wap.common.communication.dto.LobbySettings;
import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.MatchMode;
import de.dorrevex.wap.common.datamodel.lobby.Lobby;
import de.dorrevex.wap.common.datamodel.lobby.LobbyPhase;
import de.dorrevex.wap.common.server.ProphetConnector;
import de.calvenia.client.libgdx.WapGame;

import java.util.EnumSet;
import java.util.SortedSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LobbyScreen extends ScreenAdapter {

    private static final Logger LOG = LogManager.getLogger(TitleScreen.class);
    private static final int DEFAULT_PADDING = 10;

    /**
     * Base delay between refreshes; each consecutive failed refresh doubles it, up to a cap of 10
     * seconds.
     */
    private static final int REFRESH_INTERVAL_MILLIS = 100;

    private final Skin skin;
    private final ProphetConnector connector;
    private final WapGame game;
    private final ScheduledExecutorService executor;
    /**
     * Decides which controls exist: editable settings and a start button for PLAYER1, a ready
     * toggle for PLAYER2.
     */
    private final Faction assignedFaction;

    private final Stage stage;
    private List<String> observerList;
    private Label player1name;
    private Label player2name;

    private LobbyRefresh refreshRunnable;
    private SelectBox<MatchMode> matchMode;
    private CheckBox player2ready;
    private CheckBox tournamentMode;
    private TextButton readyButton;

    private Label score1;
    private Label score2;

    private VerticalGroup bottomRight;

    /**
     * render sees the Rejected phase on every frame, so this flag keeps the rejection dialog from
     * being created more than once.
     */
    private boolean rejectedWindowShownBefore = false;

    /**
     * Kept as a field so the refresh can replace its text with the description of the lobby's
     * current match mode.
     */
    private TextTooltip matchModeTooltip;

    private Texture headerTexture;

    /**
     * A null faction is refused before anything is built. buildUI and the log line both read the
     * connector's current lobby, and that lookup is where the InterruptedException can come from.
     */
    public LobbyScreen(WapGame game, ProphetConnector serverConnector, Skin skin, ScheduledExecutorService executor, Faction assignedFaction) throws InterruptedException {
        if (assignedFaction == null) {
            throw new NullPointerException("Faction must not be null");
        }
        this.skin = skin;
        this.connector = serverConnector;
        this.game = game;
        this.executor = executor;
        this.assignedFaction = assignedFaction;

        //Setup stage
        stage = new Stage(game.getViewport());
        stage.setDebugTableUnderMouse(false);
        buildUI();
        LOG.info("Switched to lobby screen for lobby {} as faction {}", connector.getCurrentLobby().getId(), assignedFaction);
    }

    /**
     * This is invoked to show the screen. If the screen is switched to, this method is called.
     */
    @Override
    public void show() {
        // The Escape handler sits ahead of the stage. Because keyDown returns true for every key,
        // the multiplexer stops there and the stage never receives key-down events.
        InputMultiplexer inputProcessor = new InputMultiplexer();
        inputProcessor.addProcessor(new InputAdapter() {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.ESCAPE) {
                    connector.leaveLobby();
                    game.switchToTitleScreen();
                }
                return true;
            }
        });
        inputProcessor.addProcessor(stage);
        Gdx.input.setInputProcessor(inputProcessor);
        // A fresh refresh object is made on each show because hide disables the previous one for
        // good; its first run starts at once, and each run schedules the next.
        refreshRunnable = new LobbyRefresh();
        executor.execute(refreshRunnable);
        super.show();
    }

    /**
     * This hides the screen.
     */
    @Override
    public void hide() {
        // This only sets the flag. A run already in progress finishes its widget updates, and a
        // run already scheduled returns as soon as it starts.
        refreshRunnable.disable();
        Gdx.input.setInputProcessor(null);
        super.hide();
    }

    /**
     * This is invoked to render the screen.
     *
     * @param delta The time passed since last frame.
     */
    @Override
    public void render(float delta) {
        try {
            Lobby lobby = connector.getCurrentLobby();
            // If creating the MultiplayerScreen fails, the error is only logged; the phase stays
            // Ingame, so the switch is tried again on the next frame.
            if (lobby.getCurrentPhase().equals(LobbyPhase.Ingame)) {
                try {
                    game.setScreen(new MultiplayerScreen(game, this, connector, connector.getGameInformation(), assignedFaction));
                } catch (Exception e) {
                    LOG.error("Unable to switch to multiplayer screen", e);
                }
            }else if (lobby.getCurrentPhase().equals(LobbyPhase.Rejected) && !rejectedWindowShownBefore){
                rejectedWindowShownBefore = true;
                Dialog dialog = new Dialog("Challenge rejected", skin);
                // When the lobby has no second player, a generic phrase stands in for the name.
                dialog.text(new Label(lobby.getPlayer2().orElse("The challenged player") + " has rejected the challenge.", skin));

                final TextButton ok = new TextButton("Ok", skin);
                ok.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.switchToTitleScreen();
                        super.clicked(event, x, y);
                    }
                });
                dialog.button(ok);
                dialog.show(stage);
            }
        } catch (InterruptedException e) {
            LOG.error("Lobby state unavailable", e);
        }
        // The stage is still updated and drawn when the lobby state could not be read. Both happen
        // under the lock that the refresh changes the widgets with.
        synchronized (this) {
            stage.act(delta);
            stage.draw();
        }
    }

    /**
     * This method is called if the screen is disposed and will never be used again. Clean up your resources here.
     */
    @Override
    public void dispose() {
        stage.dispose();
        headerTexture.dispose();
        super.dispose();
    }

    private void buildUI() throws InterruptedException {
        // The texture is owned by this screen and freed in dispose.
        headerTexture = new Texture(Gdx.files.internal("We-Are-Prophet1.png"));
        Image header = new Image(headerTexture);

        Table rootTable = new Table();
        rootTable.top();
        rootTable.setFillParent(true);

        player2ready = new CheckBox(" ready", skin);
        player2ready.setDisabled(true);

        // The root table has three columns: left for player 1 and the settings, middle for "vs"
        // and spacers, right for player 2 and the observers. Full-width rows therefore use
        // colspan(3).
        rootTable.add(header).colspan(3).padTop(DEFAULT_PADDING);
        rootTable.row();


        Label titleLabel = new Label("Multiplayer Lobby", skin, "title");
        rootTable.add(titleLabel).colspan(3).center().top().padTop(DEFAULT_PADDING);
        rootTable.row().padTop(DEFAULT_PADDING);

        addPlayerNames(rootTable);
        rootTable.row().padTop(DEFAULT_PADDING);

        addScoreLabels(rootTable);
        rootTable.row().padTop(50);

        //Observers and game settings
        addObserversAndSettings(rootTable);
        rootTable.row().padTop(DEFAULT_PADDING);
        // An empty cell spanning all columns expands to take the leftover height, which pushes the
        // footer buttons to the bottom of the screen.
        rootTable.add().colspan(3).expand().row();

        //Buttons
        addFooterButtons(rootTable);

        stage.addActor(rootTable);
    }

    private void addPlayerNames(Table rootTable) {
        //Player names
        Window player1area = new Window("Prophet Orange", skin);
        player1area.setColor(WapGame.FACTION_1_OVERLAY_COLOR);
        player1area.setMovable(false);
        player1name = new Label("", skin, "large");
        player1area.add(player1name);
        // Both player boxes are 480 wide around a 20-wide "vs" cell; player 1 aligns right and
        // player 2 aligns left, so the boxes meet at the centre.
        rootTable.add(player1area).width(480).right();

        Label vs = new Label("vs", skin, "title-plain");
        rootTable.add(vs).width(20).center();

        Window player2area = new Window("Prophet Blue", skin);
        player2area.setColor(WapGame.FACTION_2_OVERLAY_COLOR);
        player2area.setMovable(false);
        player2name = new Label("", skin, "large");
        player2area.add(player2name);
        rootTable.add(player2area).width(480).left();
    }

    private void addScoreLabels(Table rootTable) {
        // Both scores show "0" until the first refresh copies in the lobby's scores.
        score1 = new Label("0", skin, "lobby-score1");
        score1.setAlignment(Align.center);
        score2 = new Label("0", skin, "lobby-score2");
        score2.setAlignment(Align.center);
        rootTable.add(score1).width(80);
        rootTable.add(new Label(":", skin, "large"));
        rootTable.add(score2).width(80);
    }

    private void addObserversAndSettings(Table rootTable) throws InterruptedException {
        //Settings title
        Label observersTitle = new Label("Observers", skin, "title-plain");
        observersTitle.setAlignment(Align.center);
        Label settingsTitle = new Label("Match Settings", skin, "title-plain");
        settingsTitle.setAlignment(Align.center);
        rootTable.add(settingsTitle);
        // An empty middle cell keeps the settings in the left column and the observers in the
        // right column.
        rootTable.add();
        rootTable.add(observersTitle);
        rootTable.row().padTop(DEFAULT_PADDING);

        //Settings
        VerticalGroup settingsGroup = new VerticalGroup();
        settingsGroup.space(DEFAULT_PADDING);
        settingsGroup.wrapSpace(DEFAULT_PADDING);

        tournamentMode = new CheckBox(" Tournament Mode", skin, "switch");
        // Only player 1 can edit settings, and only during Setup. Everyone else gets disabled
        // widgets with no change listener, so they never send settings. The refresh sets both
        // widgets from the lobby without change events, so only the player's own changes are sent.
        boolean settingsCanBeChanged = Faction.PLAYER1.equals(assignedFaction) && connector.getCurrentLobby().getCurrentPhase().equals(LobbyPhase.Setup);
        tournamentMode.setDisabled(!settingsCanBeChanged);
        tournamentMode.setProgrammaticChangeEvents(false);
        tournamentMode.addListener(new TextTooltip("In tournament mode, the starting position and movement of minions will be fair for both players.", skin));
        ChangeListener changeSettingsListener = new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Both current values are sent together, so changing either control resends the
                // full settings.
                connector.lobbyChangeSettings(new LobbySettings(matchMode.getSelected(), tournamentMode.isChecked()));
            }
        };
        if (settingsCanBeChanged) {
            tournamentMode.addListener(changeSettingsListener);
        }
        settingsGroup.addActor(tournamentMode);

        matchMode = new SelectBox<>(skin);
        // Lists every MatchMode in declaration order, since that is the iteration order of an
        // EnumSet.
        matchMode.setItems(EnumSet.allOf(MatchMode.class).toArray(new MatchMode[0]));
        matchMode.setDisabled(!settingsCanBeChanged);
        // The flag is set on the selection because that is where a SelectBox raises its change
        // events. This stops the refresh's setSelected from firing changeSettingsListener.
        matchMode.getSelection().setProgrammaticChangeEvents(false);
        // The refresh replaces this tooltip's text through its Label.
        matchModeTooltip = new TextTooltip(matchMode.getSelected().description, skin);
        matchMode.addListener(matchModeTooltip);
        if (settingsCanBeChanged) {
            matchMode.addListener(changeSettingsListener);
        }
        settingsGroup.addActor(matchMode);

        rootTable.add(settingsGroup).top().pad(DEFAULT_PADDING);
        rootTable.add();
        observerList = new List<>(skin, "dimmed");
        // The list stays empty until the first refresh.
        observerList.setItems(new String[0]);
        ScrollPane observerPane = new ScrollPane(observerList, skin);
        // The scroll bars stay visible, so a long observer list shows that it can scroll.
        observerPane.setFadeScrollBars(false);
        rootTable.add(observerPane).width(200).height(120);
    }

    private void addFooterButtons(Table rootTable) {
        //Buttons
        TextButton leaveButton = new TextButton("Leave Lobby", skin, "round");
        leaveButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.switchToTitleScreen();
                connector.leaveLobby();
                super.clicked(event, x, y);
            }
        });
        rootTable.add(leaveButton).left().bottom().padLeft(20).padBottom(20);

        rootTable.add();

        bottomRight = new VerticalGroup();
        // Player 1 sees player 2's ready state in a disabled checkbox and gets the start button.
        // Any faction other than PLAYER1 and PLAYER2 gets an empty bottom-right group.
        if (Faction.PLAYER1.equals(assignedFaction)) {
            bottomRight.addActor(player2ready);
            TextButton startButton = new TextButton("Start Game", skin, "round");
            startButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // This only sends the request; the switch to the game happens in render once
                    // the lobby phase becomes Ingame.
                    connector.lobbyStartGame();
                    super.clicked(event, x, y);
                }
            });
            bottomRight.addActor(startButton);
		} else if (Faction.PLAYER2.equals(assignedFaction)) {
            {
                // readyButton is only created for PLAYER2 and stays null otherwise, which is why
                // the refresh checks for null.
                readyButton = new TextButton("Ready", skin, "toggle");
                // The refresh shows the lobby's ready state without sending it back.
                readyButton.setProgrammaticChangeEvents(false);
                readyButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        connector.lobbyChangeReadyState(readyButton.isChecked());
                    }
                });
                Table table = new Table();
                table.add(readyButton).width(120).height(30);
                bottomRight.addActor(table);
            }
        }
        rootTable.add(bottomRight).right().bottom().padRight(20).padBottom(20);
    }

    /**
     * Each run reconnects if needed, reads the lobby, copies it into the widgets under the
     * screen's lock, and then schedules itself again on the executor unless disabled.
     */
    private final class LobbyRefresh implements Runnable {

        /**
         * Counts the failed runs since the last successful one. The count sets the delay before
         * the next run.
         */
        private int recentFailures = 0;

        // Volatile: hide writes it on the render thread, the refresh reads it on the executor.
        private volatile boolean disabled = false;

        @Override
        public void run() {
            LOG.debug("Lobby refresh");
            // This check stops the run that was already scheduled when hide was called, which ends
            // the chain.
            if (disabled) {
                return;
            }

            try {
                if (!connector.isConnected()) {
                    // When the connection has dropped, the refresh reconnects with the player name
                    // from the saved settings before reading the lobby.
                    connector.connect(game.getSettingsPersistenceHelper().loadSettings().getPlayerName());
                }

                Lobby lobby = connector.getCurrentLobby();
                // Widgets are changed under the lock that render holds while the stage draws.
                synchronized (LobbyScreen.this) {
                    player1name.setText(lobby.getPlayer1().orElse(""));
                    player2name.setText(lobby.getPlayer2().orElse(""));

                    SortedSet<String> observers = lobby.getObservers();
                    // A null observer set is shown as an empty list.
                    observerList.setItems(observers == null ? new String[0] : observers.toArray(new String[0]));

                    matchMode.setSelected(lobby.getSettings().matchMode());
                    matchModeTooltip.getActor().setText(lobby.getSettings().matchMode().description);
                    tournamentMode.setChecked(lobby.getSettings().tournamentModeOn());
                    player2ready.setChecked(lobby.isReady());
                    if (readyButton != null) {
                        readyButton.setChecked(lobby.isReady());
                    }

                    score1.setText(lobby.getScoreOfPlayer1());
                    score2.setText(lobby.getScoreOfPlayer2());

                    // When the lobby leaves Setup, player 1's settings controls are locked.
                    // Nothing here turns them back on if the phase later returns to Setup.
                    if (assignedFaction.equals(Faction.PLAYER1) && !lobby.getCurrentPhase().equals(LobbyPhase.Setup)) {
                        tournamentMode.setDisabled(true);
                        matchMode.setDisabled(true);
                    }

                    if(LobbyPhase.Finished.equals(lobby.getCurrentPhase())) {
                        // In the Finished phase the ready and start controls leave the layout.
                        // Later runs call remove again on an actor with no parent, which changes
                        // nothing.
                        bottomRight.remove();
                    }
                }
                recentFailures = 0;

            } catch (Exception e) {
                // The return still runs the finally block, so failed runs are rescheduled too,
                // only with a longer delay.
                recentFailures++;
                LOG.warn("Connection failed.", e);
                return;
            } finally {
                if (!disabled) {
                    // Exponential backoff on failures, capped at 10 seconds
                    int nextRefresh = (int) Math.min(10000L, (long) REFRESH_INTERVAL_MILLIS << Math.min(recentFailures, 32));
                    LOG.debug("Scheduling next refresh in: " + nextRefresh + "s");
                    executor.schedule(this, nextRefresh, TimeUnit.MILLISECONDS);
                }
            }
        }

        /**
         * Called by hide on the render thread. The executor-side run sees the flag on its next
         * check because the field is volatile.
         */
        public void disable() {
            disabled = true;
        }
    }
}
