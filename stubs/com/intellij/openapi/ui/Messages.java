// IntelliJ Platform 的替身（stand-in）：只有插件调用到的成员，供本地构建与运行。
// 对话框只把标题和内容打印到标准输出。
package com.intellij.openapi.ui;

import javax.swing.Icon;

public class Messages {

    public static void showMessageDialog(String message, String title, Icon icon) {
        System.out.println("[" + title + "] " + message);
    }

    public static Icon getInformationIcon() {
        // Null here; IntelliJ returns its information icon.
        return null;
    }

    public static Icon getWarningIcon() {
        return null;
    }
}
