/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched; it
 * sets no track fields.
 */
package com.nordeto.zendayaalbumtop;

import android.widget.Toast;

final class Audio472459TrackInfoFailure implements Runnable
{
    final Audio472459 activity;

    Audio472459TrackInfoFailure(final Audio472459 someActivity)
    {
        this.activity = someActivity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
