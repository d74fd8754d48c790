/*
 * Holds the client settings in memory. Setters store values without checks, and only getKeys
 * computes anything, decoding the two Base64 strings into a KeyPair on every call. The key strings
 * are package-private fields rather than accessor pairs, so SettingsPersistenceHelper fills them
 * on load and reads them on save.
 */
package de.calvenia.client.libgdx.settings;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * The settings as values; the key pair is kept encoded (X.509 and PKCS#8, Base64).
 */
public class ClientSettingsImpl implements ClientSettings {

    private String playerName;
    private boolean musicOn;
    private boolean soundOn;
    private float volume;
    private boolean fullScreenMode;
    private boolean greyProphetMode;
    /**
     * Base64 of the public key's X.509 encoding and of the private key's PKCS#8 encoding; both are
     * null until SettingsPersistenceHelper fills them.
     */
    String publicKey;
    String privateKey;

    @Override
    public String getPlayerName() {
        return playerName;
    }

    @Override
    public void setPlayerName(String newName) {
        this.playerName = newName;
    }

    @Override
    public boolean isMusicOn() {
        return musicOn;
    }

    @Override
    public void setMusicOn(boolean yes) {
        this.musicOn = yes;
    }

    @Override
    public boolean isSoundOn() {
        return soundOn;
    }

    @Override
    public void setSoundOn(boolean yes) {
        this.soundOn = yes;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float factor) {
        this.volume = factor;
    }

    @Override
    public boolean isFullScreenMode() {
        return fullScreenMode;
    }

    @Override
    public void setFullScreenMode(boolean yes) {
        this.fullScreenMode = yes;
    }

    @Override
    public boolean isGreyProphetMode() {
        return greyProphetMode;
    }

    @Override
    public void setGreyProphetMode(boolean yes) {
        this.greyProphetMode = yes;
    }

    @Override
    public KeyPair getKeys() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Every call builds new key objects, so two calls give equal but distinct keys. A null
        // field makes the decoder throw NullPointerException, bad Base64 throws
        // IllegalArgumentException, and bytes that are no key of KEY_ALGORITHM throw
        // InvalidKeySpecException.
        KeyFactory keyFactory = KeyFactory.getInstance(SettingsPersistenceHelper.KEY_ALGORITHM);
        return new KeyPair(keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))),
                keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
    }
}
