/*
 * Supplies the Microsoft connectivity-check endpoint, user agent and expected body to the captive
 * portal probe in CaptivePortalBase.
 */
package com.obnovia.web.core;

import java.net.URI;

public class CaptivePortalMicrosoft extends CaptivePortalBase
{
    final private static URI probeUri = URI.create("http://www.msftncsi.com:80/ncsi.txt");
    final private static String userAgent = "NCIS/1.0 wispr";
    /**
     * The trailing newline matches the "\n" that convertStreamToString appends after the body line
     * "Microsoft NCSI".
     */
    final private static String success   = "Microsoft NCSI\n";
    final private static String pingHost  = "dns.msftncsi.com";

    public CaptivePortalMicrosoft()
    {
        super();
    }

    @Override
    protected String getPingHost()
    {
        return pingHost;
    }

    @Override
    protected URI getProbeUri() {
        return probeUri;
    }

    @Override
    protected String getUserAgent() {
        return userAgent;
    }

    @Override
    protected String getSuccess() {
        return success;
    }


}
