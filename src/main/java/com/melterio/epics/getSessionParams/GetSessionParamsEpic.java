/*
 * Builds the current user's session parameters, creating a session through GenSession when the
 * mapper holds none, and copies them from the session info into the response. It also writes the
 * same values into UserParamsStorage, along with the href of the first shared container folder in
 * the root and the server's hour offset. If the session returns no info, an empty response is
 * returned and nothing is stored.
 */
package com.melterio.epics.getSessionParams;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;

public class GetSessionParamsEpic implements GetSessionParams {

		@Override
		public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {
			
			Response response = new Response();
			
			// check if we already have a session and find out the session params
			Session session = theMapper.getValueForKey(Session.class);
        	if (null == session) {
        		// we have no session, create one
        		GenSession.createSession(theMapper);
        		// The session is read back from the mapper rather than taken from createSession's
        		// return value.
        		session = theMapper.getValueForKey(Session.class);
        	}
        	
        	Session.SessionInfo sessionInfo = session.getSessionInfo(theMapper);
        	// Null info skips both the response fields and every storage write.
        	if (null != sessionInfo) {
        		response.userFirstName = sessionInfo.userFirstName;
        		response.userLastName = sessionInfo.userLastName;
        		response.userEmail = sessionInfo.userEmail;
        		response.avatarRawData = sessionInfo.avatarRawData;
        		response.calculatedQuota = sessionInfo.calculatedQuota;
        		response.foldersSize = sessionInfo.foldersSize;
        		response.inviteLifetime = sessionInfo.inviteLifetime;
        		response.invitationMaxValidityDuration = sessionInfo.invitationMaxValidityDuration;
        		
        		// save the user's session params to user params storage
        		UserParamsStorage storage = theMapper.getValueForKey(UserParamsStorage.class);
        		storage.storeUserFirstName(sessionInfo.userFirstName);
        		storage.storeUserLastName(sessionInfo.userLastName);
        		storage.storeUserRef(sessionInfo.userRef);
        		storage.storeUserEmail(sessionInfo.userEmail);
        		// The response fields stored here hold the same values copied from sessionInfo
        		// just above.
        		storage.storeAvatar(response.avatarRawData);
        		storage.storeStorageQuota(response.calculatedQuota);
        		storage.storeFoldersSize(response.foldersSize);
        		storage.storeInviteLifetime(response.inviteLifetime);
        		storage.storeInvitationMaxValidityDuration(response.invitationMaxValidityDuration);
        		
        		// remember the first shared container folder in the root as the "shared with me" folder
        		for (ItemInfo item : sessionInfo.rootFolderInfo.items)
        		{
        			// Only the first matching root item is stored; if none matches,
        			// storeSharedWithMeFolderHref is not called.
        			if (item.isFolder && item.scope.equals("SharedContainer")) {
        				storage.storeSharedWithMeFolderHref(item.href);
        				break;
        			}
        		}

        		long milliDiff = sessionInfo.serverLocalTime.getTime() - sessionInfo.serverGMTTime.getTime();
        		// Integer division truncates toward zero, e.g. 7,200,000 ms gives 2, 5,400,000 ms
        		// (1.5 h) gives 1 and -19,800,000 ms gives -5.
        		int serverHoursOffset = (int) (milliDiff / 1000 / 60 / 60);
        		storage.storeServerTimeZoneOffset(serverHoursOffset);
        	}
			return response;
		}
}
