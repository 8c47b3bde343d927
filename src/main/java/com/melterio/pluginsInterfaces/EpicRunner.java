package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;

/**
 * Runs an epic off the UI thread and answers on the UI thread.
 */
public interface EpicRunner {

    <T> RequestController handleRequest(Object request, Mapper mapper, ResponseHandler<T> responseHandler);

    /**
     * @param isLongRunning true for requests that may run for long (uploads): they get a thread of
     *                      their own instead of waiting behind the other requests.
     */
    <T> RequestController handleRequest(Object request, Mapper mapper, ResponseHandler<T> responseHandler, boolean isLongRunning);

    interface RequestController {
        void cancel();
    }

    abstract class ResponseHandler<T> {
        public abstract void handleResponse(T response);

        public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
        }
    }
}
