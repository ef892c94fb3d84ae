/*
 * Declares the stop, reconnect, resume and pause commands for implementing classes.
 */
package com.obnovia.web.core;

public interface IManagement {
    void stop();
    void reconnect();
    void resume();
    void pause();
}
