// IntelliJ Platform 的替身（stand-in）：只有插件调用到的成员，供本地构建与运行。
// 直接对应本地磁盘上的文件。
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class VirtualFile {

    private final File file;

    /**
     * IntelliJ's VirtualFile is abstract, obtained from a file system; this wraps any File, even
     * missing ones.
     */
    public VirtualFile(File file) {
        this.file = file;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public VirtualFile[] getChildren() {
        File[] files = file.listFiles();
        if (files == null) {
            return new VirtualFile[0];
        }
        Arrays.sort(files);
        VirtualFile[] children = new VirtualFile[files.length];
        for (int i = 0; i < files.length; i++) {
            children[i] = new VirtualFile(files[i]);
        }
        return children;
    }

    public String getCanonicalPath() {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }
}
