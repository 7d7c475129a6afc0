// Stand-in for the SCM library's thread-pool factory: real executors, one unbounded daemon pool per pool name (nested submits cannot starve).
package kd.scm.common.thread;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPoolServiceFactory {

    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    private static final IThreadPoolService SERVICE = new IThreadPoolService() {
        @Override
        public <T> Future<T> submit(Callable<T> task, String poolName) {
            return pool(poolName).submit(task);
        }
    };

    private ThreadPoolServiceFactory() {
    }

    public static IThreadPoolService create() {
        return SERVICE;
    }

    private static ExecutorService pool(String name) {
        String key = name == null ? "default" : name;
        return POOLS.computeIfAbsent(key, k -> {
            AtomicInteger n = new AtomicInteger();
            return Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, k + "-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
        });
    }
}
