/*
 * Robolectric shadow for Toast whose makeText builds the toast as Robolectric does, then gives it
 * a TextView with id android.R.id.message showing the same text, so code that reads the toast's
 * view finds the message.
 */
package com.valnerex.lifecam;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * A text toast as a device gives it to an app that targets SDK 29: with its message view.
 * Robolectric's own shadow gives every text toast no view, as from SDK 30 on.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Calls ShadowToast's static method directly, because going through Toast.makeText would
        // land back in this shadow and recurse.
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        toast.setView(message);
        return toast;
    }
}
