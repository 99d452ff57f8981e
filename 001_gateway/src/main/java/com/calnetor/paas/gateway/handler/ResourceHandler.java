/*
 * Resolves the resource base as a classpath location rather than a filesystem path.
 */
package com.calnetor.paas.gateway.handler;

import org.eclipse.jetty.util.resource.Resource;

public class ResourceHandler extends org.eclipse.jetty.server.handler.ResourceHandler {
	
	public void setResourceBase(String resourceBase) {
		this.setBaseResource(Resource.newClassPathResource(resourceBase));
	}
}
