/*
 * Stand-in for the MoPub SDK's MoPubErrorCode: the stand-in's loads never fail, so it names no error.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode
{
}
