package com.melterio.network;

import com.melterio.pluginsInterfaces.NetworkClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens plain platform connections; an https URL gives an HttpsURLConnection with the process-wide
 * socket factory and hostname verifier.
 */
public class NetworkClientImpl implements NetworkClient {

    @Override
    public HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
