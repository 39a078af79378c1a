/*
 * Empty marker event posted on EventBus whenever a new IM message arrives.
 */
package com.prirotia.recruiter.activity;

public class NewMsgInfoEvent {
}
