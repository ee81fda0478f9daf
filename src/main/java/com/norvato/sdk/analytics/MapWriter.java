/*
 * Writes a store's in-memory map back to its file on its own thread. It copies the values and
 * pending-key sets under the store lock, clears the pending keys and serializes every entry in the
 * line format the loader parses. It returns early when no key actually changed. Otherwise it
 * pauses the file watcher, writes a .bak sibling, replaces the store file with it, and resumes
 * watching.
 */
package com.norvato.sdk.analytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Map Saver
 *
 */
public class MapWriter extends Thread {

    public final AppStorage.WatchedStore store;

    public MapWriter(AppStorage.WatchedStore store, String name) {
        super(name);
        this.store = store;
    }

    @Override
    public void run() {
        HashMap<String, String> values;
        HashMap<String, Set<String>> pending;

        // The copy is taken under lock, so puts that arrive during the write are recorded as new
        // pending keys and trigger their own write.
        synchronized (store.lock) {
            values = new HashMap<String, String>(store.values);
            pending = new HashMap<>(store.pendingKeys);
            store.pendingKeys.clear();
        }

        boolean changed = false;
        StringBuilder content=new StringBuilder(2048);
        String key, value;
        Map.Entry<String, String> entry;
        for (Iterator<Map.Entry<String, String>> iterator = values.entrySet().iterator();
             iterator.hasNext(); ) {
            Set<String> previousValues;
            entry = iterator.next();
            key = entry.getKey();
            value = entry.getValue();

            // check key has same pendings
            previousValues = pending.get(key);
            // Each pending set holds the key's earlier values. Removing the current value leaves
            // entries only if the key really changed, and any such key sets changed. With no
            // changed key, the file is left untouched.
            if (previousValues != null && previousValues.size() > 0) {
                previousValues.remove(value);
                if (previousValues.size() > 0) {
                    changed = true;
                    previousValues.clear();   // release previousValues
                }
            }

            // Every key is written, changed or not, because the file is rewritten in full.
            content.append(key).append("\":").append(value).append('\n');
        }

        // Past this check the watcher is paused, so this thread's own write and rename do not
        // schedule a reload.
        if(!changed) {
            return;
        }

        // stop observer
        store.stopWatching();

        // write to .bak file
        File bakFile = new File(store.file.getAbsoluteFile() + ".bak");
        BufferedOutputStream bop = null;
        boolean written=false;
        try {
            bop = new BufferedOutputStream(new FileOutputStream(bakFile));
            bop.write(content.toString().getBytes());
            bop.flush();
            written = true;
        } catch (Exception ignored) {

        } finally {
            if (bop != null) {
                try {
                    bop.close();
                } catch (IOException ignored) {
                    written = false;
                }
            }
        }

        values.clear();

        // Only a backup that was fully written and closed replaces the store file. On failure the
        // backup is deleted and the old file stays.
        if (written) {

            if (bakFile.exists()) {
                store.file.delete();
                bakFile.renameTo(store.file);
            }

        } else {
            bakFile.delete();
        }

        // start observer
        store.startWatching();
    }
}
