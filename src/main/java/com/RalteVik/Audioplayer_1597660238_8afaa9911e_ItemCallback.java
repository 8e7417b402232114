package com.RalteVik;

final class Audioplayer_1597660238_8afaa9911e_ItemCallback
	implements MediaLoader.Callback
{

	final AudioItem item;
	final Audioplayer_1597660238_8afaa9911e activity;

	Audioplayer_1597660238_8afaa9911e_ItemCallback(Audioplayer_1597660238_8afaa9911e activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadedMedia media)
	{
		// Hands the loaded info, together with the item captured at creation, back to the
		// activity.
		activity.readTrackInfo(item, media);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only these two codes update the activity's status message. Every other code is ignored.
		if (code == MediaLoader.ERROR_NO_SUCH_FILE || code == MediaLoader.ERROR_DOWNLOAD_FAILED)
		{
			activity.statusMessage = message;
		}
	}
}
