/*
 * Remote tool types; ThriftGenServer's command endpoint rejects any toolsType other than
 * HB_THRIFT's string.
 */
package com.sankuai.hotel.xiaomi.thriftgen.enums;

/**
 * 远程服务器上可执行的工具类型
 */
public enum ToolTypeEnums {

    // 用thrift工具生成Java代码
    HB_THRIFT("hb_thrift");

    private final String type;

    ToolTypeEnums(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
