/*
 * Reads and writes ClientSettings as a Properties file at one path. loadSettings fills a default
 * for every key the file lacks. When either key string is missing, it generates a new RSA pair and
 * saves at once, so later loads reuse the same pair. saveSettings writes every field back,
 * creating the parent folders first. Both methods synchronize on the helper, so calls through one
 * instance do not interleave, and saveSettings accepts only ClientSettingsImpl, the type
 * loadSettings returns.
 */
package de.calvenia.client.libgdx.settings;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the client settings in a properties file, by default settings.properties in the folder
 * .prophets of the user's home. The first load makes the client's key pair and a player name.
 */
public class SettingsPersistenceHelper {

    /**
     * Package-private so that ClientSettingsImpl.getKeys decodes with the algorithm that generated
     * the pair.
     */
    static final String KEY_ALGORITHM = "RSA";
    private static final Logger LOG = LogManager.getLogger(SettingsPersistenceHelper.class);

    private final Path file;

    public SettingsPersistenceHelper() {
        // user.home is read when the helper is constructed; changing the property later does not
        // move the file.
        this(Path.of(System.getProperty("user.home"), ".prophets", "settings.properties"));
    }

    public SettingsPersistenceHelper(Path file) {
        this.file = file;
    }

    public synchronized ClientSettings loadSettings() {
        Properties properties = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                // A read failure is only logged, and the defaults then supply every value the file
                // did not.
                LOG.warn("Unable to read the settings from {}", file, e);
            }
        }
        ClientSettingsImpl settings = new ClientSettingsImpl();
        // A missing name gives a random one from Prophet100 to Prophet999, since the upper bound
        // of nextInt is exclusive. It is only kept if a later save writes it.
        settings.setPlayerName(properties.getProperty("playerName", "Prophet" + ThreadLocalRandom.current().nextInt(100, 1000)));
        // parseBoolean yields true only for "true" in any letter case, so any other stored text
        // reads as false.
        settings.setMusicOn(Boolean.parseBoolean(properties.getProperty("musicOn", "true")));
        settings.setSoundOn(Boolean.parseBoolean(properties.getProperty("soundOn", "true")));
        // A stored volume that is not a number makes parseFloat throw NumberFormatException out of
        // loadSettings.
        settings.setVolume(Float.parseFloat(properties.getProperty("volume", "0.5")));
        settings.setFullScreenMode(Boolean.parseBoolean(properties.getProperty("fullScreenMode", "false")));
        settings.setGreyProphetMode(Boolean.parseBoolean(properties.getProperty("greyProphetMode", "false")));
        settings.publicKey = properties.getProperty("publicKey");
        settings.privateKey = properties.getProperty("privateKey");
        // One missing half is enough to replace both keys, so a pair is never mixed from two
        // generations.
        if (settings.publicKey == null || settings.privateKey == null) {
            try {
                KeyPair keys = KeyPairGenerator.getInstance(KEY_ALGORITHM).generateKeyPair();
                settings.publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
                settings.privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
            } catch (NoSuchAlgorithmException e) {
                // Made unchecked, since no settings can be returned without a key pair.
                throw new IllegalStateException(e);
            }
            // Saving right away fixes the new pair; without it every load would generate another
            // one.
            saveSettings(settings);
        }
        return settings;
    }

    public synchronized void saveSettings(ClientSettings settings) {
        // Another ClientSettings implementation fails here with ClassCastException, because the
        // key strings exist only in this class.
        ClientSettingsImpl values = (ClientSettingsImpl) settings;
        Properties properties = new Properties();
        // setProperty throws NullPointerException for a null value, so a null player name or key
        // ends the save at that line.
        properties.setProperty("playerName", values.getPlayerName());
        properties.setProperty("musicOn", String.valueOf(values.isMusicOn()));
        properties.setProperty("soundOn", String.valueOf(values.isSoundOn()));
        properties.setProperty("volume", String.valueOf(values.getVolume()));
        properties.setProperty("fullScreenMode", String.valueOf(values.isFullScreenMode()));
        properties.setProperty("greyProphetMode", String.valueOf(values.isGreyProphetMode()));
        properties.setProperty("publicKey", values.publicKey);
        properties.setProperty("privateKey", values.privateKey);
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                properties.store(writer, "Client settings");
            }
        } catch (IOException e) {
            // The caller is not told of a failed write, and the settings then survive only in
            // memory.
            LOG.error("Unable to save the settings to {}", file, e);
        }
    }
}
