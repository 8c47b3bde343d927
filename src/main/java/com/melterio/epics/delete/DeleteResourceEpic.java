/*
 * Starts a delete through the Mapper's session, creating a session when none is stored, and
 * returns the server's background task at once rather than waiting for the finished result.
 */
package com.melterio.epics.delete;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Session;

public class DeleteResourceEpic implements DeleteResource {

    @Override
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {
        Session session = theMapper.getValueForKey(Session.class);
        if (null == session) {
            session = GenSession.createSession(theMapper);
        }
        Response response = new Response();
        response.backgroundTask = session.deleteResources(theRequest.deleteResourcesParam);
        return response;
    }
}
