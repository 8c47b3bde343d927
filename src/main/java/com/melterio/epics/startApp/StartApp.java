package com.melterio.epics.startApp;

import com.melterio.epics.Epic;

/**
 * Signs in from the stored credentials, if there are any.
 */
public interface StartApp extends Epic<StartApp.Request, StartApp.Response> {

    class Request {
    }

    class Response {
        public boolean isSignedIn;
    }
}
