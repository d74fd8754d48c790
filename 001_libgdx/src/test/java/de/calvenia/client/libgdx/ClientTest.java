package de.calvenia.client.libgdx;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.FitViewport;

import de.calvenia.client.libgdx.frontend.Interaction;
import de.calvenia.client.libgdx.settings.ClientSettings;
import de.calvenia.client.libgdx.settings.SettingsPersistenceHelper;
import de.calvenia.client.libgdx.sound.SoundManager;
import de.dorrevex.wap.common.CommonValues;
import de.dorrevex.wap.common.communication.dto.GameInformation;
import de.dorrevex.wap.common.datamodel.Faction;
import de.dorrevex.wap.common.datamodel.GameState;
import de.dorrevex.wap.common.gamefield.objects.Minion;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientTest {

    @Test
    void settingsAndTheKeyPairSurviveARestart(@TempDir Path folder) throws Exception {
        SettingsPersistenceHelper store = new SettingsPersistenceHelper(folder.resolve("settings.properties"));
        ClientSettings settings = store.loadSettings();
        assertTrue(CommonValues.ALLOWED_NICKNAMES.matcher(settings.getPlayerName()).matches());
        settings.setPlayerName("anna_1");
        settings.setMusicOn(false);
        settings.setSoundOn(false);
        settings.setVolume(0.25f);
        settings.setFullScreenMode(true);
        settings.setGreyProphetMode(true);
        store.saveSettings(settings);

        ClientSettings loaded = new SettingsPersistenceHelper(folder.resolve("settings.properties")).loadSettings();
        assertEquals("anna_1", loaded.getPlayerName());
        assertFalse(loaded.isMusicOn() || loaded.isSoundOn());
        assertEquals(0.25f, loaded.getVolume());
        assertTrue(loaded.isFullScreenMode() && loaded.isGreyProphetMode());
        assertEquals(settings.getKeys().getPublic(), loaded.getKeys().getPublic());
        assertEquals(settings.getKeys().getPrivate(), loaded.getKeys().getPrivate());
    }

    @Test
    void theNameCheckOfTheTitleScreen() {
        for (String name : new String[]{"", "ab", "anna!", "twelve_chars"}) {
            assertFalse(CommonValues.ALLOWED_NICKNAMES.matcher(name).matches(), name);
        }
        assertTrue(CommonValues.ALLOWED_NICKNAMES.matcher("Prophet-123").matches());
    }

    @Test
    void minionsAreSelectedAndSentThroughInteraction(@TempDir Path folder) {
        new HeadlessApplication(new ApplicationAdapter() {
        });
        GameState game = new GameState(new GameInformation(-1, Map.of(Faction.PLAYER1, "anna", Faction.PLAYER2, "bot"), false), 1);
        // A 1080x720 window: the headless backend has no screen height of its own.
        FitViewport viewport = new FitViewport(1080, 720) {
            @Override
            public Vector2 unproject(Vector2 screenCoords) {
                return screenCoords.set(screenCoords.x, 720 - screenCoords.y);
            }
        };
        ClientSettings settings = new SettingsPersistenceHelper(folder.resolve("settings.properties")).loadSettings();
        Interaction interaction = new Interaction(Faction.PLAYER1, () -> game, new SoundManager(settings), viewport, game);
        List<Minion> orange = game.getMinionMap().values().stream().filter(m -> m.getFaction() == Faction.PLAYER1).toList();

        // A frame over the whole map selects the own minions only; a click elsewhere sends them.
        interaction.touchDown(0, 0, 0, Input.Buttons.LEFT);
        interaction.touchDragged(1079, 719, 0);
        interaction.touchUp(1079, 719, 0, Input.Buttons.LEFT);
        interaction.touchDown(500, 300, 0, Input.Buttons.LEFT);
        interaction.touchUp(500, 300, 0, Input.Buttons.LEFT);
        for (Minion minion : game.getMinionMap().values()) {
            assertEquals(minion.getFaction() == Faction.PLAYER1, minion.getTargetPosX() == 500 && minion.getTargetPosY() == 300);
        }

        // A click on a minion selects it alone; a converted one is dropped from the selection.
        Minion first = orange.get(0);
        interaction.touchDown((int) first.getX(), (int) first.getY(), 0, Input.Buttons.LEFT);
        interaction.touchUp((int) first.getX(), (int) first.getY(), 0, Input.Buttons.LEFT);
        interaction.touchDown(700, 100, 0, Input.Buttons.RIGHT);
        assertEquals(700, first.getTargetPosX());
        assertEquals(500, orange.get(1).getTargetPosX());
        first.setFaction(Faction.PLAYER2);
        interaction.deselectLostMinions();
        first.setFaction(Faction.PLAYER1);
        interaction.touchDown(900, 100, 0, Input.Buttons.RIGHT);
        assertEquals(700, first.getTargetPosX());
    }
}
