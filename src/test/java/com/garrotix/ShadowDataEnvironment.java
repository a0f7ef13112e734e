package com.garrotix;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Gives each test JVM a data folder of its own ({@code Environment.getDataDirectory()}, where the app
 * keeps {@code statistics.dat} and photos) instead of the machine's {@code /data}, so that test
 * classes run side by side without reading each other's files. Named in robolectric.properties.
 */
@Implements(Environment.class)
public class ShadowDataEnvironment extends ShadowEnvironment {

    private static File dataDirectory;

    @Implementation
    protected static synchronized File getDataDirectory() {
        if (dataDirectory == null) {
            try {
                dataDirectory = Files.createTempDirectory("android-data").toFile();
                // The app's own folder, as a device has it.
                new File(dataDirectory, "data/com.garrotix").mkdirs();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return dataDirectory;
    }
}
