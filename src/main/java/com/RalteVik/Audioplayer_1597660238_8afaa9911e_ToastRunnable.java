package com.RalteVik;

import android.widget.Toast;

final class Audioplayer_1597660238_8afaa9911e_ToastRunnable
	implements Runnable
{

	final Audioplayer_1597660238_8afaa9911e activity;

	Audioplayer_1597660238_8afaa9911e_ToastRunnable(Audioplayer_1597660238_8afaa9911e activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(PlayerActivity.DIALOG_LOADING);
		// The loading dialog is removed first, so it doesn't stay up behind the message.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
