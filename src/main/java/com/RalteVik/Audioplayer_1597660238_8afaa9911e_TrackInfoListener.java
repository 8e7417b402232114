/*
 * Takes the track details delivered for one AudioItem and writes them, with the item's own title
 * and description, into the activity's track fields, then replaces the loading dialog with the
 * track info dialog.
 */
package com.RalteVik;

final class Audioplayer_1597660238_8afaa9911e_TrackInfoListener
	implements TrackInfoListener
{

	final AudioItem item;
	final Audioplayer_1597660238_8afaa9911e activity;

	Audioplayer_1597660238_8afaa9911e_TrackInfoListener(Audioplayer_1597660238_8afaa9911e activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	/**
	 * The state is filled in before the track info dialog is shown, so it reads the complete track
	 * fields.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackdetails)
	{
		activity.removeDialog(PlayerActivity.DIALOG_LOADING);
		activity.forgetTrackInfo();
		activity.trackTitle = item.title;
		// A null result still shows the dialog; artist, album and genre become empty strings, as
		// the comment always does.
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
		activity.composeTrackFields();
		activity.trackInfoReady = true;
		activity.releaseLoader();
		activity.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
	}
}
