// IntelliJ Platform 的替身（stand-in）：只有插件调用到的成员，供本地构建与运行。
package com.intellij.openapi.application;

import java.util.HashMap;
import java.util.Map;

public class Application {

    private final Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();

    public void registerComponent(Object component) {
        components.put(component.getClass(), component);
    }

    public <T> T getComponent(Class<T> componentClass) {
        return componentClass.cast(components.get(componentClass));
    }
}
