/*
 * Declares the request and response for creating a public link to an item; PublicLinkEpic echoes
 * the request's name back with the link.
 */
package com.melterio.epics.link;

import com.melterio.epics.Epic;

import java.util.Date;

public interface PublicLink extends Epic<PublicLink.Request, PublicLink.Response> {
	
	public static class Request {
		public String href;
		public String name;
		public boolean allowEdit;
		public boolean hasExpiration;
		public Date expiration;
	}
	
	public static class Response {
		public String publicLink;
		public String name;
	}
}
