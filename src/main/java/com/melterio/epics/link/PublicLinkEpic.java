package com.melterio.epics.link;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Session;

/**
 * Creates a public link for the request's href, first creating a session if the mapper holds none.
 */
public class PublicLinkEpic implements PublicLink {

	@Override
	public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {
		
		// check if we already have a session
		Session session = theMapper.getValueForKey(Session.class);
    	if (null == session) {
    		// we have no session, create one
    		GenSession.createSession(theMapper);
    		session = theMapper.getValueForKey(Session.class);
    	}
    	
    	// now get the new public link
    	String url = session.createPublicLink(theRequest.href, theRequest.allowEdit, theRequest.hasExpiration, theRequest.expiration);
    	Response response = new Response();
    	// The name is only echoed back and takes no part in creating the link.
    	response.name = theRequest.name;
    	response.publicLink = url;
    	
		return response;
	}
}
