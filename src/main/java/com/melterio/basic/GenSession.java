/*
 * Builds a logged-in session from the credentials in UserParamsStorage. It reuses the Server
 * already in the mapper, or builds one through the mapper's Server.Factory from the stored address
 * and caches it there. The new session is then stored in the mapper as well.
 */
package com.melterio.basic;

import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;

/**
 * Creates a session from the stored credentials and registers it in the mapper. The server comes
 * from the mapper, or is built from the stored server address.
 */
public class GenSession {

    public static Session createSession(Mapper mapper) throws EpicException {
        UserParamsStorage storage = mapper.getValueForKey(UserParamsStorage.class);
        Server server = mapper.getValueForKey(Server.class);
        // The server built here is put in the mapper, so later calls reuse it and skip the
        // factory.
        if (null == server) {
            String serverAddress = storage.getServerAddress();
            Server.Factory factory = mapper.getValueForKey(Server.Factory.class);
            if ((null == serverAddress) || serverAddress.isEmpty() || (null == factory)) {
                throw new EpicException(EpicException.EpicErrorCode.CREATE_SERVER_FAILED);
            }
            server = factory.createServer(serverAddress);
            if (null == server) {
                throw new EpicException(EpicException.EpicErrorCode.CREATE_SERVER_FAILED);
            }
            mapper.addValueForKey(Server.class, server);
        }

        // Login uses the stored username and shared secret; a null session means the login was
        // refused.
        Session session = server.login(storage.getUsername(), storage.getSharedSecret());
        if (null == session) {
            throw new EpicException(EpicException.EpicErrorCode.SESSION_CREATION_FAILED);
        }
        mapper.addValueForKey(Session.class, session);
        return session;
    }
}
