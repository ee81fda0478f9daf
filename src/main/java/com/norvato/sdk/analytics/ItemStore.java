package com.norvato.sdk.analytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps events that could not be sent in a file under the SDK's data folder, one file a key.
 */
public class ItemStore {

    /** Adds the events to those kept under the key; false when the file could not be written. */
    public static synchronized boolean save(List<EventLog> events, String key) {
        List<EventLog> all = read(key);
        synchronized (events) {
            all.addAll(events);
        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file(key)));
            out.writeObject(all);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(out);
        }
    }

    /** Returns the events kept under the key and removes them; empty when there are none. */
    public static synchronized List<EventLog> load(String key) {
        List<EventLog> all = read(key);
        file(key).delete();
        return all;
    }

    @SuppressWarnings("unchecked")
    public static List<EventLog> read(String key) {
        File f = file(key);
        if (!f.exists()) {
            return new ArrayList<EventLog>();
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(f));
            return (List<EventLog>) in.readObject();
        } catch (Exception e) {
            return new ArrayList<EventLog>();
        } finally {
            close(in);
        }
    }

    public static File file(String key) {
        return new File(AppStorage.inst.getDataDir(), key + ".ev");
    }

    public static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }
}
