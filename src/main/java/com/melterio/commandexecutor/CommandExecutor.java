package com.melterio.commandexecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Sends one command to a portal and streams the response body into the command's output stream.
 */
public interface CommandExecutor {

    /**
     * Sent with every command as the User-Agent, e.g. "App/2.1".
     */
    void setAppInfo(String appInfo);

    /**
     * Sends the command to serverUrl + command.cmdAddress. Any HTTP status gives a Response;
     * transport failures throw IOException. RuntimeExceptions thrown by the reports pass through.
     */
    Response execute(String serverUrl, Command command) throws IOException;

    enum Format {
        URLENCODE,
        MULTIPART_FORM_DATA,
        EMPTY_PUT
    }

    /**
     * A URLENCODE request without a body is sent as GET, with one as a POST form; EMPTY_PUT is a
     * PUT with no body; MULTIPART_FORM_DATA posts the dispositions and then the content stream.
     */
    class Request {
        public final Format format;
        public final String body;
        public HashMap<String, String> proprietaryContentDisposition;
        public HashMap<String, String> standardContentDisposition;
        public InputStream sendingContentInputStream;
        public long sendingContentSize;

        public Request(Format format, String body) {
            this.format = format;
            this.body = body;
        }
    }

    interface Report {
        void onProgress(Long total, Long handledBytes);
    }

    class Command {
        /** The session cookie, "name=value". */
        public String authKey;
        public String cmdAddress;
        /** Null sends a GET. */
        public Request cmdParams;
        public OutputStream responseBodyStream;
        public Report receivingReport;
        public Report sendingReport;
        /** Read timeout in ms; 0 keeps the executor's default. */
        public int responseTimeout;
    }

    class Response {
        private final int mStatus;
        private final String mAuthKey;

        public Response(int status, String authKey) {
            mStatus = status;
            mAuthKey = authKey;
        }

        public int status() {
            return mStatus;
        }

        /** The session cookie the server set, or the one the command was sent with. */
        public String authKey() {
            return mAuthKey;
        }
    }
}
