/*
 * Client request filter that defaults the Accept header to application/xml. An Accept header
 * already set on the request is left untouched.
 */
package com.prilarex.trains;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

class ApplicationXmlRequestFilter implements ClientRequestFilter {
    public ApplicationXmlRequestFilter() {}

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        if (!requestContext.getHeaders().containsKey(HttpHeaders.ACCEPT)) {
            requestContext.getHeaders().putSingle(HttpHeaders.ACCEPT, "application/xml");
        }
    }
}
