/*
 * Fills the activity's track fields from the AudioItem alone, with artist, album, genre and
 * comment left empty, then swaps the loading dialog for the track info dialog.
 */
package com.RalteVik;

final class Audioplayer_1597660238_8afaa9911e_TrackRunnable
	implements Runnable
{

	final AudioItem item;
	final Audioplayer_1597660238_8afaa9911e activity;

	Audioplayer_1597660238_8afaa9911e_TrackRunnable(Audioplayer_1597660238_8afaa9911e activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(PlayerActivity.DIALOG_LOADING);
		activity.forgetTrackInfo();
		activity.releaseLoader();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;
		// Runs only after all six fields are assigned, so it composes from this item's values.
		activity.composeTrackFields();
		// trackInfoReady is set after the fields and before the track info dialog is shown.
		activity.trackInfoReady = true;
		activity.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
	}
}
