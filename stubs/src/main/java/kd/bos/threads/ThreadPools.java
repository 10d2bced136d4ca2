// Stands in for the platform class kd.bos.threads.ThreadPools.
package kd.bos.threads;

/**
 * 线程池工厂（池的任务在调用线程上同步执行，见 ThreadPool）
 */
public class ThreadPools {

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(name);
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name);
    }
}
