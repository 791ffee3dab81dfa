// Stand-in for Firebase Remote Config: values from the class path resource /remote-config.properties.
package com.google.firebase.remoteconfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private final Properties values = new Properties();

    private FirebaseRemoteConfig() {
        InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("/remote-config.properties");
        if (in == null) return;
        try {
            values.load(in);
            in.close();
        } catch (IOException ignored) {
        }
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** An unknown key gives "". */
    public String getString(String key) {
        return values.getProperty(key, "");
    }
}
