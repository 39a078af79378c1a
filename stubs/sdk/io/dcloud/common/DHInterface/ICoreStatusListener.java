/*
 * Stand-in for the DCloud HTML5 runtime, the host program of the web app (not served by any
 * registry): a plain stand-in, written from this app's callers. Told when the host's core is ready to start a web
 * app.
 */
package io.dcloud.common.DHInterface;

public interface ICoreStatusListener {
    void onCoreInitEnd();
}
