/*
 * Creates a new default Apache CloseableHttpClient on every call; each caller owns the client it
 * gets and should close it.
 */
package com.sankuai.hotel.xiaomi.thriftgen.utils;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpClientUtils {

    public static CloseableHttpClient getHttpClient() {
        return HttpClients.createDefault();
    }
}
