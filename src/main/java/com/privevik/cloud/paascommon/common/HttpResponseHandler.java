/*
 * Static helpers that end a servlet response with a 302 redirect or a 401, 403 or 500 error
 * through the container's sendRedirect and sendError, which commit the response.
 */
package com.privevik.cloud.paascommon.common;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * 按状态码输出 HTTP 响应
 */
public class HttpResponseHandler {

    public static void code302Handle(HttpServletResponse response, String url) throws IOException {
        response.sendRedirect(url);
    }

    public static void code401Handle(HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    public static void code403Handle(HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }

    /**
     * The message goes into the container's error page, so the container decides how much of it
     * the client sees.
     */
    public static void code500Handle(HttpServletResponse response, String message) throws IOException {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
    }
}
