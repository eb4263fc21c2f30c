/*
 * Stand-in for the Adjust SDK's ActivityHandler (see Adjust.java).
 */
package com.adjust.sdk;

public class ActivityHandler {

    boolean resumed;
    OnFinishedListener listener;
}
