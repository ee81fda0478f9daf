/*
 * Loads the system partition's build.prop into a Properties table when constructed. If the file is
 * missing or unreadable, the table is left empty or partly filled, and no error reaches the
 * caller.
 */
package com.norvato.sdk.analytics;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BuildPropReader {

    public static BuildPropReader instance;
    public final Properties props;

    public BuildPropReader() {
        props = new Properties();
        FileInputStream in = null;
        try {
            File buildPropFile = new File(Environment.getRootDirectory(), "build.prop");
            in = new FileInputStream(buildPropFile);
            props.load(in);
        } catch (Exception ignored) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

}
