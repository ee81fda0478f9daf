/*
 * Persists SDK key/value settings and a per-install device id in files under a private directory
 * whose name is a package-name checksum. One shared instance lazily creates that directory, a
 * watched key/value store and a device-id file handle. Its constructor starts a background thread
 * that, in the main process, records install and update version codes, default tags, the device id
 * and a default channel. Static getters block until the key/value file has loaded. Puts change
 * memory at once, remember the key's earlier value and schedule a delayed write through the
 * store's handler. The store reloads itself when its file changes on disk, and creating the device
 * id is guarded across processes by a file lock.
 */
package com.norvato.sdk.analytics;

import android.content.Context;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * 应用存储服务
 *
 */
public class AppStorage {

    /**
     * Created when the class loads, so the first use of any static method starts the background
     * initialization in the constructor.
     */
    public static volatile AppStorage inst = new AppStorage();
    public volatile WatchedStore infoStore;   // info store
    public volatile File baseDir;
    public volatile DeviceIdFile deviceIdStore;   // did store

    /**
     * Calling this only forces the class to load, which creates the instance and starts its init
     * thread.
     */
    public static void warmUp() {
        // just for init
    }

    public static String getString(String key, String def) {
        // Blocks until the store's current load finishes; def is returned when the key is absent
        // or maps to null.
        return inst.getInfoStore().getValue(key,def);
    }

    public static boolean contains(String key) {
        // Unlike getString, this tests presence, so a key stored with an empty string counts as
        // present.
        final WatchedStore store = inst.getInfoStore();
        store.awaitLoaded();
        synchronized (store.lock) {
            return store.values.containsKey(key);
        }
    }

    public static long getLong(String key, long def) {
        final String value = getString(key, "");
        // Values are kept as decimal text. A missing key yields "", which fails to parse just like
        // non-numeric text, so both return def: stored "42" gives 42, while a stored "abc" or a
        // missing key gives def.
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return def;
        }
    }

    public static void putLong(String key, long val) {
        // Stored as plain decimal text, so 1500 becomes "1500", which getLong parses back.
        putString(key, new StringBuilder().append(val).append("").toString());
    }

    public static void putString(String key, String value) {
        Set<String> tmpList;
        String tmpPre;
        final WatchedStore store = inst.getInfoStore();

        // put key to pending list
        synchronized (store.lock) {
            // Records the value the key held before this put, so MapWriter can later tell whether
            // the key really changed. Several puts before one write add several earlier values to
            // the same set.
            tmpList = store.pendingKeys.get(key);
            if (tmpList == null) {
                store.pendingKeys.put(key, tmpList = new HashSet<String>(4));
            }
            tmpPre = store.values.remove(key);
            // Marks a key that had no previous value, so adding a new key makes MapWriter rewrite
            // the file.
            if(tmpPre==null) tmpPre="$#null#$";
            tmpList.add(tmpPre);

            // put into value list
            store.values.put(key, value);
        }

        // post runnable to writer
        store.handler.removeMessages(1200);
        // Each put cancels the pending write message and reschedules it 1500 ms later. Puts spaced
        // less than 1.5 s apart therefore lead to a single write after the last one.
        store.handler.sendEmptyMessageDelayed(1200, 500 * 3);
    }

    /**
     * Returns the device id, creating and saving one only when none is cached or on disk. Checks
     * run cheapest first: the in-memory value, an unlocked file read, then a read while holding
     * both this store's monitor (for threads) and an exclusive file lock (for other processes), so
     * concurrent callers settle on one id. newDeviceId is written only if the file is still empty
     * under the lock, and an empty argument is replaced by a generated id.
     */
    public static String resolveDeviceId(String newDeviceId) {
        final DeviceIdFile store = inst.getCidStore();

        if (!TextUtils.isEmpty(store.cachedValue)) {
            return store.cachedValue;
        }

        // fast read
        store.cachedValue = store.readFirstLine();
        if (!TextUtils.isEmpty(store.cachedValue)) {
            return store.cachedValue;
        }

        // read did from store file & file lock
        synchronized (store) {
            // double check
            if (!TextUtils.isEmpty(store.cachedValue)) {
                return store.cachedValue;
            }

            if(TextUtils.isEmpty(newDeviceId)){
                newDeviceId=store.generateId();
            }

            RandomAccessFile lockFile = null;
            FileLock fileLock = null;
            String value;
            try {

                // A separate file, named by appending a suffix to the id file's path, is only the
                // lock target. The id file itself is rewritten through its own stream.
                lockFile = new RandomAccessFile(new File(store.file.getAbsolutePath() + "1.al"), "rws");
                // Blocks until no other process holds the lock on this file.
                fileLock = lockFile.getChannel().lock();

                // fast read first line
                value = store.readFirstLine();
                if(!TextUtils.isEmpty(value)) {
                    return (store.cachedValue=value);
                }

                store.writeLine(newDeviceId);
                value=newDeviceId;

            } catch (Exception e) {
                // If opening, locking or writing throws, this falls back to an unlocked read and
                // writes newDeviceId only when the file still looks empty.
                value = store.readFirstLine();
                if(TextUtils.isEmpty(value)) {
                    value=newDeviceId;
                    store.writeLine(newDeviceId);
                }
            } finally {
                if (fileLock != null) {
                    try {
                        fileLock.release();
                    } catch (Exception ignored) {

                    }
                }
                if (lockFile != null) {
                    try {
                        lockFile.close();
                    } catch (Exception ignored) {

                    }
                }
            }

            // By now the finally block has released the lock. Caching here makes later calls
            // return from the first check without touching disk.
            store.cachedValue = value;

        }

        return store.cachedValue;
    }

    // did store

    public static class DeviceIdFile {
        public final File file;
        public volatile String cachedValue = "";

        public DeviceIdFile(File f) {
            file = f;
        }

        /**
         * Read first line from file
         *
         * @return String
         */
        public final String readFirstLine() {
            // Returns "" when the file cannot be opened or read, and null when it exists but is
            // empty.
            String result = "";
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                // Only the first line is read; writeLine adds no line terminator, so the whole id
                // sits on this line.
                result = reader.readLine();
            } catch (Exception ignored) {
               
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ignored) {

                    }
                }
            }
            return result;
        }

        /**
         * Write line to file
         *
         * @param line
         */
        public final void writeLine(String line) {
            BufferedOutputStream bop = null;
            try {
                // Opened without append, so the file is truncated and then holds only this line.
                // Failures are swallowed; callers find a missing id by reading back.
                bop = new BufferedOutputStream(new FileOutputStream(file));
                // Encoded with the platform default charset.
                bop.write(line.getBytes());
                bop.flush();
            } catch (Exception ignored) {

            } finally {
                if (bop != null) {
                    try {
                        bop.close();
                    } catch (IOException ignored) {

                    }
                }
            }
        }

        /**
         * Builds a 32-character id from random, version, time and package parts, each written in
         * base 36.
         */
        public final String generateId() {
            StringBuilder id=new StringBuilder(128);

            SecureRandom random = new SecureRandom();
            byte bytes[] = new byte[6];
            random.nextBytes(bytes);

            long result = 0;
            // Packs the 6 random bytes big-endian into a non-negative 48-bit value, at most 2^48 −
            // 1.
            for (int i = 0; i < bytes.length; i++) {
                // All resulting bits are
                // disjunct, so PLUS means OR
                result = (result << 8) + ((bytes[i]) & 0xFF);
            }

            // 2^48 − 1 needs at most 10 base-36 digits. Shorter results are right-padded with '1'
            // and cut to exactly 10, so "a1b2c3" becomes "a1b2c31111".
            id.append((Long.toString(result, 36) + "1111111111").substring(0, 10));
            id.append("11");

            // Keeps the last 3 base-36 digits of the version code, left-padded with '1'. For
            // example, version 5 gives "1115", which becomes "115".
            String versionPart = "111" + Long.toString(AppInfoCache.getVersionCode(ProcessInfo.appContext), 36);
            id.append(versionPart.substring(versionPart.length() - 3, versionPart.length()));

            long now = System.currentTimeMillis();
            // The current time in milliseconds in base 36, so ids made at different moments differ
            // in this part.
            id.append(Long.toString(now, 36));

            String packageName=ProcessInfo.appContext.getPackageName();
            if(TextUtils.isEmpty(packageName)) {
                packageName="N/A";
            }

            // CRC32 of the package name, or of "N/A" when the name is empty. The value is below
            // 2^32 and so takes at most 7 base-36 digits.
            CRC32 crc32 = new CRC32();
            final byte[] nameBytes = packageName.getBytes();
            crc32.update(nameBytes, 0, nameBytes.length);

            id.append(Long.toString(crc32.getValue(), 36));

            // Fixes the length at 32. With an 8-digit timestamp and a 7-digit checksum the id has
            // 10+2+3+8+7 = 30 characters, so the last 2 characters of the decimal millisecond
            // string are appended; the '1' prefix matters only if that string is too short. Ids
            // over 32 characters are cut.
            int length = id.length();
            if (length < 32) {
                // pad with the tail of the timestamp up to 32 chars
                String padding = "1111111111111111" + now;
                id.append(padding.substring(padding.length() - 32 + length, padding.length()));
            } else if (length > 32) {
                id.delete(32, length);
            }

            return id.toString();
        }

    }

    /*
     * data store for config infos
     */
    public static class WatchedStore extends FileObserver {

        /**
         * Key/value file mirrored in memory. lock guards values, pendingKeys and loaded, and
         * MapWriter takes the same lock when it copies them.
         */
        public final File file;
        public final Object lock = new Object();
        /**
         * Replaced as a whole by each successful reload, so it must only be read under lock.
         */
        public Map<String, String> values;
        /**
         * For each key, the values it held before puts that have not been written yet. MapWriter
         * clears this map when it takes its copy.
         */
        public Map<String, Set<String>> pendingKeys;
        public final Handler handler;
        /**
         * False while a reload runs; readers wait in awaitLoaded until the load thread sets it
         * true.
         */
        public boolean loaded = false;

        public WatchedStore(File f) {
            super(f.getAbsolutePath(), FileObserver.MODIFY | FileObserver.ATTRIB | FileObserver.MOVED_TO
                            | FileObserver.CREATE);
            file = f;
            values = new HashMap<String, String>(10);
            pendingKeys = new HashMap<String, Set<String>>(10);
            // Messages route the two background jobs: 1200 starts a MapWriter thread and 1201
            // reloads the file. Both jobs run on threads of their own, so handleMessage returns
            // quickly on the looper thread.
            handler = new Handler(createLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1200: {
                            new MapWriter(WatchedStore.this, "arrf-0w").start();
                            break;
                        }
                        case 1201: {
                            loadFromFile();
                            break;
                        }
                    }
                }

            };
            // Loading starts before watching. Callers of awaitLoaded block until this first load
            // finishes.
            loadFromFile();
            startWatching();
        }

        /**
         * Returns the main looper, or the looper of a new HandlerThread if getting the main one
         * throws. If the Handler or Looper classes fail to load, it first waits 200 ms.
         */
        public final Looper createLooper() {
            try {
                Class.forName("android.os.Handler");
                Class.forName("android.os.Looper");
            } catch (Throwable e) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ignored) {

                }
            }

            Looper looper;
            try {
                looper = Looper.getMainLooper();
            } catch (Throwable ignored) {
                HandlerThread thread = new HandlerThread("tempARf");
                thread.start();
                looper = thread.getLooper();
            }

            return looper;
        }

        @Override
        public void onEvent(int event, String path) {
            // Drops flag bits outside ALL_EVENTS so the switch compares plain event codes.
            event &= FileObserver.ALL_EVENTS;
            switch (event) {
                case FileObserver.MODIFY:
                case FileObserver.ATTRIB:
                case FileObserver.MOVED_TO:
                case FileObserver.CREATE:
                    // Reloads are debounced and delayed by 2000–3000 ms. If the current millis
                    // modulo 1001 is 350, the reload runs after 2350 ms, and a later event cancels
                    // it and schedules a new one.
                    long delay = System.currentTimeMillis() % 1001L + 2000L;
                    handler.removeMessages(1201);
                    handler.sendEmptyMessageDelayed(1201, delay);
            }
        }

        /**
         * Waits until any load in progress finishes, then reads under lock. A missing key and a
         * null value both return def.
         */
        public String getValue(String key, String def) {
            awaitLoaded();
            String value;
            synchronized (lock) {
                value = values.get(key);
            }
            if (value == null) {
                value = def;
            }

            return value;
        }

        /**
         * Marks the store as loading, then parses the file on a new thread and swaps the parsed
         * map in. Each call starts its own thread.
         */
        public final void loadFromFile() {
            synchronized (lock) {
                loaded = false;
            }
            new Thread("arrf_0l") {

                @Override
                public void run() {
                    HashMap<String, String> vals = new HashMap<String, String>(10);
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                        String line;
                        // Each line is a key, the two-character separator (quote, colon), then the
                        // value. The split is at the first separator, so a line a":b":c gives key
                        // a and value b":c. Lines without the separator are skipped.
                        int split, separatorLength = ("\":").length();
                        for (; ; ) {
                            line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            split = line.indexOf("\":");
                            if (split < 0) {
                                continue;
                            }

                            vals.put(line.substring(0, split), line.substring(split + separatorLength,line.length()));
                        }
                    } catch (Exception ignored) {
                        // A partial parse is dropped rather than merged.
                        vals.clear();
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (Exception ignored) {

                            }
                        }
                    }
                    // An empty or unreadable file leaves the current in-memory values in place.
                    // Keys put but not yet written keep their in-memory values.
                    if (vals.size() > 0) {
                        synchronized (lock) {
                            for (String key : pendingKeys.keySet()) {
                                vals.put(key, values.get(key));
                            }
                            values.clear();
                            values = vals;
                        }
                    }
                    // Set whether or not the parse succeeded, so waiters are also released after
                    // an empty or failed read.
                    synchronized (lock) {
                        loaded = true;
                        lock.notifyAll();
                    }
                }
            }.start();
        }

        /**
         * Interrupts are ignored and the wait resumes, so callers block until a load completes.
         */
        public final void awaitLoaded() {
            synchronized (lock) {
                while (!loaded) {
                    try {
                        lock.wait();
                    } catch (final InterruptedException ignored) {

                    }
                }
            }
        }

    }

    // Functions for Write
    public static final void setToken(String token) {
        // Empty or null tokens are ignored, so this setter cannot clear a stored token; the two
        // setters below behave the same way.
        if (!TextUtils.isEmpty(token)) {
            putString("xsda_tk", token);
        }
    }

    public static void setXsdaId(String id) {
        if (!TextUtils.isEmpty(id)) {
            putString("xsda_id", id);
        }
    }

    public static synchronized void setChannel(String channel) {
        if (!TextUtils.isEmpty(channel)) {
            putString("xsda_ch", channel);
        }
    }

    public static boolean hasXsdaId() {
        final String xsdaId = getString("xsda_id","");
        return !TextUtils.isEmpty(xsdaId);
    }

    /**
     * Get referrer API info
     * @return ReferrerData
     */
    public static ReferrerData getReferrerData() {
        // Missing keys give an empty referrer string and zero times.
        final String referrer=getString("xspk_referrer_api_data","");
        long clickTime=getLong("xspk_referrer_api_click_time", 0);
        long beginTime=getLong("xspk_referrer_api_begin_time", 0);

        return new ReferrerData(referrer,clickTime,beginTime);
    }

    /**
     * The constructor joins this list with commas to seed the tag key when that key is absent.
     */
    public static List<String> getDefaultTags(){
        List<String> tags =new ArrayList<String>();
        tags.add("GP");
        return tags;
    }

    public static class ReferrerData {
        public final String referrerData;
        public final long clickTime;
        public final long beginTime;
        public ReferrerData(String referrerData,long clickTime,long beginTime) {
            this.referrerData=referrerData;this.clickTime=clickTime;this.beginTime=beginTime;
        }
    }


    /**
     * Runs initialization off the caller's thread at foreground priority. The store getters create
     * the directory, start the first load and the watcher, and build the id file handle before any
     * main-process bookkeeping.
     */
    public AppStorage(){

        // Init files in background
        new Thread() {

            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
                getInfoStore();
                getCidStore();

                if(ProcessInfo.isMainProcess()) {

                    // Record First App Time
                    {
                        // A stored version of 0 means no earlier launch recorded one, so all three
                        // version keys get the current version and both first-use times are set. A
                        // different stored version is an update: the previous version moves to the
                        // last-last key and the update time is reset. For example, stored 7 and
                        // current 8 give last = 8 and last-last = 7.
                        long storedVersionCode=getLong("xspk_last_update_ins_vc",0L),versionCode=AppInfoCache.getVersionCode(ProcessInfo
                                .appContext);
                        if(storedVersionCode==0) {
                            putLong("xspk_first_ins_vc",versionCode);
                            putLong("xspk_last_update_ins_vc",versionCode);
                            putLong("xspk_last_last_update_ins_vc",versionCode);
                            putLong("xspk_first_use_a_l_time",System.currentTimeMillis());
                            putLong("xspk_u_first_use_a_l_time",System.currentTimeMillis());
                        }else if(storedVersionCode!=versionCode) {
                            putLong("xspk_last_update_ins_vc", versionCode);
                            putLong("xspk_last_last_update_ins_vc", storedVersionCode);
                            putLong("xspk_u_first_use_a_l_time",System.currentTimeMillis());
                        }

                    }

                    // states tags

                    {

                        // Written only when the tag key is absent, so a stored tag string is kept;
                        // the default list joins to "GP".
                        List<String> list = getDefaultTags();
                        // XSDA_TAGS
                        if (!list.isEmpty()) {
                            if (!contains("xsda_tg")) {
                                if(list!= null && list.size()>0) {
                                    StringBuilder joined = new StringBuilder();
                                    boolean isFirst = true;
                                    for(String tag:list) {
                                        if(isFirst) {
                                            isFirst=false;
                                        }else{
                                            joined.append(",");
                                        }
                                        joined.append(tag);
                                    }
                                    putString("xsda_tg", joined.toString());
                                }
                            }
                        }
                    }

                    // Init Did
                    resolveDeviceId("");

                    // if channel
                    if (!contains("xsda_ch")) {
                        // Written only when no channel is stored, so a value set earlier through
                        // setChannel is kept.
                        AppStorage.setChannel("100000");
                    }
                }
            }

        }.start();
    }

    /**
     * Double-checked lazy creation; the volatile field makes the fully built handle visible to
     * threads that skip the lock. Only the handle is made here, and the file itself appears on its
     * first write.
     */
    public final DeviceIdFile getCidStore() {
        if (deviceIdStore == null) {
            synchronized (this) {
                if (deviceIdStore == null) {
                    File dataDir = getDataDir();
                    if(!dataDir.isDirectory()) {
                        dataDir.mkdirs();
                    }

                    // The file name is the decimal CRC32 of the package name plus a fixed suffix,
                    // so it is stable across launches for the same package.
                    String key=ProcessInfo.appContext.getPackageName()+"rxsdacid";

                    CRC32 crc32 = new CRC32();
                    final byte[] nameBytes = key.getBytes();
                    crc32.update(nameBytes, 0, nameBytes.length);
                    long checksum = crc32.getValue();

                    File file = new File(dataDir, ""+checksum);
                    deviceIdStore=new DeviceIdFile(file);
                }
            }
        }
        return deviceIdStore;
    }

    /**
     * Same double-checked pattern. The file is created if absent before the store is built,
     * because the store watches this path and its first load reads it.
     */
    public final WatchedStore getInfoStore() {
        if(infoStore ==null) {
            synchronized (this) {
                if(infoStore ==null) {
                    File dataDir = getDataDir();
                    if(!dataDir.isDirectory()) {
                        dataDir.mkdirs();
                    }

                    String key=ProcessInfo.appContext.getPackageName()+"rxsdainfo";

                    CRC32 crc32 = new CRC32();
                    final byte[] nameBytes = key.getBytes();
                    crc32.update(nameBytes, 0, nameBytes.length);
                    long checksum = crc32.getValue();

                    File file = new File(dataDir, ""+checksum);
                    if(!file.exists()) {
                        try {
                            file.createNewFile();
                        } catch (IOException ignored) {

                        }
                    }
                    // Building the store starts its first load and its watcher.
                    infoStore = new WatchedStore(file);
                }
            }
        }
        return infoStore;
    }

    /**
     * Names the directory by the CRC32 of the package name plus a suffix. It goes under the
     * no-backup files directory on API 21 and later, and under the plain files directory before
     * that.
     */
    public final File getDataDir() {
        if(baseDir==null) {
            synchronized (this) {
                if(baseDir==null) {
                    Context context = ProcessInfo.appContext;
                    String key=context.getPackageName()+"rxsdasp";

                    CRC32 crc32 = new CRC32();
                    final byte[] nameBytes = key.getBytes();
                    crc32.update(nameBytes, 0, nameBytes.length);
                    long checksum = crc32.getValue();

                    File filesDir = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? ProcessInfo
                            .appContext.getFilesDir() : ProcessInfo
                            .appContext.getNoBackupFilesDir();

                    File dir = new File(filesDir, ""+checksum);
                    if(!dir.exists()) {
                        dir.mkdirs();
                    }
                    // If the checksum path exists as a plain file or could not be created as a
                    // directory, it is deleted and a fixed-name directory is used instead.
                    if(!dir.isDirectory()) {
                        dir.delete();
                        dir = new File(filesDir, "rxsdasp");
                        dir.mkdirs();
                    }
                    baseDir=dir;
                }
            }
        }
        return baseDir;
    }
}
