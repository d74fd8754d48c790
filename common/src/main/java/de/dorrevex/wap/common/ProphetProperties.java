package de.dorrevex.wap.common;

import de.dorrevex.wap.common.communication.dto.ProgramVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ProphetProperties {


    private final Properties properties;

    private enum Key {

        Version("version");

        private final String key;

        Key(String key) {
            this.key = key;
        }

    }

    public ProphetProperties() throws IOException {
        properties = new Properties();
        // The resource comes from the context class loader. If it is absent, the stream is null
        // and load throws instead of leaving the properties empty. The stream is closed once read.
        try (InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream("prophet.properties")) {
            properties.load(stream);
        }
    }

    public ProgramVersion getVersion() {
        // Reads the "version" entry; parsing is left to ProgramVersion.fromString.
        return ProgramVersion.fromString(properties.getProperty(Key.Version.key));
    }

}
