/*
 * Starts the rename through the Mapper's session, creating a session when none is stored, and
 * returns the unfinished background task exactly as the session gives it back.
 */
package com.melterio.epics.rename;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Session;

public class RenameResourceEpic implements RenameResource {

    @Override
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {
        Session session = theMapper.getValueForKey(Session.class);
        if (null == session) {
            session = GenSession.createSession(theMapper);
        }
        Response response = new Response();
        response.backgroundTask = session.renameResource(theRequest.renameResourceParam);
        return response;
    }
}
