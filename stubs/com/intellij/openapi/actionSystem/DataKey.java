// IntelliJ Platform 的替身（stand-in）：只有插件调用到的成员，供本地构建与运行。
package com.intellij.openapi.actionSystem;

public class DataKey<T> {
}
