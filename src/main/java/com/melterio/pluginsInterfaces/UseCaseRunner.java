/*
 * Takes a request of any type, a mapper and a response handler, and returns a controller; the
 * handler gets either a response or an error code with data.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;

public interface UseCaseRunner {

    <RequestType> RequestController handleRequest(RequestType request, Mapper mapper, ResponseHandler responseHandler);

    /**
     * Declares no methods, so unlike EpicRunner's there is no cancel.
     */
    interface RequestController {
    }

    interface ResponseHandler<T> {
        void handleResponse(T response);

        void handleException(EpicException.EpicErrorCode errorCode, String errorData);
    }
}
