package com.norterio.mckekeleutozen;

import android.widget.Toast;

// ------------------------------------------------------------------------------------------------
/** Reports that the track information could not be retrieved. */
final class Audio538697_TrackInfoError implements Runnable
{
	Audio538697_TrackInfoError(final Audio538697 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
        // The dialog is removed so it does not stay open behind the toast.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } // run

    private final Audio538697 owner;
} // class Audio538697_TrackInfoError
