// Stand-in for the platform's thread pools: executeOnce runs the task asynchronously on a fresh thread named after the given name.
package kd.bos.threads;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        // This stub starts a new thread on every call, and a null name becomes "executeOnce". The
        // platform instead runs the task on its shared thread pool.
        new Thread(task, name == null ? "executeOnce" : name).start();
    }
}
