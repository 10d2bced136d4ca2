// Stands in for the platform class kd.bos.threads.ThreadPool.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 线程池。宿主中任务在调用线程上同步执行（与调用方共用请求上下文）：
 * execute 记录并吞掉任务的异常（与池中线程一样不影响调用方），submit 把结果或异常放进返回的 Future。
 */
public class ThreadPool {

    private static final Log LOGGER = LogFactory.getLog(ThreadPool.class);

    private final String name;

    ThreadPool(String name) {
        this.name = name;
    }

    /**
     * Runs the task on the calling thread before returning, unlike a real thread pool, which hands
     * it to a pool thread.
     */
    public void execute(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOGGER.error("task of thread pool " + name + " failed", e);
        }
    }

    public void execute(Runnable task, RequestContext requestContext) {
        execute(task);
    }

    public <T> Future<T> submit(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        future.run();
        return future;
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext requestContext) {
        return submit(task);
    }
}
