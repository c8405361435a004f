/*
 * Stand-in for Google Play services' Scope: an OAuth scope that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Scope
{
    public final String uri;

    public Scope(String uri)
    {
        this.uri = uri;
    }
}
