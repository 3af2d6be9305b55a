/*
 * Constant URLs for each region's back-end services, built by joining a service host prefix onto a
 * base domain. The default, CN and BR groups each define content, SSO, DSA and JWT API URLs plus
 * web portal bases.
 */
package com.belnenex.nsa;

// BASE URL addresses of the apps
public class URL {

    /**
     * Prefixed to the host of every live and courseware URL except the BR live URL.
     */
    public static final String BUILD_VARIANT= "";

    public static final String BASE_URL_API = "service-one.example";
    public static final String URL_API_CONTENT = "https://dsacapi."+BASE_URL_API;
    public static final String URL_API_SSO = "https://ssoapi."+BASE_URL_API;
    public static final String URL_API_DSA = "https://dsaapi."+BASE_URL_API;
    public static final String URL_API_JWT = "https://jwtapi."+BASE_URL_API;
    public static final String BASE_URL_LIVE = "https://"+BUILD_VARIANT+"live.portal.example/";
    public static final String BASE_URL_NCW = "https://"+BUILD_VARIANT+"courseware.example/";

    public static final String BASE_URL_API_CN = "service-cn.example";
    public static final String URL_API_CONTENT_CN = "https://dsacapi."+BASE_URL_API_CN;
    public static final String URL_API_SSO_CN = "https://ssoapi."+BASE_URL_API_CN;
    public static final String URL_API_DSA_CN = "https://dsaapi."+BASE_URL_API_CN;
    public static final String URL_API_JWT_CN = "https://jwtapi."+BASE_URL_API_CN;
    public static final String BASE_URL_LIVE_CN = "https://"+BUILD_VARIANT+"live.portal."+BASE_URL_API_CN+"/";
    public static final String BASE_URL_NCW_CN = "https://"+BUILD_VARIANT+"portal."+BASE_URL_API_CN+"/";

    /**
     * Shares its domain with the default group. Only the "br-" host prefixes separate these
     * endpoints from the default ones.
     */
    public static final String BASE_URL_API_BR = "service-one.example";
    public static final String URL_API_CONTENT_BR = "https://br-dsacapi."+BASE_URL_API_BR;
    public static final String URL_API_SSO_BR = "https://br-ssoapi."+BASE_URL_API_BR;
    public static final String URL_API_DSA_BR = "https://br-dsaapi."+BASE_URL_API_BR;
    public static final String URL_API_JWT_BR = "https://br-jwtapi."+BASE_URL_API_BR;
    /**
     * A fixed literal that does not use BUILD_VARIANT or BASE_URL_API_BR, so changing either
     * leaves this URL as it is.
     */
    public static final String BASE_URL_LIVE_BR = "https://br-live.service-one.example/";

}
