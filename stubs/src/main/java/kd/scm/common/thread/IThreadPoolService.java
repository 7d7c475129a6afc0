// Stand-in for the SCM library's thread-pool service: submits a task to a named pool.
package kd.scm.common.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface IThreadPoolService {

    <T> Future<T> submit(Callable<T> task, String poolName);
}
