// IntelliJ Platform 的替身（stand-in）：只有插件调用到的成员，供本地构建与运行。
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

public class AnActionEvent {

    private final Project project;
    private final Map<DataKey<?>, Object> data = new HashMap<DataKey<?>, Object>();

    public AnActionEvent(Project project) {
        this.project = project;
    }

    public <T> void putData(DataKey<T> key, T value) {
        data.put(key, value);
    }

    public Project getProject() {
        return project;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataKey<T> key) {
        // Gives only putData values; IntelliJ asks the event's data context.
        return (T) data.get(key);
    }
}
