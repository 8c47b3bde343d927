/*
 * Checked exception that carries one error code from the fixed EpicErrorCode set, plus an optional
 * string of extra detail. Callers read the code to tell failures apart.
 */
package com.melterio.basic;

public class EpicException extends Exception {

    public EpicException(EpicErrorCode epicErrorCode) {
        mErrorCode = epicErrorCode;
    }

    public EpicException(EpicErrorCode epicErrorCode, String errorData) {
        mErrorCode = epicErrorCode;
        mErrorData = errorData;
    }

    public EpicErrorCode getErrorCode() {
        return mErrorCode;
    }

    public String getErrorData() {
        return mErrorData;
    }

    private EpicErrorCode mErrorCode;
    /**
     * Stays null when the one-argument constructor is used, so getErrorData can return null.
     */
    private String mErrorData;


    public enum EpicErrorCode {
        INTERNAL_ERROR,
        NO_CONNECTIVITY,
        SIGNED_OFFLINE,
        NETWORK_ERROR,
        CONNECTION_TIMEOUT,
        SSL_ERROR,
        PASSPHRASE_REQUIRED,
        UNKNOWN_HOST,
        INVALID_USER_OR_PASSWORD,
        TOO_MANY_TRIES,
        MALFORMED_SERVER_RESPONSE,
        FILE_NOT_FOUND,
        PERMISSION_DENIED,
        CANT_WRITE_TO_LOCAL_FILE_SYSTEM,
        SESSION_CREATION_FAILED,
        CREATE_SERVER_FAILED,
        FETCH_FOLDER_ERROR,
        UPLOAD_ERROR,
        INVALID_CREDENTIALS,
        NOT_ENOUGH_STORAGE_SPACE,
        FILE_WITH_THE_SAME_NAME_EXIST,
        CANCELED,
        FAILED_GENERATE_ENCRYPTION_KEY,
        RESPONSE_TOO_LATE_PLEASE_IGNORE,
        FAILED_SET_PIN_CODE,
        NETWORK_ON_MAIN_THREAD,
    }
}
