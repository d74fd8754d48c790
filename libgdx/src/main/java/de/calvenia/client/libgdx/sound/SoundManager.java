/*
 * Loads every Sounds file and the music from internal assets through Gdx.audio at construction, so
 * it needs a running libGDX application. Volume and the music switch come from the settings once,
 * at construction, while the sound switch is read from them on every playSound. One volume drives
 * both the effects and the music, and dispose frees everything loaded.
 */
package de.calvenia.client.libgdx.sound;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.Disposable;

import de.calvenia.client.libgdx.settings.ClientSettings;

import java.util.EnumMap;
import java.util.Map;

/**
 * Plays the sound effects while the settings have sound on, and the looping background music.
 */
public class SoundManager implements Disposable {

    public enum Sounds {
        GAME_COUNTDOWN_4_TO_1("sounds/countdown.wav"),
        GAME_COUNTDOWN_0("sounds/start.wav"),
        MINIONS_SENT("sounds/move.wav");

        private final String file;

        Sounds(String file) {
            this.file = file;
        }
    }

    private final ClientSettings settings;
    private final Map<Sounds, Sound> sounds = new EnumMap<>(Sounds.class);
    private final Music music;
    /**
     * Copied from the settings only in the constructor; later changes take effect only through
     * setVolume.
     */
    private float volume;

    public SoundManager(ClientSettings settings) {
        this.settings = settings;
        for (Sounds sound : Sounds.values()) {
            sounds.put(sound, Gdx.audio.newSound(Gdx.files.internal(sound.file)));
        }
        music = Gdx.audio.newMusic(Gdx.files.internal("sounds/music.wav"));
        music.setLooping(true);
        setVolume(settings.getVolume());
        setMusicEnabled(settings.isMusicOn());
    }

    public void playSound(Sounds sound) {
        if (settings.isSoundOn()) {
            // Each call starts a new instance of the effect at the current volume; the id that
            // play returns is dropped.
            sounds.get(sound).play(volume);
        }
    }

    public void setMusicEnabled(boolean enabled) {
        if (enabled) {
            music.play();
        } else {
            // stop rather than pause, so turning music on again starts the track from the
            // beginning.
            music.stop();
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        // The effects pick up the field on their next play, while the music changes at once.
        music.setVolume(volume);
    }

    @Override
    public void dispose() {
        sounds.values().forEach(Sound::dispose);
        music.dispose();
    }
}
