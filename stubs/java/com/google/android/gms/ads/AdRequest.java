/*
 * Stand-in for Google's ad request (play-services-ads, not served); the app only keeps a field of
 * this type.
 */
package com.google.android.gms.ads;

/**
 * Empty here, whereas the SDK's AdRequest is built through its Builder.
 */
public class AdRequest {
}
