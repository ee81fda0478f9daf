/*
 * Checks three library pieces: CachedPreferences, whose reads see applied but unwritten edits;
 * SamplingGate's minute windows and fixed draws; and AppStorage's watched file and device id.
 * holdWrites queues a task that blocks the preferences' write executor, so writes applied after it
 * stay pending until the latch is released, which lets the test compare the cached view with the
 * disk delegate.
 */
package com.norvato.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.FileObserver;

import com.norvato.sdk.analytics.AppStorage;
import com.norvato.sdk.analytics.CachedPreferences;
import com.norvato.sdk.analytics.ProcessInfo;
import com.norvato.sdk.analytics.SamplingGate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** Holds the preferences' disk writer until the returned latch is released. */
    static CountDownLatch holdWrites() {
        CountDownLatch latch = new CountDownLatch(1);
        CachedPreferences.writeExecutor.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException ignored) {
            }
        });
        return latch;
    }

    @Test
    public void cachedPreferencesSeePendingWritesAndLandOnDisk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CachedPreferences prefs = (CachedPreferences) CachedPreferences.getInstance(app, "lib");
        SharedPreferences disk = prefs.delegate;

        CountDownLatch hold = holdWrites();
        prefs.edit().putString("a", "1").apply();
        prefs.edit().putString("a", "2").apply();
        assertEquals("2", prefs.getString("a", null));
        assertFalse(disk.contains("a"));
        // Two applies of one key share one pending entry with refCount 2; after release the test
        // waits for the disk to hold "2" and the pending map to be empty.
        assertEquals(2, prefs.pending.get("a").refCount);
        hold.countDown();
        Wait.until(() -> "2".equals(disk.getString("a", null)) && prefs.pending.isEmpty());

        // remove after put in one editor: nothing stays
        assertTrue(prefs.edit().putString("b", "x").remove("b").commit());
        assertFalse(prefs.contains("b"));
        assertFalse(disk.contains("b"));
        assertTrue(prefs.edit().putInt("n", 3).commit());
        assertEquals(3, disk.getInt("n", 0));

        // a removed key is absent from getAll before the write lands
        hold = holdWrites();
        prefs.edit().remove("n").apply();
        assertFalse(prefs.getAll().containsKey("n"));
        hold.countDown();

        // clear hides the old values before they leave the disk
        hold = holdWrites();
        prefs.edit().clear().putLong("c", 7L).apply();
        assertNull(prefs.getString("a", null));
        assertEquals(7L, prefs.getLong("c", 0));
        assertEquals(1, prefs.getAll().size());
        assertTrue(disk.contains("a"));
        hold.countDown();
        Wait.until(() -> !disk.contains("a") && disk.getLong("c", 0) == 7L);
    }

    @Test
    public void samplingGateWindowsAndEngines() {
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        boolean window = SamplingGate.isInSampleWindow();
        assertEquals(minute <= 9 || (minute >= 30 && minute <= 39), window);
        // a draw of 30 passes 40 of 100 (outside the window), not 20 of 100 (inside)
        SamplingGate.random = draws(29);
        assertEquals(!window, SamplingGate.shouldSample(1));
        assertEquals(!window, SamplingGate.shouldSample(2));
        // Engine 3 passes a draw of 29 whatever the minute; below, 19 passes engine 1 even inside
        // the window and 40 fails engine 2 even outside it.
        assertTrue(SamplingGate.shouldSample(3));
        SamplingGate.random = draws(19);
        assertTrue(SamplingGate.shouldSample(1));
        SamplingGate.random = draws(40);
        assertFalse(SamplingGate.shouldSample(2));
    }

    /**
     * Returns the given value for any bound, so each shouldSample call sees a fixed draw.
     */
    static Random draws(int value) {
        return new Random() {
            @Override
            public int nextInt(int bound) {
                return value;
            }
        };
    }

    @Test
    public void appStorageWritesItsFileReadsChangesAndKeepsTheDeviceId() throws Exception {
        ProcessInfo.appContext = RuntimeEnvironment.getApplication();
        AppStorage.WatchedStore store = AppStorage.inst.getInfoStore();
        AppStorage.putString("lib_key", "v1");
        // The write reaches the file later, so the test polls the file's text for the key and v1.
        Wait.until(() -> new String(Files.readAllBytes(store.file.toPath())).contains("lib_key\":v1"));

        try (FileOutputStream out = new FileOutputStream(store.file)) {
            out.write("lib_key\":v2\n".getBytes());
        }
        // Calling onEvent with MODIFY by hand starts the same reload a file change would, so v2
        // written above is read back.
        store.onEvent(FileObserver.MODIFY, null);
        Wait.until(() -> "v2".equals(AppStorage.getString("lib_key", "")));

        // a put while the file is read is not lost when the load ends
        synchronized (store.lock) {
            // Both calls run on this thread while it holds the store's lock; reading n back
            // afterwards shows the load did not wipe the later put.
            store.loadFromFile();
            AppStorage.putString("lib_new", "n");
        }
        assertEquals("n", AppStorage.getString("lib_new", ""));

        // With an empty argument a 32-character id is made and written as the first line of the
        // cid store's file, where it is read back.
        String id = AppStorage.resolveDeviceId("");
        assertEquals(32, id.length());
        assertEquals(id, new AppStorage.DeviceIdFile(AppStorage.inst.getCidStore().file).readFirstLine());
    }
}
