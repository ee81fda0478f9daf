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

    public MapWriter(AppStorage.WatchedStore ai, String prefix) {
        super(prefix);
        this.store = ai;
    }

    @Override
    public void run() {
        HashMap<String, String> hashMap;
        HashMap<String, Set<String>> pendMap;

        // Copies values and moves pendingKeys out under the lock. Puts made after this start fresh
        // pending sets and trigger another write.
        synchronized (store.lock) {
            hashMap = new HashMap<String, String>(store.values);
            pendMap = new HashMap<>(store.pendingKeys);
            store.pendingKeys.clear();
        }

        boolean noConflict = false;
        StringBuilder wbuff=new StringBuilder(2048);
        String key1, val1;
        Map.Entry<String, String> tmpEntry;
        for (Iterator<Map.Entry<String, String>> iterator = hashMap.entrySet().iterator();
             iterator.hasNext(); ) {
            Set<String> list;
            tmpEntry = iterator.next();
            key1 = tmpEntry.getKey();
            val1 = tmpEntry.getValue();

            // check key has same pendings
            list = pendMap.get(key1);
            // Each pending set holds the key's earlier values. Removing the current value leaves
            // entries only if the key really changed, and any such key sets noConflict. With no
            // changed key, the file is left untouched.
            if (list != null && list.size() > 0) {
                list.remove(val1);
                if (list.size() > 0) {
                    noConflict = true;
                    list.clear();   // release list
                }
            }

            wbuff.append(key1).append("\":").append(val1).append('\n');
        }

        if(!noConflict) {
            return;
        }

        // stop observer
        store.stopWatching();

        // write to .bak file
        File tmpff = new File(store.file.getAbsoluteFile() + ".bak");
        // The observer is stopped so this write does not trigger a reload. Content goes to a .bak
        // file first, then replaces the original by delete and rename.
        BufferedOutputStream bop = null;
        boolean bsf=false;
        try {
            bop = new BufferedOutputStream(new FileOutputStream(tmpff));
            bop.write(wbuff.toString().getBytes());
            bop.flush();
            bsf = true;
        } catch (Exception ignored) {

        } finally {
            if (bop != null) {
                try {
                    bop.close();
                } catch (IOException ignored) {
                    // A failed close may mean bytes are missing, so the .bak is discarded.
                    bsf = false;
                }
            }
        }

        hashMap.clear();

        // Only a fully written .bak replaces the file; otherwise the original is left unchanged.
        if (bsf) {

            if (tmpff.exists()) {
                store.file.delete();
                tmpff.renameTo(store.file);
            }

        } else {
            tmpff.delete();
        }

        // start observer
        store.startWatching();
    }
}
