package com.melterio.epics.startApp;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.basic.VersionChangesHandler;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.UserParamsStorage;

/**
 * Without stored credentials the user is not signed in. With them, a session is created; without
 * connectivity the app starts signed in offline (SIGNED_OFFLINE). A refused login passes its error
 * (INVALID_CREDENTIALS) on.
 */
public class StartAppEpic implements StartApp {

    @Override
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {
        VersionChangesHandler versionChangesHandler = theMapper.getValueForKey(VersionChangesHandler.class);
        if (null != versionChangesHandler) {
            versionChangesHandler.handleVersionChanges();
        }

        Response response = new Response();
        UserParamsStorage storage = theMapper.getValueForKey(UserParamsStorage.class);
        if (isEmpty(storage.getServerAddress()) || isEmpty(storage.getSharedSecret())) {
            response.isSignedIn = false;
            return response;
        }

        Connectivity connectivity = theMapper.getValueForKey(Connectivity.class);
        if (!connectivity.haveInternetConnectivity()) {
            throw new EpicException(EpicException.EpicErrorCode.SIGNED_OFFLINE);
        }

        GenSession.createSession(theMapper);
        response.isSignedIn = true;
        return response;
    }

    private static boolean isEmpty(String value) {
        return (null == value) || value.isEmpty();
    }
}
