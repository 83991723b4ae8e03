/*
 * Turns a campaign push intent into a call to the subclass's three-argument onReceive, reading the
 * message id and message from the extras. The subclass may then read the user data and the app key
 * from the same intent with the two helpers.
 */
package com.valrorio.meridian.campaigns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrorio.meridian.editor.EditorKey;

/**
 * Receives a campaign push and hands its message id (shown as the title) and message to the
 * subclass. The push ({@link #ACTION_CAMPAIGN}) extras: "message_id", "message", "user_data" (the campaign's JSON user data)
 * and "app_key" (the app the campaign belongs to).
 */
public abstract class CampaignBroadcastReceiver extends BroadcastReceiver {
    /** The action a campaign push is delivered with. */
    public static final String ACTION_CAMPAIGN = "com.valrorio.meridian.campaigns.CAMPAIGN";
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_USER_DATA = "user_data";
    public static final String EXTRA_APP_KEY = "app_key";

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing extra arrives as null. Because the two-argument method is final, every
        // subclass receives the extracted values rather than the raw intent alone.
        onReceive(context, intent, intent.getStringExtra(EXTRA_MESSAGE_ID), intent.getStringExtra(EXTRA_MESSAGE));
    }

    protected abstract void onReceive(Context context, Intent intent, String messageId, String pushMessage);

    /** The campaign's user data (JSON text), or null. */
    protected String getUserData(Intent intent) {
        return intent.getStringExtra(EXTRA_USER_DATA);
    }

    /** The key of the app the campaign belongs to, or null when the push names none. */
    protected EditorKey getAppKey(Intent intent) {
        String id = intent.getStringExtra(EXTRA_APP_KEY);
        // An empty id counts as absent. The key built has no parent, as an app key should, so for
        // "abc" the result prints as "abc".
        return (id == null || id.length() == 0) ? null : new EditorKey(id, null);
    }
}
