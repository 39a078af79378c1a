/*
 * Stand-in for the DCloud HTML5 runtime, the host program of the web app (not served by any
 * registry): a plain stand-in, written from this app's callers. The base of a native feature: the host creates
 * the class registered under the feature's name and calls its methods with the calling web view
 * and the JSON arguments.
 */
package io.dcloud.common.DHInterface;

public abstract class StandardFeature {
}
