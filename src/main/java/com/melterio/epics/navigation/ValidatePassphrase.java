/*
 * Checks a passphrase against an uid; the answer is one of three ValidType values: VALID,
 * NOT_VALID or TOO_MANY.
 */
package com.melterio.epics.navigation;

import com.melterio.epics.Epic;

public interface ValidatePassphrase extends Epic<ValidatePassphrase.Request, ValidatePassphrase.Response> {

    enum ValidType {
        VALID,
        NOT_VALID,
        TOO_MANY,
    }

    class Request {
        public String uid;
        public String passphrase;
    }

    class Response {
        public ValidType isValid;
    }
}
