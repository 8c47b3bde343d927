/*
 * Loads a resource by href through the mapper's ResourceLoader and, when the result is non-null,
 * adds it to the ResourceCache under that same href.
 */
package com.melterio.epics.loadResource;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.ResourceCache;
import com.melterio.pluginsInterfaces.ResourceLoader;

public class LoadResourceEpic implements LoadResource {

	@Override
	public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {

		Response response = new Response();
		ResourceLoader theResourceLoader = theMapper.getValueForKey(ResourceLoader.class);
		response.loadedResource = theResourceLoader.load(theRequest.resourceHref);
		// A null load result skips caching and is returned as a null loadedResource.
		if (response.loadedResource != null) {
			ResourceCache theCache = theMapper.getValueForKey(ResourceCache.class);
			theCache.addToCache(theRequest.resourceHref, response.loadedResource);
		}
		return response;
	}
}
