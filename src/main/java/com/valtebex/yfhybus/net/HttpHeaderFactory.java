/*
 * Abstract, stateless contract: a subclass builds a header string from an HTTP method, a URL and
 * Parameters, picks and merges the Parameters to sign, and signs a string.
 */
package com.valtebex.yfhybus.net;

/**
 * Builds the Authorization header of a request; Oauth2AccessTokenHeader is the only kind.
 */
public abstract class HttpHeaderFactory {

	public HttpHeaderFactory() {
	}

	public abstract String getWeiboAuthHeader(String httpmethod, String weiboUrl, Parameters params);

	public abstract Parameters generateSignatureList(Parameters bundle);

	public abstract void addAdditionalParams(Parameters des, Parameters src);

	public abstract String generateSignature(String data);
}
