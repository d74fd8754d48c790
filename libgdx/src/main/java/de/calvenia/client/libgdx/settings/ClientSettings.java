package de.calvenia.client.libgdx.settings;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

/**
 * Settings of the client: player name, music, sound, volume, fullscreen mode, grey prophet logos
 * and the client key pair; how values are kept is left to the implementation.
 */
public interface ClientSettings {

    /** Returns the set player name */
    String getPlayerName();
    /** Sets the playername to new value */
    void setPlayerName(String newName);

    /** Returns whether the music should be playing */
    boolean isMusicOn();
    /** Sets whether the music should be playing */
    void setMusicOn(boolean yes);

    /** Returns whether the sound effects should be playing */
    boolean isSoundOn();
    /** Sets whether the sound effects should be playing */
    void setSoundOn(boolean yes);

    /**
     * Returns the volume factor; no range is fixed here.
     */
    float getVolume();
    /**
     * Sets the volume factor.
     */
    void setVolume(float factor);

    /** Returns whether the client is in fullscreen mode */
    boolean isFullScreenMode();
    /** Sets whether the client is in fullscreen mode */
    void setFullScreenMode(boolean yes);

    /** Returns whether the prophets logo is grey for passive ones (on the game screen) */
    boolean isGreyProphetMode();
    /** Sets whether the prophets logo is grey for passive ones (on the game screen) */
    void setGreyProphetMode(boolean yes);

    /**
     * Returns the key pair of the client
     * @return The key pair
     */
    public KeyPair getKeys() throws NoSuchAlgorithmException, InvalidKeySpecException;
}
