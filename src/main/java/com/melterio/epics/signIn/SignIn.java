package com.melterio.epics.signIn;

import com.melterio.epics.Epic;

/**
 * Attaches this device to the resolved server with a user and password, or with a web sign-on
 * activation code alone.
 */
public interface SignIn extends Epic<SignIn.Request, SignIn.Response> {

    class Request {
        public String userName;
        public String password;
        public String ssoActivationCode;
    }

    class Response {
        public String userFirstName;
        public String userLastName;
        public byte[] avatarRawData;
    }
}
