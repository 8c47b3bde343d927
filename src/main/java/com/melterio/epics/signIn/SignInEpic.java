/*
 * The steps run in a fixed order. A Server must already be in the Mapper. The attach call must
 * return before anything is stored. The Mapper's Session is cleared before a new session is
 * created.
 */
package com.melterio.epics.signIn;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Device;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;

/**
 * Attaches this device through the server ResolveServer registered, stores the credentials the
 * server hands back, creates the session and answers the user's names and avatar.
 */
public class SignInEpic implements SignIn {

    @Override
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {
        Server server = theMapper.getValueForKey(Server.class);
        // Without a Server in the Mapper there is nothing to attach to, so the epic fails before
        // it sends or stores any credential.
        if (null == server) {
            throw new EpicException(EpicException.EpicErrorCode.CREATE_SERVER_FAILED);
        }
        Device device = theMapper.getValueForKey(Device.class);
        Server.AttachParams attachParams = server.attach(theRequest.userName, theRequest.password,
                device.getDeviceUniqueId(), device.getDeviceName(), device.getOSName(), theRequest.ssoActivationCode);

        UserParamsStorage storage = theMapper.getValueForKey(UserParamsStorage.class);
        // These values are stored only after attach returns, so an attach that throws leaves the
        // earlier stored values in place.
        storage.storeUsername(theRequest.userName);
        storage.storeDeviceId(attachParams.devId);
        storage.storeSharedSecret(attachParams.sharedSecret);

        theMapper.addValueForKey(Session.class, null);
        Session session = GenSession.createSession(theMapper);

        Response response = new Response();
        Session.SessionInfo sessionInfo = session.getSessionInfo(theMapper);
        // Without session info, the names and the avatar stay null, and the sign-in still returns
        // normally.
        if (null != sessionInfo) {
            response.userFirstName = sessionInfo.userFirstName;
            response.userLastName = sessionInfo.userLastName;
            response.avatarRawData = sessionInfo.avatarRawData;
        }
        return response;
    }
}
