/*
 * Adds VPN start, stop and shutdown commands to the IManagement commands.
 */
package com.obnovia.web.core;

public interface IServiceControl extends IManagement
{
    void startVpn();
    void stopVpn();
    void shutdownVpn();
}
