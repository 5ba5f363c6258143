package com.drarira.chudai;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 安装包更新插件：MainActivity 注册名为 "ApkUpdate"；项目中没有调用它的方法。
 */
@CapacitorPlugin(name = "ApkUpdate")
public class ApkUpdatePlugin extends Plugin {
}
