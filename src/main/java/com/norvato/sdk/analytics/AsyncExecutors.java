/*
 * Creates process-wide executors once, when the class loads: two single-thread executors,
 * orderedExecutor and taskExecutor, and a backgroundExecutor whose kind depends on whether the
 * java.runtime.name property mentions android.
 */
package com.norvato.sdk.analytics;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 异步执行器管理。
 */
public class AsyncExecutors {

    public static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors this gives corePoolSize 5 and maxPoolSize 9.
     */
    public static final int corePoolSize = cpuCount + 1;
    public static final int maxPoolSize = cpuCount * 2 + 1;

    /** 串行线程池，保证任务按序执行 */
    public static final ExecutorService orderedExecutor = Executors.newSingleThreadExecutor();

    /** 后台任务线程池，Android 平台用可伸缩线程池，其他平台用缓存线程池 */
    public static final ExecutorService backgroundExecutor;

    /** 单线程执行器 */
    public static final ExecutorService taskExecutor;

    static {
        boolean isAndroid = false;
        String runtime = System.getProperty("java.runtime.name");
        // Locale.US makes the lowercasing the same whatever the default locale is.
        if (runtime != null && runtime.toLowerCase(Locale.US).contains("android")) {
            isAndroid = true;
        }

        if (!isAndroid) {
            backgroundExecutor = Executors.newCachedThreadPool();
        } else {
            // Because the LinkedBlockingQueue has no bound, extra tasks wait in the queue rather
            // than starting threads beyond corePoolSize.
            ThreadPoolExecutor tpe = new ThreadPoolExecutor(
                    corePoolSize, maxPoolSize, 10, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
            // Core threads also exit after 10 idle seconds, so an idle pool holds no threads.
            tpe.allowCoreThreadTimeOut(true);
            backgroundExecutor = tpe;
        }

        taskExecutor = Executors.newSingleThreadExecutor();
    }
}
