/*
 * Probes for a captive portal by sending a bare HTTP GET over a socket to a subclass's probe URI
 * and comparing the response body with the subclass's expected text. singleRun connects, sends the
 * request, reads the response and compares, in that order, then stores the outcome in mPortalOpen,
 * which isPortalOpen reports. Every exception sets that field to false. run, dryRun and
 * dryRunAsync all reach singleRun; dryRunAsync does so on a separate thread that the caller waits
 * for.
 */
package com.obnovia.web.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;

public abstract class CaptivePortalBase implements Runnable
{
    final protected int CONNECT_TIMEOUT   = 3000;
    final protected int RESPONSE_TIMEOUT  = 5000;
    boolean mPortalOpen;
    // Abstract members
    abstract protected String getPingHost();
    abstract protected URI    getProbeUri();
    abstract protected String getUserAgent();
    abstract protected String getSuccess();

    public CaptivePortalBase()
    {
        mPortalOpen = false;
    }

    public void run()
    {
        singleRun();
    }

    public boolean isPortalOpen()
    {
        return mPortalOpen;
    }

    public void dryRun()
    {
        singleRun();
    }

    /**
     * Blocks until the probe thread ends because of join; if the wait is interrupted, the method
     * returns at once without waiting further.
     */
    public void dryRunAsync()
    {
        Thread t = new Thread(this);
        try
        {
            t.start();
            t.join();
        }
        catch (InterruptedException e)
        {
        }
    }

    protected static String convertStreamToString(InputStream is)
            throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            // readLine strips the line ending, so the blank line that ends the headers becomes
            // "\n\n" in the joined text, which is what httpResponse searches for.
            sb.append(line + "\n");
        }

        return sb.toString();
    }

    protected void singleRun()
    {

        Socket sock = null;
        try
        {
            sock = new Socket();

            httpConnect(sock);
            if (sock.isConnected())
            {
                InputStream nis = sock.getInputStream();
                OutputStream nos = sock.getOutputStream();
                httpGet(nos);
                String response = httpResponse(nis);
                mPortalOpen = compareResponse(response);
            }
            sock.close();
        }
        catch (IOException e)
        {
            mPortalOpen = false;
        }
        catch (IllegalArgumentException e)
        {
            mPortalOpen = false;
            L.getInstance().e("singleRun(IL): " + e.getLocalizedMessage());
        }
        catch (Exception e) {
            L.getInstance().e("singleRun(E): " + e.getLocalizedMessage());
            mPortalOpen = false;
        }
        finally
        {
            if (sock != null && !sock.isClosed())
                try {
                    sock.close();
                } catch (IOException e) {}
        }

    }

    protected boolean compareResponse(String response)
    {
        // The comparison ignores case but needs an exact length match, including the trailing
        // newline added after each line.
        return ( response != null &&
                 getSuccess() != null &&
                 response.compareToIgnoreCase(getSuccess()) == 0);
    }

    private void httpConnect(Socket sock) throws IOException {
        SocketAddress sockaddr = new InetSocketAddress(getProbeUri().getHost(),
                                                       getProbeUri().getPort());
        sock.connect(sockaddr, CONNECT_TIMEOUT);
        sock.setSoTimeout(RESPONSE_TIMEOUT);
    }

    private void httpGet(OutputStream nos) throws IOException
    {

        // Connection: close makes the server end the stream after the body, so the read loop in
        // convertStreamToString stops instead of waiting for the read timeout.
        String requestMsg = "GET " + getProbeUri().getPath() + " HTTP/1.1\r\n";
        requestMsg += "User-Agent: " + getUserAgent() + "\r\n";
        requestMsg += "Host: " + getProbeUri().getHost() + "\r\n";
        requestMsg += "Connection: close\r\n";
        requestMsg += "\r\n";
        nos.write(requestMsg.getBytes());
    }

    private String httpResponse(InputStream nis) throws IOException
    {
        String response = convertStreamToString(nis);
        // Without a blank line, the whole text, headers included, is compared.
        int idx = response.indexOf("\n\n");
        if (idx > 0)
            response = response.substring(idx + 2);
        return response;
    }


}
