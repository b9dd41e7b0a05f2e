/*
 * Collects every thrift file under the selected files or folders, along with the files they
 * include, and uploads them to a remote generator under a fresh key. It then runs the generator
 * and downloads each produced file into the module's src/main/java tree. actionPerformed reads the
 * selection on the UI thread and does the rest on a pooled thread. There, getAllThriftFilesPath
 * walks folders and calls parseIncludeFileBFS to follow include lines breadth-first. Component
 * calls must run in this order: createKey, uploadThriftFile per path, executeCommand,
 * getFilesListByKey, downloadFile per result, then deleteKey. Any exception stops the run and is
 * shown in a warning dialog posted back to the UI thread.
 */
package com.sankuai.hotel.xiaomi.thriftgen;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.sankuai.hotel.xiaomi.thriftgen.enums.ToolTypeEnums;
import com.sankuai.hotel.xiaomi.thriftgen.exception.APIException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import javax.swing.Icon;

public class GenThriftAction extends AnAction {

    // 服务器上生成文件的输出目录
    private static final String REMOTE_THRIFT_GEN_OUTPUT_DIR = "/tmp/hbthriftout/";
    /**
     * Used twice: joined to the module path to give the local root for downloads, and as the
     * folder every downloaded file must stay inside.
     */
    private static final String JAVA_SRC_DIR = "src/main/java";

    /**
     * 遍历选中的文件或者文件夹中的Thrift，并获取其依赖的文件，一并上传
     */
    @Override
    public void actionPerformed(AnActionEvent e) {
        final Application application = ApplicationManager.getApplication();
        final RemoteThriftGenComponent remoteThriftGenComponent = application.getComponent(RemoteThriftGenComponent.class);
        // 选中的内容在UI线程读取，上传、执行命令和下载在后台线程进行，避免界面卡住
        final Project project = e.getProject();
        // Null when nothing is selected; the loop below is skipped in that case and the run ends
        // with no dialog.
        final VirtualFile[] virtualFiles = e.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY);
        application.executeOnPooledThread(new Runnable() {
            public void run() {
                try {
                    if (project == null) {
                        throw new FileNotFoundException("找不到Project目录");
                    }
                    // Starts as the project base path and is replaced by the folder of the first
                    // module found for a selected file; later selections never change it.
                    String modulePath = project.getBasePath();

                    // 获取当前选择目录下的所有thrift文件路径
                    boolean defaultModulePath = true;
                    String key = remoteThriftGenComponent.createKey();
                    List<String> thriftFilePaths = new ArrayList<String>();
                    if (virtualFiles != null) {
                        for (VirtualFile virtualFile : virtualFiles) {
                            if (defaultModulePath) {
                                Module module = ModuleUtil.findModuleForFile(virtualFile, project);
                                if (module != null) {
                                    modulePath = module.getModuleFilePath();
                                    // Keeps the folder of the module file, e.g.
                                    // "/work/app/app.iml" becomes "/work/app".
                                    modulePath = modulePath.substring(0, modulePath.lastIndexOf("/"));
                                    defaultModulePath = false;
                                }
                            }

                            // Each call removes duplicates only within its own result, so a file
                            // reached from two selections is listed, and uploaded, twice.
                            thriftFilePaths.addAll(getAllThriftFilesPath(virtualFile, true));
                        }
                    }
                    // Returns with no dialog when nothing thrift-like was found.
                    if (thriftFilePaths.size() == 0) {
                        return;
                    }
                    // 上传全部thrift文件
                    for (String thriftFilePath: thriftFilePaths) {
                        remoteThriftGenComponent.uploadThriftFile(thriftFilePath, key);
                    }

                    // 执行命令
                    remoteThriftGenComponent.executeCommand(key, ToolTypeEnums.HB_THRIFT);
                    // 获取执行命令的结果文件列表
                    List<String> files = remoteThriftGenComponent.getFilesListByKey(key);
                    List<String> generatedFiles = new ArrayList<String>();

                    for (String file: files) {
                        // Skips the output folder prefix plus one more character, then finds the
                        // next slash, dropping the first folder under the output root. For
                        // "/tmp/hbthriftout/k1/com/a/B.java" the prefix length is 17, so the
                        // search starts at 18 and finds index 19. This gives filePackage "/com/a",
                        // fileName "B.java" and fileLocation modulePath + "/src/main/java/com/a".
                        int startIx = REMOTE_THRIFT_GEN_OUTPUT_DIR.length() + 1;
                        // 文件的包目录和文件名字
                        startIx = file.indexOf("/", startIx);
                        String filePackage = file.substring(startIx, file.lastIndexOf("/"));
                        String fileLocation = modulePath + "/" + JAVA_SRC_DIR + filePackage;
                        String fileName = file.substring(file.lastIndexOf("/") + 1);
                        File srcDir = new File(modulePath + "/" + JAVA_SRC_DIR);
                        // Compares canonical paths, so a server path with ".." segments that would
                        // land outside src/main/java ends the run before anything is written for
                        // it.
                        if (!isInsideDir(srcDir, new File(fileLocation, fileName))) {
                            throw new IOException("非法的文件路径: " + file);
                        }

                        generatedFiles.add(filePackage+"/"+fileName);
                        remoteThriftGenComponent.downloadFile(file, fileLocation);

                        // 刷新保证生成的文件立马显示在项目中
                        VirtualFileManager.getInstance().refreshWithoutFileWatcher(true);
                    }

                    // The count uses files.size(); it matches generatedFiles because each entry is
                    // either added or aborts the loop.
                    String okMsg = "生成成功！共生成" + files.size() + "个文件：" + "\n";
                    for (String gfile : generatedFiles) {
                        okMsg += (gfile + "\n");
                    }

                    showMessageDialog(application, okMsg, "执行成功", Messages.getInformationIcon());
                    // Reached only when every step above succeeded.
                    remoteThriftGenComponent.deleteKey(key);
                } catch (Exception e1) {
                    showMessageDialog(application, e1.getMessage(), "提示", Messages.getWarningIcon());
                }
            }
        });
    }

    /**
     * 对话框只能在UI线程显示
     */
    private static void showMessageDialog(Application application, final String message, final String title, final Icon icon) {
        // Posts the dialog to the event thread; the calling background thread does not wait for
        // it.
        application.invokeLater(new Runnable() {
            public void run() {
                Messages.showMessageDialog(message, title, icon);
            }
        });
    }

    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Adding the separator means the base folder itself does not count as inside, and neither
        // does a sibling sharing its prefix. With base "/m/src/main/java",
        // "/m/src/main/java/com/A.java" is inside but "/m/src/main/javafoo/A.java" is not.
        return targetPath.startsWith(basePath + File.separator);
    }

    /**
     * 递归获取文件夹下所有Thrift文件的绝对路径
     * @param virtualFile 根目录
     * @param isNeedInclude 递归的时候是否需要include文件列表
     */
    private List<String> getAllThriftFilesPath(VirtualFile virtualFile, boolean isNeedInclude) {
        // The set removes paths repeated within this subtree, e.g. an include shared by two files;
        // the returned list's order is therefore unspecified.
        Set<String> files = new HashSet<String>();
        if (virtualFile.isDirectory()) {
            VirtualFile[] children = virtualFile.getChildren();
            for (VirtualFile child : children) {
                files.addAll(getAllThriftFilesPath(child, isNeedInclude));
            }
        } else {
            String path = virtualFile.getCanonicalPath();
            // The suffix test has no dot; uploadThriftFile later requires the text after the last
            // dot to be exactly thrift and throws otherwise.
            if (path != null && path.endsWith("thrift")) {
                if (isNeedInclude) {
                    files.addAll(parseIncludeFileBFS(virtualFile));
                }
                // The selected file is added along with its includes, so both reach the upload
                // loop.
                files.add(virtualFile.getCanonicalPath());
            }
        }

        return new ArrayList<String>(files);
    }

    /**
     * 遍历当前文件的所有依赖文件
     * @param rootFile 当前需要解析的Thrift文件
     * @return 所有依赖文件的绝对路径
     */
    private List<String> parseIncludeFileBFS(VirtualFile rootFile) {
        // May list one path several times when several files include it; getAllThriftFilesPath
        // removes the repeats.
        List<String> includeFiles = new ArrayList<String>();
        // 已经被解析过的文件，其中包括解析了但是没有include的文件
        Set<String> alreadyParsedFiles = new HashSet<String>();
        // 等待解析的文件队列
        Queue<VirtualFile> readyToParse = new ArrayDeque<VirtualFile>();
        readyToParse.add(rootFile);

        while (readyToParse.size() != 0) {
            VirtualFile virtualFile = readyToParse.poll();
            String currentPath = virtualFile.getCanonicalPath();
            // Each canonical path is read once, so include cycles such as a including b and b
            // including a end after both are parsed.
            if (alreadyParsedFiles.contains(currentPath)) {
                continue;
            } else {
                alreadyParsedFiles.add(currentPath);
            }
            if (currentPath != null) {
                // Reduces the path to its folder, the base for relative includes. For
                // "/p/idl/a.thrift" including "common/b.thrift", this resolves to
                // "/p/idl/common/b.thrift".
                currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
            }

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(virtualFile.getInputStream()));
                String line;
                int lineNo = 0;
                while ((line = reader.readLine()) != null) {
                    lineNo++;
                    String include = line.trim();

                    // Matches the trimmed line case-insensitively, takes the text between the
                    // first pair of double quotes, and falls back to single quotes when no double
                    // quote is present.
                    if (include.toLowerCase().startsWith("include")) {
                        int firstQuoteIx = include.indexOf("\"");
                        int secondQuoteIx = include.indexOf("\"", firstQuoteIx+1);
                        if (firstQuoteIx == -1) {
                            firstQuoteIx = include.indexOf("'");
                            secondQuoteIx = include.indexOf("'", firstQuoteIx+1);
                        }
                        String includePath = include.substring(firstQuoteIx+1, secondQuoteIx);
                        String absolutePath;
                        if (includePath.startsWith("/")) {
                            absolutePath = includePath;
                        } else {
                            absolutePath = currentPath + "/" + includePath;
                        }
                        File tmpFile = new File(absolutePath);
                        // A missing include stops the whole run with the include text, the
                        // including file and its 1-based line number.
                        if (!tmpFile.exists()) {
                            String errMsg = includePath + "文件不存在: at "+ virtualFile.getCanonicalPath() + " line:" + lineNo;
                            reader.close();
                            throw new FileNotFoundException(errMsg);
                        } else {
                            String canonicalPath = tmpFile.getCanonicalPath();
                            includeFiles.add(canonicalPath);
                            // Resolves the canonical path back to a VirtualFile so it can be
                            // queued. If none is found, the path is still recorded, but its own
                            // includes are not followed.
                            VirtualFile vfile = LocalFileSystem.getInstance().findFileByIoFile(new File(canonicalPath));
                            if (vfile != null) {
                                readyToParse.add(vfile);
                            }
                        }
                    }
                }
                reader.close();
            } catch (IOException e) {
                // FileNotFoundException is an IOException, so the missing-include error above is
                // also wrapped here into the unchecked APIException that reaches the warning
                // dialog.
                throw new APIException(e);
            }
        }

        return includeFiles;
    }
}
