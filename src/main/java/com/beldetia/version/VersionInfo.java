/*
 * Loads the version.properties resource next to this class once, when the class initializes, and
 * serves the version and build timestamp from it.
 */
package com.beldetia.version;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Date;
import java.util.Properties;

/**
 * Version and build time, written into version.properties by Maven at build time.
 */
public final class VersionInfo {

    /**
     * Filled during class initialization; an IOException is rethrown unchecked, so reading the
     * file fails the class initialization itself.
     */
    private static final Properties PROPERTIES = load();

    private VersionInfo() {
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream is = VersionInfo.class.getResourceAsStream("version.properties")) {
            properties.load(is);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    public static String getVersion() {
        return PROPERTIES.getProperty("version");
    }

    /**
     * The stored value must be an ISO-8601 instant ending in Z, or Instant.parse throws.
     */
    public static Date getBuildTimestamp() {
        return Date.from(Instant.parse(PROPERTIES.getProperty("buildTimestamp")));
    }
}
