/*
 * Stand-in for the MoPub SDK's ConsentStatus: unknown until the user answers the consent dialog.
 */
package com.mopub.common.privacy;

public enum ConsentStatus
{
    UNKNOWN, EXPLICIT_YES, EXPLICIT_NO
}
