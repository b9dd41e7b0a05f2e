// IntelliJ Platform 的替身（stand-in）：只有插件调用到的成员，供本地构建与运行。
package com.intellij.openapi.application;

public class ApplicationManager {

    /**
     * Fixed instance here; the platform supplies its own running Application.
     */
    private static final Application APPLICATION = new Application();

    public static Application getApplication() {
        return APPLICATION;
    }
}
