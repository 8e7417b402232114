package com.RalteVik;

final class Audioplayer_1597660238_8afaa9911e$17
	implements TrackInfoListener
{

	final AudioItem item;
	final Audioplayer_1597660238_8afaa9911e activity;

	Audioplayer_1597660238_8afaa9911e$17(Audioplayer_1597660238_8afaa9911e activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	/**
	 * The state is filled in before dialog 2 is shown, so the dialog reads the complete track
	 * fields.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackdetails)
	{
		activity.removeDialog(3);
		Audioplayer_1597660238_8afaa9911e.access$4500(activity);
		activity.trackTitle = item.title;
		// With no details, artist, album and genre become empty strings, never null.
		if (trackdetails != null)
		{
			activity.trackArtist = trackdetails.artist;
			activity.trackAlbum = trackdetails.album;
			activity.trackGenre = trackdetails.genre;
		} else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackDescription = item.description;
		Audioplayer_1597660238_8afaa9911e.access$4300(activity);
		// trackInfoReady is set only after every track field has been assigned.
		activity.trackInfoReady = true;
		Audioplayer_1597660238_8afaa9911e.access$4700(activity);
		activity.showDialog(2);
	}
}
