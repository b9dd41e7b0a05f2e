// IntelliJ Platform 的替身（stand-in）：只有插件调用到的成员，供本地构建与运行。
// 模块即离文件最近的、含有 *.iml 文件的上级目录。
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public class ModuleUtil {

    /**
     * Ignores project, scanning parent folders; IntelliJ consults the project's module structure
     * instead.
     */
    public static Module findModuleForFile(VirtualFile file, Project project) {
        for (File dir = new File(file.getCanonicalPath()); dir != null; dir = dir.getParentFile()) {
            File[] children = dir.listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (child.getName().endsWith(".iml")) {
                    return new Module(child.getPath());
                }
            }
        }
        return null;
    }
}
