package com.RalteVik;

final class Audioplayer_1597660238_8afaa9911e$18
	implements Runnable
{

	final AudioItem item;
	final Audioplayer_1597660238_8afaa9911e activity;

	Audioplayer_1597660238_8afaa9911e$18(Audioplayer_1597660238_8afaa9911e activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	/**
	 * This is the fallback when no details are available: title and description come from the
	 * item, and all other fields are empty.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audioplayer_1597660238_8afaa9911e.access$4500(activity);
		Audioplayer_1597660238_8afaa9911e.access$4700(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;
		Audioplayer_1597660238_8afaa9911e.access$4300(activity);
		// trackInfoReady is set after the fields and before dialog 2 is shown.
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
