/*
 * Stand-in for Google Play services' GoogleApiClient: connect() signs in at once (onConnected posted to
 * the main thread), unless nextConnectFailure was set, which is then posted to onConnectionFailed once.
 * disconnect() signs out. The client keeps the achievements unlocked and the scores submitted through it.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends nothing to Google Play services: connect posts to the main looper either the single preset
 * failure or success, and the Builder ignores its context, APIs and scopes, while the library's
 * client connects only to the APIs added.
 */
public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public final List<String> unlockedAchievements = new ArrayList<>();
    public final Map<String, Long> submittedScores = new HashMap<>();
    public ConnectionResult nextConnectFailure = null;

    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    private boolean connected = false;

    public void connect()
    {
        ConnectionResult failure = nextConnectFailure;
        nextConnectFailure = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure != null)
            {
                failedListener.onConnectionFailed(failure);
            }
            else
            {
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect()
    {
        connected = false;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public static class Builder
    {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context)
        {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            client.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            client.failedListener = listener;
            return this;
        }

        public Builder addApi(Api api)
        {
            return this;
        }

        public Builder addScope(Scope scope)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return client;
        }
    }
}
