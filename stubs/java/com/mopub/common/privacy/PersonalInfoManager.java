/*
 * Stand-in for the MoPub SDK's PersonalInfoManager: the consent dialog is asked for while the status is
 * unknown, loads at once on request (posted) and, once loaded, shows as a plain yes/no dialog whose answer
 * becomes the status that the subscribed listeners are told.
 */
package com.mopub.common.privacy;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PersonalInfoManager
{
    private final Context context;
    private final List<ConsentStatusChangeListener> listeners = new ArrayList<>();
    private ConsentStatus status = ConsentStatus.UNKNOWN;
    private boolean dialogLoaded = false;

    public PersonalInfoManager(Context context)
    {
        this.context = context;
    }

    public void subscribeConsentStatusChangeListener(ConsentStatusChangeListener listener)
    {
        listeners.add(listener);
    }

    public boolean shouldShowConsentDialog()
    {
        return status == ConsentStatus.UNKNOWN;
    }

    public void loadConsentDialog(ConsentDialogListener listener)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            dialogLoaded = true;
            listener.onConsentDialogLoaded();
        });
    }

    public boolean isConsentDialogReady()
    {
        return dialogLoaded;
    }

    public void showConsentDialog()
    {
        dialogLoaded = false;
        new AlertDialog.Builder(context).setMessage("Allow personalised ads?")
                .setPositiveButton("Yes", (dialog, which) -> setStatus(ConsentStatus.EXPLICIT_YES))
                .setNegativeButton("No", (dialog, which) -> setStatus(ConsentStatus.EXPLICIT_NO)).show();
    }

    private void setStatus(ConsentStatus newStatus)
    {
        ConsentStatus oldStatus = status;
        status = newStatus;
        for (ConsentStatusChangeListener listener : listeners)
            listener.onConsentStateChange(oldStatus, newStatus, newStatus == ConsentStatus.EXPLICIT_YES);
    }
}
