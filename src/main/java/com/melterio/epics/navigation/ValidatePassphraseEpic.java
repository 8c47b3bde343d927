/*
 * Passes the passphrase check on to the Mapper's session, creating a session when none is stored,
 * and puts the session's ValidType answer into the response unchanged; nothing is checked here.
 */
package com.melterio.epics.navigation;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Session;

public class ValidatePassphraseEpic implements ValidatePassphrase {

    @Override
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {
        Session session = theMapper.getValueForKey(Session.class);
        if (null == session) {
            session = GenSession.createSession(theMapper);
        }
        Response response = new Response();
        // SessionCommands takes the passphrase first and the folder id second.
        response.isValid = session.validatePassphrase(theRequest.passphrase, theRequest.uid);
        return response;
    }
}
