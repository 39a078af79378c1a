/*
 * Stand-in for the DCloud HTML5 runtime, the host program of the web app (not served by any
 * registry): a plain stand-in, written from this app's callers. Whoever runs the host's system events,
 * such as the web app, takes them here and says whether it consumed them.
 */
package io.dcloud.common.DHInterface;

public interface ISysEventListener {
    enum SysEventType { onCreateOptionMenu, onKeyDown, onKeyUp, onKeyLongPress, onActivityResult }

    boolean onExecute(SysEventType type, Object args);
}
