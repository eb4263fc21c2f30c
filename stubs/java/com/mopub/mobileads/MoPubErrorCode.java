/*
 * Stand-in for the MoPub SDK's error codes (see MoPubView.java).
 */
package com.mopub.mobileads;

/**
 * Only two of the SDK's error codes are present.
 */
public enum MoPubErrorCode {
    MISSING_AD_UNIT_ID,
    NO_FILL
}
