/*
 * Wraps a named SharedPreferences so that edits are visible to readers before they reach the
 * delegate. Each commit or apply first merges its changes into the pending map as
 * reference-counted values, then writes the delegate, and releases its counts once that write is
 * done. Getters look in pending first; a pending value equal to the owning instance marks a
 * removal. The cleared flag is set when a clear is merged and reset after the delegate write, and
 * while it is set readers ignore the delegate. getInstance shares one instance per name through
 * weak references, and apply writes from every instance run in submission order on one writer
 * thread.
 */
package com.norvato.sdk.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SharedPreferences 包装类。
 * 写入先缓存到内存（pending map），再写入底层 SharedPreferences（commit 同步，apply 异步）。
 * 读取时优先使用缓存值，缺失时回落到底层值。
 */
public class CachedPreferences implements SharedPreferences {

    public static final Executor writeExecutor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by preference name and guarded by synchronizing on the map itself; weak values let an
     * instance that is no longer held elsewhere be collected, after which getInstance builds a new
     * one.
     */
    public static final HashMap<String, WeakReference<SharedPreferences>> instances = new HashMap<>(5);

    /**
     * 获取 SharedPreferences 实例，同名实例共享同一对象。
     */
    public static SharedPreferences getInstance(Context context, String name) {
        if (context == null || TextUtils.isEmpty(name)) {
            new IllegalArgumentException("getSharedPreferences context | name can not be null");
        }

        // The application context is preferred so that the long-lived cached instance does not
        // hold a short-lived context; the given context is used when it returns null.
        Context actualContext = context.getApplicationContext();
        if (actualContext == null) {
            actualContext = context;
        }

        SharedPreferences result;
        // 静态锁，跨实例共享
        synchronized (instances) {
            WeakReference<SharedPreferences> ref = instances.get(name);
            // An entry whose referent was collected yields null here, so a fresh instance replaces
            // it under the same name.
            result = ref != null ? ref.get() : null;
            if (result == null) {
                // Every instance made here uses MODE_PRIVATE whatever mode callers of the
                // constructor might pass.
                result = new CachedPreferences(actualContext, name, Context.MODE_PRIVATE);
                instances.put(name, new WeakReference<>(result));
            }
        }

        return result;
    }

    public static SharedPreferences getDelegate(CachedPreferences instance) {
        return instance.delegate;
    }

    public final Context context;
    public final String name;
    public final SharedPreferences delegate;

    // 待写入的缓存值，key: value 或 value==this 表示删除
    public final ConcurrentHashMap<String, CountedValue> pending = new ConcurrentHashMap<>(10);
    /**
     * True from the moment a clear is merged until the following delegate write finishes; while
     * true, getters and contains treat the delegate as empty.
     */
    public final AtomicBoolean cleared = new AtomicBoolean(false);
    /**
     * Serializes applyChanges across all editors of this instance, while the pending map itself is
     * guarded by the instance monitor in getPendingValue, snapshotPending, retain and release.
     */
    public final Object lock = new Object();

    public CachedPreferences(Context context, String name, int mode) {
        Context actualContext = context.getApplicationContext();
        if (actualContext == null) {
            actualContext = context;
        }

        this.context = actualContext;
        this.name = name;
        this.delegate = actualContext.getSharedPreferences(name, mode);
    }

    /**
     * refCount counts the merged commits or applies of a key whose delegate write has not
     * finished; for example apply A sets k=1 (count 1), apply B sets k=2 before A's write ends
     * (count 2, value 2), A's release leaves count 1 with 2 still visible, and B's release removes
     * k.
     */
    public static class CountedValue {
        public int refCount = 0;
        public Object value;

        public CountedValue(int refCount, Object value) {
            this.refCount = refCount;
            this.value = value;
        }
    }

    // ===== SharedPreferences 接口实现 =====

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> result;
        // After a clear only pending values count, because the delegate may still hold the cleared
        // keys until its write lands.
        if (cleared.get()) {
            result = snapshotPending();
        } else {
            // Pending values are put over the delegate's so that edits not yet written win.
            result = new ConcurrentHashMap<>(delegate.getAll());
            result.putAll(snapshotPending());
        }
        // A key whose pending value is the delete marker is absent.
        result.values().removeAll(Collections.singleton(this));
        return result;
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValues) {
        // A null result means nothing is pending for the key, so the delegate is asked, unless a
        // clear hides it.
        String cached = resolveValue(key, defValues);
        return cached != null || cleared.get() ? cached : delegate.getString(key, defValues);
    }

    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        Set<String> cached = resolveValue(key, defValues);
        return cached != null || cleared.get() ? cached : delegate.getStringSet(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue) {
        Integer cached = resolveValue(key, defValue);
        // Null here means nothing is pending and no clear is in effect; after a clear with nothing
        // pending resolveValue already returns defValue, so the delegate is not asked.
        return cached != null ? cached : delegate.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        Long cached = resolveValue(key, defValue);
        return cached != null ? cached : delegate.getLong(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        Float cached = resolveValue(key, defValue);
        return cached != null ? cached : delegate.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        Boolean cached = resolveValue(key, defValue);
        return cached != null ? cached : delegate.getBoolean(key, defValue);
    }

    @Override
    public boolean contains(String key) {
        boolean inPending = pending.containsKey(key);
        // A delete marker hides the key even while the delegate still holds it.
        if (inPending && getPendingValue(key) == this) {
            return false;
        }

        boolean cleaned = cleared.get();
        // After a clear only pending keys exist; otherwise a key exists if it is pending or in the
        // delegate.
        return cleaned ? inPending : (inPending || delegate.contains(key));
    }

    @Override
    public Editor edit() {
        return new CachedEditor();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        delegate.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        delegate.unregisterOnSharedPreferenceChangeListener(listener);
    }

    // ===== 内部方法 =====

    public final synchronized Object getPendingValue(String key) {
        // Returns null both when the key is absent and when its entry holds a null value.
        if (pending.containsKey(key)) {
            CountedValue cv = pending.get(key);
            return cv != null ? cv.value : null;
        }
        return null;
    }

    public final synchronized Map<String, Object> snapshotPending() {
        // Copies only the values, dropping the counts, so callers get a map they can change.
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>(pending.size());
        for (Map.Entry<String, CountedValue> entry : pending.entrySet()) {
            result.put(entry.getKey(), entry.getValue().value);
        }
        return result;
    }

    /**
     * 解析缓存值，pending==this 表示被删除。
     */
    @SuppressWarnings("unchecked")
    public final <T> T resolveValue(String key, T defValue) {
        Object pendingValue = getPendingValue(key);
        // The owning instance stored as a value is the delete marker, so the caller gets its
        // default.
        if (this.equals(pendingValue)) {
            return defValue;
        }
        boolean cleaned = cleared.get();
        // Not cleared and nothing pending gives null, so the getter asks the delegate; cleared and
        // nothing pending gives defValue; a pending value is returned as is, and one of another
        // type than the getter expects throws ClassCastException at the getter's assignment.
        return (T) (cleaned ? (pendingValue != null ? pendingValue : defValue) : pendingValue);
    }

    /**
     * Editor 实现 — 编辑操作记入 changes，底层 Editor 接收写入。
     * commit 同步落盘，apply 异步落盘。
     */
    public final class CachedEditor implements Editor {
        /**
         * The owner doubles as the delete marker stored in changes and pending.
         */
        public final CachedPreferences owner = CachedPreferences.this;
        /**
         * This editor's edits not yet merged into pending; a value equal to owner means removal.
         */
        public final Map<String, Object> changes = new HashMap<>();
        /**
         * Every put, remove and clear is mirrored here so the delegate write carries the same
         * edits; apply's write task also writes pending values through it on the writer thread.
         */
        public Editor delegateEditor = getDelegate(CachedPreferences.this).edit();
        /**
         * Set by clear and consumed by the next applyChanges, which empties pending and sets the
         * owner's cleared flag.
         */
        public boolean clearRequested = false;

        @Override
        public synchronized Editor putString(String key, @Nullable String value) {
            // A null value is kept as null here and turned into the delete marker by applyChanges.
            changes.put(key, value);
            delegateEditor.putString(key, value);
            return this;
        }

        @Override
        public synchronized Editor putStringSet(String key, @Nullable Set<String> values) {
            changes.put(key, values);
            delegateEditor.putStringSet(key, values);
            return this;
        }

        @Override
        public synchronized Editor putInt(String key, int value) {
            changes.put(key, value);
            delegateEditor.putInt(key, value);
            return this;
        }

        @Override
        public synchronized Editor putLong(String key, long value) {
            changes.put(key, value);
            delegateEditor.putLong(key, value);
            return this;
        }

        @Override
        public synchronized Editor putFloat(String key, float value) {
            changes.put(key, value);
            delegateEditor.putFloat(key, value);
            return this;
        }

        @Override
        public synchronized Editor putBoolean(String key, boolean value) {
            changes.put(key, value);
            delegateEditor.putBoolean(key, value);
            return this;
        }

        @Override
        public synchronized Editor remove(String key) {
            // 从 changes 中移除，或标记 key→owner（表示删除）
            if (changes.containsKey(key)) {
                // A remove after a put in the same editor drops the put from changes, so pending
                // is not touched for that key, while the delegate still receives the remove.
                changes.remove(key);
            } else {
                changes.put(key, owner);
            }
            delegateEditor.remove(key);
            return this;
        }

        @Override
        public synchronized Editor clear() {
            clearRequested = true;
            // Only earlier edits of this editor are dropped; puts made after clear survive, since
            // applyChanges empties pending before merging.
            changes.clear();
            delegateEditor.clear();
            return this;
        }

        /**
         * 同步提交 changes 到 pending map，并同步落盘到底层 SharedPreferences。
         * 返回底层提交的结果。
         */
        @Override
        public synchronized boolean commit() {
            // The copy lets changes be cleared while the releases below walk the same key set.
            Map<String, Object> snapshot = new HashMap<>(changes);
            applyChanges(snapshot);
            changes.clear();

            // 同步落盘
            boolean result = delegateEditor.commit();
            clearRequested = false;
            // The delegate now reflects any clear, so readers may fall through to it again.
            owner.cleared.set(false);

            // 释放 changes 中的引用计数
            for (String key : snapshot.keySet()) {
                // Each key of the snapshot was retained exactly once in applyChanges, so one
                // release per key balances it.
                release(owner, key);
            }
            return result;
        }

        /**
         * 提交 changes 到 pending map + 异步落盘到底层 SharedPreferences。
         */
        @Override
        public synchronized void apply() {
            Map<String, Object> snapshot = new HashMap<>(changes);
            applyChanges(snapshot);
            changes.clear();

            // 异步落盘：遍历快照，从 pending 取当前值写入底层
            Runnable writeTask = new Runnable() {
                @Override
                public void run() {
                    List<String> written = new ArrayList<>();
                    for (Map.Entry<String, Object> entry : snapshot.entrySet()) {
                        String key = entry.getKey();
                        // The current pending value is read instead of the snapshot's, so a newer
                        // merge on the same key is what gets written; null means another release
                        // already removed the key, which is then skipped and not released.
                        Object value = owner.getPendingValue(key);
                        if (value == null) {
                            continue;
                        }
                        if (value instanceof String) {
                            delegateEditor.putString(key, (String) value);
                        } else if (value instanceof Integer) {
                            delegateEditor.putInt(key, (Integer) value);
                        } else if (value instanceof Boolean) {
                            delegateEditor.putBoolean(key, (Boolean) value);
                        } else if (value instanceof Float) {
                            delegateEditor.putFloat(key, (Float) value);
                        } else if (value instanceof Long) {
                            delegateEditor.putLong(key, (Long) value);
                        } else if (value instanceof Set) {
                            delegateEditor.putStringSet(key, (Set<String>) value);
                        } else if (value instanceof CachedPreferences) {
                            delegateEditor.remove(key);
                        }
                        // Only keys this task wrote are released, matching the counts that are
                        // still held.
                        written.add(key);
                    }
                    // The delegate editor already carries the edits mirrored by the put calls, and
                    // the pending values written above come after them.
                    delegateEditor.commit();
                    owner.cleared.set(false);
                    // Released after the disk write, as in commit, so no read falls through to
                    // the old disk value in between.
                    for (String key : written) {
                        release(owner, key);
                    }
                }
            };

            // One writer thread shared by all instances runs apply writes in the order they were
            // submitted.
            writeExecutor.execute(writeTask);
        }

        /**
         * 将 changes 快照合并到 pending，并增加引用计数。
         */
        public final void applyChanges(Map<String, Object> snapshot) {
            // The owner monitor is taken inside owner.lock, in the same order as retain and
            // release, which lock only the owner.
            synchronized (owner.lock) {
                if (clearRequested) {
                    synchronized (owner) {
                        if (!owner.pending.isEmpty()) {
                            owner.pending.clear();
                        }
                    }
                    clearRequested = false;
                    owner.cleared.set(true);
                }

                for (Map.Entry<String, Object> entry : snapshot.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // Null values from a put of null, and the editor itself, are stored as the
                    // owner, the delete marker.
                    if (value == this || value == null) {
                        value = owner; // owner 作为删除标记
                    }
                    // Each merged key gains one count, which the matching commit or apply write
                    // releases.
                    retain(owner, key, value);
                }
            }
        }
    }

    /**
     * A count of one or less removes the key; otherwise the count drops by one in a new
     * CountedValue, so a count of 3 with value "b" becomes 2 with value "b".
     */
    public static void release(CachedPreferences instance, String key) {
        synchronized (instance) {
            if (instance.pending.containsKey(key)) {
                if (instance.pending.get(key).refCount <= 1) {
                    instance.pending.remove(key);
                } else {
                    CountedValue cv = instance.pending.get(key);
                    cv.refCount--;
                    instance.pending.put(key, new CountedValue(cv.refCount, cv.value));
                }
            }
        }
    }

    /**
     * An existing entry gains one count and takes the newest value, so count 1 with "a" plus a
     * retain of "b" gives count 2 with "b"; a new key starts at count 1.
     */
    public static void retain(CachedPreferences instance, String key, Object value) {
        synchronized (instance) {
            if (instance.pending.containsKey(key)) {
                CountedValue cv = instance.pending.get(key);
                cv.refCount++;
                instance.pending.put(key, new CountedValue(cv.refCount, value));
            } else {
                instance.pending.put(key, new CountedValue(1, value));
            }
        }
    }
}
