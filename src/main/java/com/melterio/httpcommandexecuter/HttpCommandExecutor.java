/*
 * Runs one command as one HTTP exchange. It builds the URL from the server and command address,
 * applies timeouts, user agent and auth cookie, and sends the body in the form its format picks.
 * It then copies the response body, error bodies included, into the command's stream and returns
 * the status with the session cookie. The connection is disconnected on return and on any
 * exception. Redirects are not followed, so a 3xx status goes back to the caller.
 */
package com.melterio.httpcommandexecuter;

import com.melterio.basic.Mapper;
import com.melterio.commandexecutor.CommandExecutor;
import com.melterio.pluginsInterfaces.NetworkClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Sends commands over HTTP(S) through the mapper's NetworkClient. HTTPS connections use the
 * process-wide defaults that CertificateAndHostVerifier installs.
 */
public class HttpCommandExecutor implements CommandExecutor {

    /**
     * Milliseconds, as HttpURLConnection expects.
     */
    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int DEFAULT_RESPONSE_TIMEOUT = 60 * 1000;
    /**
     * Chunk size for copy, so progress is reported at most every 16 KiB read.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    private final Mapper mMapper;
    /**
     * Sent as User-Agent once setAppInfo gives a non-null value.
     */
    private String mAppInfo;

    public HttpCommandExecutor(Mapper mapper) {
        mMapper = mapper;
    }

    @Override
    public void setAppInfo(String appInfo) {
        mAppInfo = appInfo;
    }

    @Override
    public Response execute(String serverUrl, Command command) throws IOException {
        NetworkClient networkClient = mMapper.getValueForKey(NetworkClient.class);
        // Only spaces are escaped: "/a b" becomes "/a%20b", and other characters are sent as they
        // are.
        HttpURLConnection connection = networkClient.openConnection(new URL(serverUrl + command.cmdAddress.replace(" ", "%20")));
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            // A zero or negative command timeout falls back to 60 s.
            connection.setReadTimeout(command.responseTimeout > 0 ? command.responseTimeout : DEFAULT_RESPONSE_TIMEOUT);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            if (mAppInfo != null) {
                connection.setRequestProperty("User-Agent", mAppInfo);
            }
            if (command.authKey != null && !command.authKey.isEmpty()) {
                // The auth key becomes the whole Cookie header, for example "SID=abc".
                connection.setRequestProperty("Cookie", command.authKey);
            }
            sendRequest(connection, command);

            int status = connection.getResponseCode();
            // getInputStream throws on error statuses, so 4xx and 5xx bodies come from the error
            // stream. That stream can be null when there is no body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                try {
                    // getContentLengthLong gives -1 when the server sends no length, and that -1
                    // reaches the report as the total.
                    copy(in, command.responseBodyStream, connection.getContentLengthLong(), command.receivingReport);
                } finally {
                    in.close();
                }
            }
            return new Response(status, getSessionCookie(connection, command.authKey));
        } finally {
            connection.disconnect();
        }
    }

    private void sendRequest(HttpURLConnection connection, Command command) throws IOException {
        Request request = command.cmdParams;
        // GET covers both no params and URL-encoded params with no body. Any other format, null
        // included, falls through to multipart.
        if (request == null || (request.format == Format.URLENCODE && request.body == null)) {
            connection.setRequestMethod("GET");
        } else if (request.format == Format.EMPTY_PUT) {
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            // A zero fixed length plus closing the stream sends a PUT with an empty body.
            connection.setFixedLengthStreamingMode(0);
            connection.getOutputStream().close();
        } else if (request.format == Format.URLENCODE) {
            // The fixed length is the UTF-8 byte count, not the character count, so non-ASCII text
            // still matches the declared length.
            byte[] body = request.body.getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        } else {
            sendMultipart(connection, request, command.sendingReport);
        }
    }

    /**
     * The proprietary dispositions go first as plain fields, then the content as the part the
     * standard disposition names, e.g. name="file"; filename="a.txt".
     */
    private void sendMultipart(HttpURLConnection connection, Request request, Report sendingReport) throws IOException {
        // A random UUID is used as the boundary so it is very unlikely to appear inside the
        // content.
        String boundary = UUID.randomUUID().toString();
        StringBuilder head = new StringBuilder();
        if (request.proprietaryContentDisposition != null) {
            for (Map.Entry<String, String> field : request.proprietaryContentDisposition.entrySet()) {
                head.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n\r\n")
                    .append(field.getValue()).append("\r\n");
            }
        }
        // Only one content part is written, and every standard disposition entry is added to its
        // header.
        head.append("--").append(boundary).append("\r\n").append("Content-Disposition: form-data");
        if (request.standardContentDisposition != null) {
            for (Map.Entry<String, String> field : request.standardContentDisposition.entrySet()) {
                head.append("; name=\"").append(field.getKey()).append("\"; ").append(field.getValue());
            }
        }
        head.append("\r\nContent-Type: application/octet-stream\r\n\r\n");
        byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Fixed-length mode needs the exact total: the head and tail byte counts plus
        // sendingContentSize. The content stream must yield exactly that many bytes, or the
        // connection rejects the body.
        connection.setFixedLengthStreamingMode(headBytes.length + request.sendingContentSize + tailBytes.length);
        OutputStream out = connection.getOutputStream();
        out.write(headBytes);
        copy(request.sendingContentInputStream, out, request.sendingContentSize, sendingReport);
        out.write(tailBytes);
        out.close();
    }

    /**
     * Copies until end of stream and reports after each read; a 40 KiB body read in full chunks
     * reports 16, 32 and 40 KiB handled. Neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out, long total, Report report) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long handled = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            handled += read;
            if (report != null) {
                report.onProgress(total, handled);
            }
        }
    }

    /**
     * The cookie the response sets, as "name=value"; without one, the cookie sent.
     */
    private static String getSessionCookie(HttpURLConnection connection, String sentAuthKey) {
        // Only one Set-Cookie value is read, and "SID=abc; Path=/; HttpOnly" gives "SID=abc".
        String cookie = connection.getHeaderField("Set-Cookie");
        return cookie == null ? sentAuthKey : cookie.split(";", 2)[0].trim();
    }
}
