package com.melterio.pluginsInterfaces;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the HTTP connections the command executor sends its commands through.
 */
public interface NetworkClient {
    HttpURLConnection openConnection(URL url) throws IOException;
}
