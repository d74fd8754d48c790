/*
 * Builds and runs the start menu: a singleplayer panel with three AI levels, an options panel that
 * saves every change to the persisted client settings at once, and a multiplayer panel that lists
 * the players and lobbies of the server chosen in the server box. The constructor makes the lists,
 * the server box and its entries once. show builds a fresh stage and menu around them each time
 * the screen appears, and hide tears that stage down. While the screen is shown, a GameListRefresh
 * chain on the shared executor polls the connector of currentServer, fills the lists and
 * reschedules itself with back-off. The render thread and the executor share the widgets, so list,
 * colour and label changes and the stage's act and draw all run under the screen's own monitor.
 */
package de.calvenia.client.libgdx.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextTooltip;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import de.dorrevex.wap.common.CommonValues;
import de.dorrevex.wap.common.ProphetProperties;
import de.dorrevex.wap.common.ai.AI;
import de.dorrevex.wap.common.ai.EasyAI;
import de.dorrevex.wap.common.ai.HardOpBallAI;
import de.dorrevex.wap.common.ai.MediumEnhancedAI;
import de.dorrevex.wap.common.communication.dto.GameInformation;
import de.dorrevex.wap.common.communication.dto.ProgramVersion;
import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.lobby.Lobby;
import de.dorrevex.wap.common.server.ConnectionFailedException;
import de.dorrevex.wap.common.server.JoinFailedException;
import de.dorrevex.wap.common.server.LobbyInvitationListener;
import de.dorrevex.wap.common.server.ProphetConnector;
import de.calvenia.client.libgdx.WapGame;
import de.calvenia.client.libgdx.connectivity.Server;
import de.calvenia.client.libgdx.settings.ClientSettings;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The first screen that appears when starting the application.
 */
public class TitleScreen extends ScreenAdapter {

	private static final Logger LOG = LogManager.getLogger(TitleScreen.class);

	private final WapGame game;
	private final ClientSettings clientSettings;
	/**
	 * Besides running the refresh chain and the name-field debounce, it is handed to each online
	 * server entry and to every lobby screen opened from here.
	 */
	private final ScheduledExecutorService executor;

	private Stage stage;
	/**
	 * The three lists outlive show and hide: they are made once in the constructor and wrapped in
	 * new scroll panes each time show builds the menu, while the refresh writes them from the
	 * executor thread.
	 */
	private final List<Lobby> openLobbies;
	private final List<Lobby> runningLobbies;
	private final List<String> playersOnServer;
	private final Skin skin;
	/**
	 * Entry 0 is the offline server; render and addMenuItems treat index 0 as offline mode, so the
	 * item order set in the constructor must keep it first.
	 */
	private final SelectBox<Server> server;
	/**
	 * Non-null only while a connection error is shown; it is the tooltip currently attached to the
	 * server box.
	 */
	private TextTooltip serverTooltip;
	/**
	 * The server whose connector the refresh, the lobby buttons and ESC use; it is replaced only
	 * by the server box listener.
	 */
	private Server currentServer = Server.offline();
	/**
	 * The refresh chain in use; it is replaced on each show and on each server change, after the
	 * old one is disabled.
	 */
	private GameListRefresh refreshRunnable;
	/**
	 * Made once with its own texture, outside menuTextures, so hide does not dispose it and every
	 * rebuilt overlay reuses it.
	 */
	private final Image offlineModeImage;
	private Table offlineOverlay;
	private Label connectionError;
	private TextButton toggleFullscreen;
	/**
	 * Textures of the current menu build, filled by menuTexture and disposed and cleared by hide.
	 */
	private final ArrayList<Texture> menuTextures = new ArrayList<>();

	public TitleScreen(final WapGame game, ClientSettings settings, ProgramVersion version,
			ScheduledExecutorService executor) {
		this.game = game;
		this.clientSettings = settings;

		// The skin comes from the game and is shared with the screens opened from here, so it is
		// used but never disposed in this class.
		skin = game.getSkin();
		openLobbies = new List<>(skin, "dimmed");
		runningLobbies = new List<>(skin, "dimmed");
		playersOnServer = new List<>(skin, "dimmed");
		this.executor = executor;
		server = new SelectBox<>(skin);

		LobbyInvitationListener lobbyInvitationListener = new LobbyInvitationListenerImpl();

		try {
			// Each online entry gets the client keys, and loading them can fail with the two
			// security exceptions caught below.
			server.setItems(Server.offline(), Server.kryonet("EU Central", "game-server.example", 8091, 8092, executor,
					version, clientSettings.getKeys(), lobbyInvitationListener),
					Server.kryonet("EU Central (Beta)", "game-server.example", 8093, 8094, executor, version,
							clientSettings.getKeys(), lobbyInvitationListener),
					Server.kryonet("Local Test", "localhost", 8091, 8092, executor, version, clientSettings.getKeys(),
							lobbyInvitationListener));
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			LOG.error("Unable to load client keys", e);
			// Without keys no online entry can exist, so construction fails outright instead of
			// showing a partial server list.
			throw new IllegalStateException("Invalid client state", e);
		}
		server.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeListener.ChangeEvent event, Actor actor) {
				connectionError.setText("");
				// GameListRefresh.run is synchronized on the runnable, so this waits for a poll in
				// progress to finish before disabling it and closing its connection.
				synchronized (refreshRunnable) {
					refreshRunnable.disable();
				}
				// The old connection is closed before the switch, so this screen keeps at most one
				// server connected.
				currentServer.getConnector().disconnect();
				currentServer = server.getSelected();
				boolean enableRefresh = false;
				try {
					currentServer.getConnector().connect(settings.getPlayerName());
					server.setColor(Color.LIGHT_GRAY);
					enableRefresh = true;
				} catch (ConnectionFailedException e) {
					LOG.error("Initial server connection has failed", e);
					// A failure that may clear up on retry still starts the refresh chain, which
					// reconnects with back-off. A failure that cannot clear up leaves no refresh
					// running until the box changes again.
					if (e.isRetryMakesSense()) {
						enableRefresh = true;
					}
					clearListsAndDisplayConnectionError(e.getMessage());
				} finally {
					if (enableRefresh) {
						// A new runnable is needed because the old one was disabled, and its flag
						// is never reset.
						refreshRunnable = new GameListRefresh();
						executor.submit(refreshRunnable);
					}
				}
			}
		});
		offlineModeImage = new Image(new Texture(Gdx.files.internal("offline-overlay.png")));
	}

	@Override
	public void show() {
		LOG.debug("Switched to title screen");
		// A new stage each time, since hide disposes the previous one.
		stage = new Stage(game.getViewport());
		InputMultiplexer inputProcessor = new InputMultiplexer();
		// Added before the stage, so this processor sees key presses first. It keeps ESC only; the
		// other keys go on to the stage, where the name field takes the arrows, home, end and paste.
		inputProcessor.addProcessor(new InputAdapter() {
			@Override
			public boolean keyDown(int keyCode) {
				// TODO make configurable
				if (keyCode == Input.Keys.ESCAPE) {
					currentServer.getConnector().disconnect();
					Gdx.app.exit();
				}
				// Returning true only for ESC stops that event here; any other key is left for the
				// stage.
				return keyCode == Input.Keys.ESCAPE;
			}
		});
		inputProcessor.addProcessor(stage);
		Gdx.input.setInputProcessor(inputProcessor);

		Table rootTable = new Table();
		rootTable.setFillParent(true);

		stage.addActor(rootTable);

		addMenuItems(rootTable);
		// The chain starts only after addMenuItems, because a poll writes to connectionError,
		// which that method creates.
		refreshRunnable = new GameListRefresh();
		executor.submit(refreshRunnable);
	}

	@Override
	public void hide() {
		LOG.debug("Leaving title screen");
		// This only stops rescheduling; hide does not disconnect, so the lobby screens opened from
		// here keep using the connector.
		refreshRunnable.disable();
		Gdx.input.setInputProcessor(null);
		// Disposing the stage drops the menu actors; the lists and the server box survive in
		// fields and are added again by the next show.
		stage.dispose();
		for (Texture texture : menuTextures) {
			texture.dispose();
		}
		// Cleared so that the next show records only its own textures.
		menuTextures.clear();
	}

	@Override
	public void render(float delta) {

		// The setting is the source of truth. Each frame the real display state is compared with
		// it, so a change made with the toggle button takes effect on the next frame.
		if (Gdx.graphics.isFullscreen() != clientSettings.isFullScreenMode()) {
			// state change required
			if (clientSettings.isFullScreenMode()) {
				LOG.info("Switching to full screen mode");
				Graphics.Monitor currMonitor = Gdx.graphics.getMonitor();
				Graphics.DisplayMode displayMode = Gdx.graphics.getDisplayMode(currMonitor);
				// This uses the current mode of the current monitor. If the switch fails, the
				// setting is reverted and saved and the button is unchecked, so the next frame
				// sees both sides agree instead of retrying every frame.
				if (!Gdx.graphics.setFullscreenMode(displayMode)) {
					LOG.error("Full screen switch has failed");
					clientSettings.setFullScreenMode(false);
					game.getSettingsPersistenceHelper().saveSettings(clientSettings);
					toggleFullscreen.setChecked(false);
				}
			} else {
				LOG.info("Switching to window mode");
				// Leaving full screen always returns to a fixed 1080 by 720 window, which matches
				// the 1080 width of the panels laid out in addMenuItems.
				Gdx.graphics.setWindowedMode(1080, 720);
			}
		}

		// The overlay shows for the offline entry, and also for an online entry whose connector is
		// down, for example after a failed connect.
		offlineOverlay.setVisible(
				server.getSelectedIndex() == 0 || !server.getSelected().getConnector().isConnected());
		// This is the same monitor the refresh uses for its list and label updates, so the stage
		// never draws a half-updated list.
		synchronized (this) {
			stage.act(delta);
			stage.draw();
		}
	}

	/**
	 * Lays the root table out in three rows: the header across both columns, then singleplayer
	 * (250) beside options (830), then the multiplayer stack across both (1080). The version label
	 * is placed on the stage by absolute position, outside the table.
	 */
	private void addMenuItems(Table rootTable) {
		Image header = new Image(menuTexture("We-Are-Prophet1.png"));
		Label version;
		try {
			version = new Label(new ProphetProperties().getVersion().toString(), skin);
		} catch (IOException e) {
			LOG.warn("Unable to load version from property file", e);
			// A failed read only blanks the version; the rest of the menu still builds.
			version = new Label("", skin);
		}
		version.setX(1030);
		version.setY(690);
		stage.addActor(version);
		rootTable.add(header).colspan(2);
		rootTable.row();
		Window singleplayer = buildSingleplayerWindow();
		Window options = buildOptionsWindow();
		rootTable.add(singleplayer).width(250).height(185);
		rootTable.add(options).width(830).height(185);
		rootTable.row();
		Stack mpStack = new Stack();
		Window multiplayer = buildMultiplayerWindow();
		mpStack.add(multiplayer);
		// The multiplayer window, the offline overlay and the error label are layered in one
		// Stack, so the overlay and the message draw on top of the lobby lists.
		// A click must not bring the window to the front of the stack, and the overlay lets
		// clicks through to the buttons, which tell an offline player what to do.
		multiplayer.getCaptureListeners().clear();
		offlineOverlay = new Table();
		offlineOverlay.add(offlineModeImage).expand().fillX().fillY().bottom().left();
		// Set here as well, so the very first frame is right before render starts updating it.
		offlineOverlay.setVisible(server.getSelectedIndex() == 0);
		offlineOverlay.setTouchable(Touchable.disabled);
		mpStack.add(offlineOverlay);
		Table connectionErrorTable = new Table();
		connectionError = new Label("", skin);
		connectionError.setColor(Color.RED);
		connectionErrorTable.add(connectionError).center().padTop(100).padLeft(45);
		mpStack.add(connectionErrorTable);
		rootTable.add(mpStack).width(1080).height(415).colspan(2);
	}

	/**
	 * Three columns: the players list, the list that the refresh fills from listMyLobbies, and the
	 * list it fills from listOtherLobbies. Each sits in a fixed-size scroll pane whose scroll bars
	 * never fade, and below each is the button that acts on that column's selection.
	 */
	private Window buildMultiplayerWindow() {
		Window multiplayer = new Window("Multiplayer", skin);
		multiplayer.setMovable(false);
		Label playersLabel = new Label("Players on Server", skin, "subtitle");
		multiplayer.add(playersLabel);
		Label myChallengesLabel = new Label("My challenges", skin, "subtitle");
		multiplayer.add(myChallengesLabel);
		Label otherLobbiesLabel = new Label("Other lobbies", skin, "subtitle");
		multiplayer.add(otherLobbiesLabel);
		multiplayer.row();

		ScrollPane playersInLobby = new ScrollPane(playersOnServer, skin);
		playersInLobby.setFadeScrollBars(false);
		multiplayer.add(playersInLobby).width(200).height(245).pad(5);

		ScrollPane openLobbiesContainer = new ScrollPane(openLobbies, skin);
		openLobbiesContainer.setFadeScrollBars(false);
		multiplayer.add(openLobbiesContainer).width(380).height(245).pad(5);

		ScrollPane runningGamesContainer = new ScrollPane(runningLobbies, skin);
		runningGamesContainer.setFadeScrollBars(false);
		multiplayer.add(runningGamesContainer).width(380).height(245).pad(5);

		multiplayer.row().padTop(5);
		TextButton startGameButton = new TextButton("Challenge Player", skin, "round");
		startGameButton.addListener(startMultiplayerGameListener());
		multiplayer.add(startGameButton);
		TextButton joinGameButton = new TextButton("Join Lobby", skin, "round");
		joinGameButton.addListener(joinMultiplayerLobbyListener());
		multiplayer.add(joinGameButton);
		TextButton watchGameButton = new TextButton("Watch Lobby", skin, "round");
		watchGameButton.addListener(watchMultiplayerLobbyListener());
		multiplayer.add(watchGameButton);
		return multiplayer;
	}

	/**
	 * Four top-aligned columns in the order name and server, sound, game settings, help; each
	 * column after the first is shifted right by cellPadding.
	 */
	private Window buildOptionsWindow() {
		Window options = new Window("Options", skin);
		options.top();
		options.setMovable(false);

		int subSectionPadding = 12;
		int linePadding = 5;

		int cellPadding = 30;
		int subSectionHeadingWidth = 150;

		options.row().padTop(24);

		Table nameTable = buildNameTable(subSectionPadding, linePadding, subSectionHeadingWidth);
		Table graphicsTable = buildGameSettingsTable(linePadding, subSectionHeadingWidth);
		Table soundTable = buildSoundTable(linePadding, subSectionHeadingWidth);
		Table mediaTable = buildMediaTable(linePadding, subSectionHeadingWidth);

		options.add(nameTable).top();
		options.add(soundTable).top().padLeft(cellPadding);
		options.add(graphicsTable).top().padLeft(cellPadding);
		options.add(mediaTable).top().padLeft(cellPadding);

		return options;
	}

	/**
	 * Two link buttons that open fixed addresses in the system browser through Gdx.net; both icons
	 * come from menuTexture, so hide frees them.
	 */
	private Table buildMediaTable(int linePadding, int subSectionHeadingWidth) {
		Table mediaTable = new Table();
		Label help = new Label("Help", skin, "subtitle");
		help.setAlignment(Align.center);
		mediaTable.add(help).width(subSectionHeadingWidth);
		Texture browserIcon = menuTexture("browser24.png");
		Button websiteButton = new Button(skin);
		websiteButton.add(new Image(browserIcon)).width(24).height(24).padRight(10);
		websiteButton.add(new Label("Website", skin)).width(110);
		websiteButton.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				Gdx.net.openURI("https://project-site.example/");
				super.clicked(event, x, y);
			}
		});
		mediaTable.row().padTop(linePadding);
		mediaTable.add(websiteButton).width(170).height(31);

		Texture discordIcon = menuTexture("discord24.png");
		Button discordButton = new Button(skin);
		discordButton.add(new Image(discordIcon)).width(24).height(24).padRight(10);
		discordButton.add(new Label("Discord Server", skin)).width(110);
		discordButton.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				Gdx.net.openURI("https://discord.gg/EXAMPLE");
				super.clicked(event, x, y);
			}
		});
		mediaTable.row().padTop(linePadding);
		mediaTable.add(discordButton).width(170).height(31);
		return mediaTable;
	}

	/**
	 * Each control writes its value to clientSettings and saves at once. Music and volume are also
	 * passed to the sound manager straight away, while the sound flag is only saved here.
	 */
	private Table buildSoundTable(int linePadding, int subSectionHeadingWidth) {
		Table soundTable = new Table();
		Label soundSettings = new Label("Sound Settings", skin, "subtitle");
		soundSettings.setAlignment(Align.center);
		soundTable.add(soundSettings).colspan(4).width(subSectionHeadingWidth);
		soundTable.row().padTop(linePadding);
		Button musicSwitch = new Button(skin, "music");
		musicSwitch.setChecked(clientSettings.isMusicOn());
		musicSwitch.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// The button flips its checked state only when the click completes, after this
				// press handler, so the state the click will produce is the inverse of the current
				// one.
				boolean musicOn = !musicSwitch.isChecked();
				clientSettings.setMusicOn(musicOn);
				game.getSettingsPersistenceHelper().saveSettings(clientSettings);
				game.getSoundManager().setMusicEnabled(musicOn);
				return true;
			}
		});
		soundTable.add(musicSwitch).colspan(2);
		Button soundSwitch = new Button(skin, "sound");
		soundSwitch.setChecked(clientSettings.isSoundOn());
		soundSwitch.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				boolean soundOn = !soundSwitch.isChecked();
				clientSettings.setSoundOn(soundOn);
				game.getSettingsPersistenceHelper().saveSettings(clientSettings);
				return true;
			}
		});
		soundTable.add(soundSwitch).colspan(2).row();
		// Range 0 to 1 in steps of 0.01, the same scale that is stored as the volume setting and
		// passed to the sound manager.
		final Slider volumeSlider = new Slider(0, 1f, 0.01f, false, skin);
		volumeSlider.setValue(clientSettings.getVolume());
		// This fires on each value change, so one drag saves the settings once for every step it
		// passes.
		volumeSlider.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				clientSettings.setVolume(volumeSlider.getValue());
				game.getSettingsPersistenceHelper().saveSettings(clientSettings);
				game.getSoundManager().setVolume(volumeSlider.getValue());
			}
		});
		soundTable.add(volumeSlider).colspan(4).padTop(linePadding).row();
		return soundTable;
	}

	private Table buildGameSettingsTable(int linePadding, int subSectionHeadingWidth) {
		Table gameSettingsTable = new Table();
		Label betaSettings = new Label("Beta Settings", skin, "subtitle");
		betaSettings.setAlignment(Align.center);

		// Kept in a field because render unchecks it when a full-screen switch fails.
		toggleFullscreen = new TextButton("Full Screen", skin, "toggle");
		toggleFullscreen.setChecked(clientSettings.isFullScreenMode());
		// This only records the choice; render sees the mismatch with the real display and
		// performs the switch.
		toggleFullscreen.addListener(new ChangeListener() {

			@Override
			public void changed(ChangeEvent event, Actor actor) {
				if (toggleFullscreen.isChecked()) {
					clientSettings.setFullScreenMode(true);
					game.getSettingsPersistenceHelper().saveSettings(clientSettings);
				} else {
					clientSettings.setFullScreenMode(false);
					game.getSettingsPersistenceHelper().saveSettings(clientSettings);
				}
			}
		});
		gameSettingsTable.add(toggleFullscreen).width(140);

		gameSettingsTable.row().padTop(linePadding);
		gameSettingsTable.add(betaSettings).width(subSectionHeadingWidth);

		gameSettingsTable.row().padTop(linePadding);
		TextButton toggleGreyProphetMode = new TextButton("Grey Prophet", skin, "toggle");
		// The flag is read by startGameVsAiListener and carried into each new singleplayer game.
		toggleGreyProphetMode.setChecked(clientSettings.isGreyProphetMode());
		toggleGreyProphetMode.addListener(new ChangeListener() {

			@Override
			public void changed(ChangeEvent event, Actor actor) {
				if (toggleGreyProphetMode.isChecked()) {
					LOG.info("Activating the grey prophet! Prepare yourselfs faithfuls");
					clientSettings.setGreyProphetMode(true);
				} else {
					LOG.info("Deactivating the grey prophet! hahahaaaa pussy...");
					clientSettings.setGreyProphetMode(false);
				}
				game.getSettingsPersistenceHelper().saveSettings(clientSettings);
			}
		});
		gameSettingsTable.add(toggleGreyProphetMode).width(140);
		gameSettingsTable.row().padTop(linePadding);
		return gameSettingsTable;
	}

	/**
	 * A name field above the server selection. The field takes at most 11 characters that the
	 * skin's font can draw, and it turns red while the text fails CommonValues.ALLOWED_NICKNAMES.
	 */
	private Table buildNameTable(int subSectionPadding, int linePadding, int subSectionHeadingWidth) {
		Table nameTable = new Table();
		Label nameLabel = new Label("Name:", skin);
		TextField nameText = new TextField(clientSettings.getPlayerName(), skin);
		nameText.setMaxLength(11);
		nameText.setAlignment(Align.center);
		nameText.setOnlyFontChars(true);
		nameText.addListener(new ChangeListener() {

			@Override
			public void changed(ChangeEvent event, Actor actor) {
				// Debounce: each edit captures the text and checks again 500 ms later on the
				// executor. For example, typing "ab" and then "abc" within 500 ms makes the check
				// for "ab" see "abc" and do nothing, so only the check for "abc" acts.
				String setName = nameText.getText();
				executor.schedule(() -> {
					if (nameText.getText().equals(setName)) {
						// still the same - no more typing atm...
						if (!CommonValues.ALLOWED_NICKNAMES.matcher(setName).matches()) {
							nameText.setColor(Color.RED);
						} else {
							nameText.setColor(skin.getColor("white"));
							clientSettings.setPlayerName(setName);
							// A valid name is saved and the connection is dropped; the next
							// refresh finds the connector disconnected and reconnects with the
							// saved name.
							game.getSettingsPersistenceHelper().saveSettings(clientSettings);
							ProphetConnector connector = server.getSelected().getConnector();
							connector.disconnect();
						}
					}
				}, 500, TimeUnit.MILLISECONDS);
			}
		});
		// Colours a name loaded from settings that already fails the pattern, since the change
		// listener runs only on edits.
		if (!CommonValues.ALLOWED_NICKNAMES.matcher(nameText.getText()).matches()) {
			nameText.setColor(Color.RED);
		}
		nameTable.add(nameLabel).padRight(5);
		nameTable.add(nameText).colspan(3);
		nameTable.row().padTop(subSectionPadding);
		Label networkSettings = new Label("Server Selection", skin, "subtitle");
		networkSettings.setAlignment(Align.center);
		nameTable.add(networkSettings).width(subSectionHeadingWidth).colspan(4);
		nameTable.row().padTop(linePadding);
		nameTable.add(server).width(200).colspan(4);
		return nameTable;
	}

	/**
	 * A texture of the menu that show() builds; hide() disposes them.
	 */
	private Texture menuTexture(String path) {
		Texture texture = new Texture(Gdx.files.internal(path));
		menuTextures.add(texture);
		return texture;
	}

	private TextTooltip tooltip(String text) {
		return new TextTooltip(text, skin);
	}

	/**
	 * Three buttons, each showing its level as three star icons (filled ones for the level, white
	 * ones for the rest) and each starting a game against its own AI instance. The two star
	 * textures are loaded once and shared by all of the images.
	 */
	private Window buildSingleplayerWindow() {
		Texture star = menuTexture("star.png");
		Texture starWhite = menuTexture("star-white.png");
		int buttonHeight = 38;
		int buttonPadding = 5;
		int buttonWidth = 200;
		Window singleplayer = new Window("Singleplayer", skin);
		singleplayer.setMovable(false);
		Button vsEasy = new TextButton("Easy", skin, "round");
		vsEasy.add(new Image(star)).width(20).height(20);
		vsEasy.add(new Image(starWhite)).width(20).height(20);
		vsEasy.add(new Image(starWhite)).width(20).height(20);
		vsEasy.addListener(startGameVsAiListener(new EasyAI()));
		singleplayer.add(vsEasy).width(buttonWidth).height(buttonHeight).padBottom(buttonPadding).row();

		Button vsMedium = new TextButton("Medium", skin, "round");
		vsMedium.add(new Image(star)).width(20).height(20);
		vsMedium.add(new Image(star)).width(20).height(20);
		vsMedium.add(new Image(starWhite)).width(20).height(20);
		vsMedium.addListener(startGameVsAiListener(new MediumEnhancedAI()));
		singleplayer.add(vsMedium).width(buttonWidth).height(buttonHeight).padBottom(buttonPadding).row();

		Button vsHard = new TextButton("Hard", skin, "round");
		vsHard.add(new Image(star)).width(20).height(20);
		vsHard.add(new Image(star)).width(20).height(20);
		vsHard.add(new Image(star)).width(20).height(20);
		vsHard.addListener(startGameVsAiListener(new HardOpBallAI()));
		singleplayer.add(vsHard).width(buttonWidth).height(buttonHeight);
		return singleplayer;
	}

	private ClickListener startGameVsAiListener(AI ai) {

		return new ClickListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Player 1 is the local player, named from freshly loaded settings rather than
				// from the clientSettings object; player 2 takes the AI's name.
				HashMap<Faction, String> nameMap = new HashMap<>();
				nameMap.put(Faction.PLAYER1, game.getSettingsPersistenceHelper().loadSettings().getPlayerName());
				nameMap.put(Faction.PLAYER2, ai.getName());
				GameInformation information = new GameInformation(-1, nameMap, clientSettings.isGreyProphetMode());
				SingleplayerScreen singleplayerScreen = new SingleplayerScreen(game, ai, information);
				game.setScreen(singleplayerScreen);
				return true;
			}
		};
	}

	private ClickListener startMultiplayerGameListener() {
		return new ClickListener() {

			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// When the connector is not connected, only a dialog appears and no lobby is
				// requested.
				if (currentServer.getConnector().isConnected()) {
					String challengedPlayer;
					// Read under the lock that the refresh replaces the players with.
					synchronized (TitleScreen.this) {
						challengedPlayer = playersOnServer.getSelected();
					}
					try {
						currentServer.getConnector().createLobby(challengedPlayer);
						LobbyScreen lobbyScreen = new LobbyScreen(game, currentServer.getConnector(), skin, executor,
								Faction.PLAYER1);
						game.setScreen(lobbyScreen);
					} catch (JoinFailedException | InterruptedException e) {
						LOG.error("Failed to open a new lobby", e);
						showErrorDialog(e.getMessage());
					}
				} else {
					showErrorDialog(
							"Please make sure that your server connection works. You can switch the server in the options panel.");
				}
				return true;
			}
		};
	}

	/**
	 * Shared by the multiplayer actions and the challenge dialog. The title is fixed, and the
	 * message comes from the caller or from the caught exception.
	 */
	private void showErrorDialog(String text) {
		Dialog dialog = new Dialog("Game start failed", skin);
		Label errorLabel = new Label(text, skin, "error");
		dialog.text(errorLabel);
		dialog.button("Ok");
		dialog.show(stage);
	}

	private ClickListener joinMultiplayerLobbyListener() {
		return new ClickListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// The selection is read under the lock that the refresh swaps items with; nothing
				// happens when no lobby is selected.
				synchronized (TitleScreen.this) {
					Lobby lobbyToJoin = openLobbies.getSelected();
					if (lobbyToJoin != null) {
						try {
							// The faction comes back from the server's join, unlike a challenge,
							// which always opens as PLAYER1.
							Faction faction = currentServer.getConnector().joinLobby(lobbyToJoin.getId());
							LobbyScreen lobbyScreen = new LobbyScreen(game, currentServer.getConnector(), skin,
									executor, faction);
							game.setScreen(lobbyScreen);
						} catch (JoinFailedException | InterruptedException e) {
							LOG.error("Unable to join lobby", e);
							showErrorDialog(e.getMessage());
						}
					}
				}
				return true;
			}
		};
	}

	private ClickListener watchMultiplayerLobbyListener() {
		return new ClickListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				synchronized (TitleScreen.this) {
					Lobby lobbyToJoin = runningLobbies.getSelected();
					if (lobbyToJoin != null) {
						try {
							currentServer.getConnector().observeLobby(runningLobbies.getSelected().getId());
							// Observers enter the lobby screen as NEUTRAL.
							LobbyScreen lobbyScreen = new LobbyScreen(game, currentServer.getConnector(), skin,
									executor, Faction.NEUTRAL);
							game.setScreen(lobbyScreen);
						} catch (JoinFailedException | InterruptedException e) {
							LOG.error("Unable to observe lobby", e);
						}
					}
				}
				return true;
			}
		};
	}

	/**
	 * Called by the refresh on the executor thread as well, so it holds the lock that render acts and
	 * draws with.
	 */
	private synchronized void clearListsAndDisplayConnectionError(String errorMessage) {
		// Empties both lobby lists but leaves the player list as the last successful poll set it,
		// then marks the server box red and shows the message both in the label and as a tooltip.
		openLobbies.clearItems();
		runningLobbies.clearItems();
		server.setColor(Color.RED);

		// The tooltip is replaced only when the message differs, so repeated failures with the
		// same text keep a single tooltip listener on the box.
		if (serverTooltip == null) {
			serverTooltip = tooltip(errorMessage);
			server.addListener(serverTooltip);
		} else if (!serverTooltip.getActor().getText().toString().equals(errorMessage)) {
			serverTooltip.hide();
			server.removeListener(serverTooltip);
			serverTooltip = tooltip(errorMessage);
			server.addListener(serverTooltip);
		}
		connectionError.setText(errorMessage);
	}

	/**
	 * Runs one poll of the selected server per run and reschedules itself on the executor until it
	 * is disabled; the back-off counter lives in it.
	 */
	private final class GameListRefresh implements Runnable {

		/**
		 * Counts consecutive failed polls; any successful poll resets it to 0, and the back-off
		 * below uses it.
		 */
		private int recentFailures = 0;

		// Volatile: hide and the server box write it on the render thread, the refresh reads it.
		private volatile boolean disabled = false;

		/**
		 * Synchronized on the runnable so that the server box listener can wait out a running poll
		 * before disabling it.
		 */
		@Override
		public synchronized void run() {
			LOG.debug("Server refresh");
			// A disabled chain ends here without rescheduling, so a run already queued on the
			// executor simply does nothing.
			if (disabled) {
				return;
			}
			try {
				ProphetConnector connector = currentServer.getConnector();
				if (!connector.isConnected()) {
					// Reconnects with the name currently in the settings, so a connection that
					// dropped, or was closed by a name change, is restored here.
					connector.connect(clientSettings.getPlayerName());
				}
				// The network calls run outside the screen lock, so a slow server does not hold up
				// render; only the swaps of list items take the lock.
				String[] players = connector.getPlayersOnServer().toArray(new String[0]);
				// The lists and the server box change under the lock that render acts and draws with.
				synchronized (TitleScreen.this) {
					playersOnServer.setItems(players);
				}
				updateGameList(openLobbies, connector.listMyLobbies().toArray(new Lobby[0]));
				updateGameList(runningLobbies, connector.listOtherLobbies().toArray(new Lobby[0]));
				int ping = connector.getPing();
				LOG.debug("Current ping is {}", ping);
				recentFailures = 0;
				synchronized (TitleScreen.this) {
					// A ping of 100 or less colours the box green and anything above colours it
					// yellow; failures colour it red in clearListsAndDisplayConnectionError.
					if (ping <= 100) {
						server.setColor(Color.GREEN);
					} else {
						server.setColor(Color.YELLOW);
					}

					// A successful poll removes any error tooltip and clears the error label.
					if (serverTooltip != null) {
						serverTooltip.hide();
						server.removeListener(serverTooltip);
						serverTooltip = null;
					}
					connectionError.setText("");
				}
			} catch (IOException e) {
				recentFailures++;
				clearListsAndDisplayConnectionError(e.getMessage());
				LOG.warn("IOException with the server", e);
			} catch (ConnectionFailedException e) {
				recentFailures++;
				clearListsAndDisplayConnectionError(e.getMessage());
				LOG.warn("Connection failed.", e);
				// When retrying cannot help, the chain stops itself. It starts again only with a
				// new server selection or the next show.
				if (!e.isRetryMakesSense()) {
					disabled = true;
				}
			} finally {
				if (!disabled) {
					// this will schedule next refresh between 1 second and 60 seconds
					int nextRefresh = Math.min(60, 1 << Math.min(recentFailures, 6));
					LOG.debug("Scheduling next refresh in: " + nextRefresh + "s");
					// This sits in finally, so even an unexpected runtime exception schedules the
					// next poll before it propagates.
					executor.schedule(this, nextRefresh, TimeUnit.SECONDS);
				}
			}
		}

		/**
		 * Keeps the user's selection across refreshes by lobby id. The old selected lobby's id is
		 * looked up in the new array, and the matching new object is selected; when none matches,
		 * setSelected gets null.
		 */
		private void updateGameList(List<Lobby> uiList, Lobby[] serverList) {
			Lobby selectedLobby = null;
			for (Lobby lobby : serverList) {
				// The list is not changed until after the loop, so each pass reads the selection
				// from before this refresh.
				Lobby prevSelectedGame = uiList.getSelected();
				if (prevSelectedGame != null && lobby.getId() == prevSelectedGame.getId()) {
					selectedLobby = lobby;
					break;
				}
			}

			synchronized (TitleScreen.this) {
				// Items and selection are set in one locked step, so render never draws the new
				// items with a stale selection.
				uiList.setItems(serverList);
				uiList.setSelected(selectedLobby);
			}
		}

		/**
		 * One-way: a disabled runnable is never enabled again and is only replaced by a new one.
		 */
		public void disable() {
			this.disabled = true;
		}
	}

	/**
	 * Turns a challenge from another player into a dialog on this screen's stage; accepting joins
	 * that lobby, and declining tells the server.
	 */
	private final class LobbyInvitationListenerImpl implements LobbyInvitationListener {

		@Override
		public void challengeReceived(String otherPlayer, int lobbyId) {
			ChallengeDialog challengeDialog = new ChallengeDialog(skin, otherPlayer, new ClickListener() {
				@Override
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					try {
						// Joins by the lobby id from the challenge and takes the faction the
						// server assigns, the same way as the Join Lobby button.
						Faction faction = currentServer.getConnector().joinLobby(lobbyId);
						LobbyScreen lobbyScreen = new LobbyScreen(game, currentServer.getConnector(), skin, executor,
								faction);
						game.setScreen(lobbyScreen);
					} catch (JoinFailedException | InterruptedException e) {
						LOG.error("Unable to join lobby", e);
						showErrorDialog(e.getMessage());
					}
					return super.touchDown(event, x, y, pointer, button);
				}
			}, new ClickListener() {
				@Override
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					currentServer.getConnector().declineInvitation(lobbyId);
					return super.touchDown(event, x, y, pointer, button);
				}
			});

			// Uses the stage built by the latest show.
			challengeDialog.show(stage);
		}

	}
}
