/*
 * Each use case maps a Request to a Response with the Mapper's objects and declares a foreground
 * or background type.
 */
package com.melterio.UseCases;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;

public interface UseCase<Request, Response> {

    Response startRequest(Request request, Mapper mapper) throws EpicException;

    UseCaseType getUseCaseType();

    enum UseCaseType {
        FOREGROUND_USE_CASE_TYPE,
        BACKGROUND_USE_CASE_TYPE,
    }
}
