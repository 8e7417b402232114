package com.RalteVik;

import android.widget.Toast;

final class Audioplayer_1597660238_8afaa9911e$19
	implements Runnable
{

	final Audioplayer_1597660238_8afaa9911e activity;

	Audioplayer_1597660238_8afaa9911e$19(Audioplayer_1597660238_8afaa9911e activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so it doesn't stay up behind
		// the message.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
