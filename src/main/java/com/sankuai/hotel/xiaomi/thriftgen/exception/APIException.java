/*
 * Unchecked error with a numeric code, built three ways: from an ErrorEnums constant, from an
 * explicit code and message, or by wrapping a cause, whose message it reuses with code 0.
 */
package com.sankuai.hotel.xiaomi.thriftgen.exception;

import com.sankuai.hotel.xiaomi.thriftgen.enums.ErrorEnums;

/**
 * 调用远程服务或读取本地文件出错，getMessage()即展示给用户的提示
 */
public class APIException extends RuntimeException {

    private final int code;

    public APIException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.code = 0;
    }

    public APIException(int code, String message) {
        super(message);
        this.code = code;
    }

    public APIException(ErrorEnums errorEnums) {
        this(errorEnums.getCode(), errorEnums.getMessage());
    }
}
