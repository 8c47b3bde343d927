/*
 * Declares a request carrying a resource href and a response holding the loaded resource untyped.
 */
package com.melterio.epics.loadResource;

import com.melterio.epics.Epic;

public interface LoadResource extends Epic<LoadResource.Request, LoadResource.Response> {
	
	public static class Request {
		public String resourceHref;
	}
	
	public static class Response {
		public Object loadedResource;
	}
}
