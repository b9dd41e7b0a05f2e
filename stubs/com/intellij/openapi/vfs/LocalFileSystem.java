// IntelliJ Platform 的替身（stand-in）：只有插件调用到的成员，供本地构建与运行。
package com.intellij.openapi.vfs;

import java.io.File;

public class LocalFileSystem {

    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    public VirtualFile findFileByIoFile(File file) {
        // A new object on every call, whereas the platform hands back its cached VirtualFile.
        return file.exists() ? new VirtualFile(file) : null;
    }
}
