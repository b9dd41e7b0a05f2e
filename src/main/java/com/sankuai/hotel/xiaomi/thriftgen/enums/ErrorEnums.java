/*
 * Error codes paired with user-facing messages; APIException(ErrorEnums) copies both, so a caught
 * exception's getMessage() is the message text of its constant.
 */
package com.sankuai.hotel.xiaomi.thriftgen.enums;

/**
 * 插件的错误码
 */
public enum ErrorEnums {

    REMOTE_COMMAND_EXECUTE_ERROR(1001, "远程命令执行失败"),
    EXTERNAL_ERROR(1002, "远程服务器返回错误"),
    FILE_TYPE_ERROR(1003, "文件类型错误，只能上传.thrift文件"),
    GET_KEY_ERROR(1004, "向服务器申请密钥失败");

    private final int code;
    private final String message;

    ErrorEnums(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
