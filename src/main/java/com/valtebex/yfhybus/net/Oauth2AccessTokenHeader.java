/*
 * Builds an authorization header that is always the fixed OAuth2 prefix, adds no extra parameters
 * and signs nothing: the signature list is null and the signature empty.
 */
package com.valtebex.yfhybus.net;

public class Oauth2AccessTokenHeader extends HttpHeaderFactory {
    @Override
    public String getWeiboAuthHeader(String httpmethod, String weiboUrl, Parameters params) {
        return "OAuth2 ";
    }

    @Override
    public Parameters generateSignatureList(Parameters bundle) {
        return null;
    }

    @Override
    public void addAdditionalParams(Parameters des, Parameters src) {

    }

    @Override
    public String generateSignature(String data) {
        return "";
    }
}
