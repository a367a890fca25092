/*
 * Blocking HTTP client over HttpURLConnection: get builds a URL-encoded query string, post turns
 * the body into JSON with fastjson, and both go through request. request sends the headers and any
 * body, reads the reply as UTF-8 and turns a status of 400 or more, or any IOException, into
 * VisibleException. Each call opens and disconnects its own connection, and no timeouts are set
 * here.
 */
package com.privevik.cloud.paascommon.utils;

import com.alibaba.fastjson.JSON;
import com.privevik.cloud.paascommon.exception.VisibleException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP 调用工具类, 返回响应体文本
 */
public class HttpUtils {

    /**
     * GET 请求, params 中值为 null 的参数不发送
     */
    public static String get(String url, Map<String, Object> params, Map<String, String> headers) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    // The separator goes only between pairs, and keys and values are both encoded;
                    // in that order {a=1, b=null, c=x y} gives a=1&c=x+y.
                    query.append(query.length() == 0 ? "" : "&").append(encode(entry.getKey())).append('=')
                            .append(encode(String.valueOf(entry.getValue())));
                }
            }
        }
        // A URL that already holds a query gets & instead of ?, so /p?x=1 plus a=1 becomes
        // /p?x=1&a=1.
        String fullUrl = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
        return request("GET", fullUrl, null, headers);
    }

    /**
     * POST 请求, body 以 JSON 发送
     */
    public static String post(String url, Object body, Map<String, String> headers) {
        // request sets no Content-Type itself, so any type the server needs must come in headers.
        return request("POST", url, JSON.toJSONString(body), headers);
    }

    private static String request(String method, String url, String body, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (headers != null) {
                headers.forEach(connection::setRequestProperty);
            }
            // Output is enabled only when there is a body, so a GET sends none.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // The error stream carries the body of a 4xx or 5xx reply and may be null, hence the
            // empty-string fallback.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String response = in == null ? "" : read(in);
            // The error body goes into the exception text so callers see the server's own message.
            if (status >= 400) {
                throw new VisibleException("HTTP " + status + " from " + url + ": " + response);
            }
            return response;
        } catch (IOException e) {
            throw new VisibleException(e);
        } finally {
            // Runs after success and failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this branch is not reached.
            throw new IllegalStateException(e);
        }
    }
}
