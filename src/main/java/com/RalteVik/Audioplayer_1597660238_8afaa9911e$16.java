package com.RalteVik;

final class Audioplayer_1597660238_8afaa9911e$16
	implements MediaLoader.Callback
{

	final AudioItem item;
	final Audioplayer_1597660238_8afaa9911e activity;

	Audioplayer_1597660238_8afaa9911e$16(Audioplayer_1597660238_8afaa9911e activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadedMedia media)
	{
		// Hands the loaded info, together with the item captured at creation, back to the
		// activity.
		Audioplayer_1597660238_8afaa9911e.access$2900(activity, item, media);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 update the activity's status message. Every other code is ignored.
		if (code == -3 || code == -1)
		{
			activity.statusMessage = message;
		}
	}
}
