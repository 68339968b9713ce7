// Stand-in for the host middleware server's own JavaService interface, which no registry
// serves: the server loads a plug-in through it and calls invoke with the request.
package com.konylabs.middleware.common;

public interface JavaService {
	Object invoke(String methodName, Object[] args) throws Exception;
}
