// 插件启动器：只做IDE替插件做的事。从classpath读取META-INF/plugin.xml，
// 创建并初始化其中的application component，创建其中的action，
// 用参数给出的项目目录和选中的文件/文件夹构造事件，然后在UI线程调用actionPerformed。
// 用法：PluginLauncher <项目目录> <选中的文件或文件夹>...
package launcher;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.InputStream;

public class PluginLauncher {

    public static void main(String[] args) throws Exception {
        InputStream in = PluginLauncher.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml");
        Document plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        in.close();

        // Every implementation-class is treated as an application component, including any
        // declared under project or module components, which IntelliJ would not create as
        // application components.
        NodeList components = plugin.getElementsByTagName("implementation-class");
        for (int i = 0; i < components.getLength(); i++) {
            String className = components.item(i).getTextContent().trim();
            ApplicationComponent component = (ApplicationComponent) Class.forName(className).newInstance();
            component.initComponent();
            ApplicationManager.getApplication().registerComponent(component);
        }
        // Only the first action element is created; IntelliJ registers every action that
        // plugin.xml declares.
        Element actionElement = (Element) plugin.getElementsByTagName("action").item(0);
        final AnAction action = (AnAction) Class.forName(actionElement.getAttribute("class")).newInstance();

        final AnActionEvent event = new AnActionEvent(new Project(new File(args[0]).getAbsolutePath()));
        VirtualFile[] selected = new VirtualFile[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            selected[i - 1] = new VirtualFile(new File(args[i]));
        }
        event.putData(PlatformDataKeys.VIRTUAL_FILE_ARRAY, selected);
        // 和IDE一样在UI线程调用action，再等后台任务和它交给UI线程的对话框完成
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                action.actionPerformed(event);
            }
        });
        awaitBackgroundTasks();
    }

    /**
     * 等后台线程上已提交的任务，以及它们交给UI线程的对话框完成（替身的后台任务按提交顺序执行）
     */
    public static void awaitBackgroundTasks() throws Exception {
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            public void run() {
            }
        }).get();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }
}
