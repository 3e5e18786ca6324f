/*
 * Sends JSON POST requests through one shared HttpClient and returns the raw response body as a
 * string. When a token is given, it is forwarded under the header name configured in Sa-Token.
 */
package com.cloud.sa.flow.commom.common.Request;

import cn.dev33.satoken.SaManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * HTTP 调用工具
 */
public class StHttpRequest {

    /**
     * One client is shared by every call; it has a 10-second connect timeout, while each request
     * allows 60 seconds overall.
     */
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * 以 JSON 体 POST 到 url，带上调用者的 token，返回响应体
     */
    public static String postHttpClient(String url, String jsonBody, String token) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8));
        // A null token means the request carries no login header at all.
        if (token != null) {
            builder.header(SaManager.getConfig().getTokenName(), token);
        }
        // The body is returned whatever the status code, so a 404 or 500 reply comes back as
        // ordinary text. I/O and interruption exceptions propagate to the caller.
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
    }
}
