package com.melterio.epics;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;

/**
 * One step of the app's logic: takes a Request, returns a Response or throws an EpicException.
 * The EpicRunner finds the epic by the interface that encloses the request class.
 */
public interface Epic<Request, Response> {
    Response startRequest(Request request, Mapper mapper) throws EpicException;
}
