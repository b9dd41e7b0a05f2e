// IntelliJ Platform 的替身（stand-in）：只有插件调用到的成员，供本地构建与运行。
// 替身没有文件缓存，刷新无事可做。
package com.intellij.openapi.vfs;

public class VirtualFileManager {

    private static final VirtualFileManager INSTANCE = new VirtualFileManager();

    public static VirtualFileManager getInstance() {
        return INSTANCE;
    }

    /**
     * IntelliJ rescans its files here.
     */
    public void refreshWithoutFileWatcher(boolean asynchronous) {
    }
}
