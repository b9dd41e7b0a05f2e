/*
 * Runs the plugin end to end through PluginLauncher against an in-process ThriftGenServer and
 * captures its dialogs from standard output. startServer binds the server once for the class and
 * publishes its URL in the thriftgen.host system property before any test runs. Each test writes
 * .thrift files into a temporary project, runs the launcher on one selected path, then checks the
 * printed dialog text and the Java files under the module's src/main/java. Comparing the
 * /tmp/hbthriftout listing before and after a run checks that the run leaves no key folder behind.
 */
package com.sankuai.hotel.xiaomi.thriftgen;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.sankuai.hotel.xiaomi.thriftgen.enums.ErrorEnums;
import com.sankuai.hotel.xiaomi.thriftgen.exception.APIException;
import com.sun.net.httpserver.HttpServer;
import genserver.ThriftGenServer;
import launcher.PluginLauncher;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.swing.SwingUtilities;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * 通过启动器按plugin.xml运行插件，连接测试内启动的生成服务器替身
 */
public class GenThriftActionTest {

    private static HttpServer server;

    @Rule
    public TemporaryFolder project = new TemporaryFolder();

    // 对话框打印到标准输出
    private final ByteArrayOutputStream dialogs = new ByteArrayOutputStream();
    private PrintStream stdout;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the OS pick a free port; the actual port is read back from the bound
        // address.
        server = ThriftGenServer.start(0);
        System.setProperty("thriftgen.host", "http://localhost:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void captureDialogs() throws IOException {
        stdout = System.out;
        // Autoflush makes each println land in dialogs at once, and UTF-8 lets takeDialogs decode
        // the Chinese titles exactly.
        System.setOut(new PrintStream(dialogs, true, "UTF-8"));
    }

    @After
    public void restoreStdout() {
        System.setOut(stdout);
    }

    @Test
    public void generatesSelectedFolderIntoModule() throws Exception {
        // The empty mod.iml makes mod the nearest module folder, which is why the generated files
        // are expected under mod/src/main/java.
        write("mod/mod.iml", "");
        write("mod/idl/a.thrift", "namespace java com.demo.a\nstruct A { 1: i32 x }\n");
        write("mod/idl/b.thrift", "namespace java com.demo.b\nservice B { void ping() }\n");
        String[] keysBefore = serverKeys();

        String dialog = run("mod/idl");
        // The two generated files may be listed in any order, so sortLines orders only the file
        // lines before the exact comparison.
        assertEquals("[执行成功] 生成成功！共生成2个文件：\n/com/demo/a/A.java\n/com/demo/b/B.java\n\n", sortLines(dialog));
        assertTrue(new File(project.getRoot(), "mod/src/main/java/com/demo/a/A.java").isFile());
        assertTrue(new File(project.getRoot(), "mod/src/main/java/com/demo/b/B.java").isFile());
        assertArrayEquals(keysBefore, serverKeys());

        // 选中的内容里没有thrift文件时什么也不做
        write("mod/doc/readme.txt", "x");
        // A selection with no .thrift file must print no dialog at all, not even an empty one.
        assertEquals("", run("mod/doc"));

        // 在UI线程上action不等服务器就返回，对话框之后才显示
        final AnActionEvent event = new AnActionEvent(new Project(project.getRoot().getPath()));
        event.putData(PlatformDataKeys.VIRTUAL_FILE_ARRAY, new VirtualFile[]{new VirtualFile(new File(project.getRoot(), "mod/idl"))});
        // A one-element array lets the lambda hand the dialog size back out, since it cannot
        // assign a local variable.
        final int[] shownOnReturn = new int[1];
        SwingUtilities.invokeAndWait(() -> {
            new GenThriftAction().actionPerformed(event);
            shownOnReturn[0] = dialogs.size();
        });
        // Waits for the pooled task and the dialog it queued on the UI thread; a size of 0 at
        // return proves the dialog came afterwards.
        PluginLauncher.awaitBackgroundTasks();
        assertEquals(0, shownOnReturn[0]);
        assertTrue(takeDialogs().startsWith("[执行成功] 生成成功！共生成2个文件："));
    }

    @Test
    public void followsIncludesRelativeToEachFile() throws Exception {
        write("mod/mod.iml", "");
        write("common/c.thrift", "namespace java com.common\ninclude \"d.thrift\"\nstruct C { 1: d.D d }\n");
        write("common/d.thrift", "namespace java com.common\nstruct D { 1: string s }\n");
        write("mod/idl/a.thrift", "namespace java com.demo\ninclude '../../common/c.thrift'\nstruct A { 1: c.C c }\n");

        // Selecting only a.thrift still yields 3 files: its include pulls in c.thrift, and
        // c.thrift's relative include pulls in d.thrift from common.
        assertTrue(run("mod/idl/a.thrift").contains("共生成3个文件"));
        assertTrue(new File(project.getRoot(), "mod/src/main/java/com/common/D.java").isFile());

        File missing = write("mod/m/m.thrift", "namespace java com.m\n\ninclude \"nope.thrift\"\n");
        assertEquals("[提示] nope.thrift文件不存在: at " + missing.getCanonicalPath() + " line:3\n", run("mod/m"));
        // A failed include must stop the run before anything is generated for that module.
        assertFalse(new File(project.getRoot(), "mod/src/main/java/com/m").exists());
    }

    @Test
    public void showsRemoteAndFileTypeErrors() throws Exception {
        write("mod/bad/x.thrift", "struct X { 1: i32\n");
        String dialog = run("mod/bad");
        // The unterminated struct makes the thrift compiler fail, and its output, which the server
        // returns as the message, must reach the warning dialog.
        assertTrue(dialog, dialog.startsWith("[提示] [ERROR:") && dialog.contains("syntax error"));

        write("mod/odd/qthrift", "struct Q { 1: i32 a }\n");
        // qthrift ends in "thrift" but has no dot, so it has to be rejected as the wrong file type
        // rather than sent.
        assertEquals("[提示] " + ErrorEnums.FILE_TYPE_ERROR.getMessage() + "\n", run("mod/odd/qthrift"));

        // 服务器下载返回错误状态时报错，不当作已生成
        try {
            // No key folder named nokey exists, so the server answers 404, and downloadFile must
            // raise APIException instead of treating the file as generated.
            new RemoteThriftGenComponent().downloadFile("/tmp/hbthriftout/nokey/com/x/X.java", project.getRoot().getPath());
            fail();
        } catch (APIException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
    }

    private File write(String path, String content) throws IOException {
        File file = new File(project.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /**
     * 选中项目下的一个路径运行插件，返回打印出的对话框
     */
    private String run(String selected) throws Exception {
        // The launcher waits for background tasks before returning, so the dialogs are complete
        // when takeDialogs reads them.
        PluginLauncher.main(new String[]{project.getRoot().getPath(), new File(project.getRoot(), selected).getPath()});
        return takeDialogs();
    }

    private String takeDialogs() throws IOException {
        String shown = dialogs.toString("UTF-8");
        // Clearing the buffer keeps one run's dialogs out of the next assertion.
        dialogs.reset();
        return shown;
    }

    private static String[] serverKeys() {
        String[] keys = new File("/tmp/hbthriftout").list();
        // list() gives null while the folder does not exist yet; an empty array keeps before/after
        // comparisons uniform.
        return keys == null ? new String[0] : keys;
    }

    private static String sortLines(String dialog) {
        String[] lines = dialog.split("\n", -1);
        // split with -1 keeps the trailing empties, e.g. "H\nA\nB\n\n" gives [H, A, B, "", ""],
        // and sorting from index 1 up to length-2 (3) touches only A and B.
        Arrays.sort(lines, 1, lines.length - 2);
        return String.join("\n", lines);
    }
}
