/*
 * Stand-in for the MoPub SDK's SdkConfiguration: built from an ad unit id, which the stand-in needs no
 * further.
 */
package com.mopub.common;

public class SdkConfiguration
{
    public static class Builder
    {
        public Builder(String adUnitId)
        {
        }

        public SdkConfiguration build()
        {
            return new SdkConfiguration();
        }
    }
}
