// IntelliJ Platform 的替身（stand-in）：只有插件调用到的成员，供本地构建与运行。
// 后台线程池只有一个线程，任务按提交顺序执行；UI线程即Swing的事件分发线程。
package com.intellij.openapi.application;

import javax.swing.SwingUtilities;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Application {

    private final Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();
    // 空闲一秒后线程结束，不让进程一直等它
    private final ExecutorService pool = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public void registerComponent(Object component) {
        components.put(component.getClass(), component);
    }

    public <T> T getComponent(Class<T> componentClass) {
        return componentClass.cast(components.get(componentClass));
    }

    public Future<?> executeOnPooledThread(Runnable action) {
        // Tasks queue behind one another here; IntelliJ's pooled threads run them concurrently.
        return pool.submit(action);
    }

    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }
}
