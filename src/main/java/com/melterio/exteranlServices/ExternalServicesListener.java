package com.melterio.exteranlServices;

/**
 * Messages other services leave for the app. This build is wrapped by no such service, so none is
 * ever pending.
 */
public class ExternalServicesListener {

    public boolean peekPendingMessage(String serviceId) {
        return false;
    }

    public void removePendingMessage(String serviceId) {
    }
}
