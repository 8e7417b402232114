/*
 * Shows the track info dialog with only the AudioItem's own title and description, leaving artist,
 * album, year and comment empty. It closes the loading dialog and releases the loader first.
 */
package com.RalteVik;

final class Audioplayer_1597660305_8108d6ae3f_TrackRunnable implements Runnable
{
  final Audioplayer_1597660305_8108d6ae3f outer;
  final AudioItem item;

  Audioplayer_1597660305_8108d6ae3f_TrackRunnable(Audioplayer_1597660305_8108d6ae3f outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(PlayerActivity.DIALOG_LOADING);
    this.outer.forgetTrackInfo();
    this.outer.releaseLoader();
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    // Runs after every info field has been assigned, so the composed fields do not reflect the
    // previous track.
    this.outer.composeTrackFields();
    this.outer.infoDialogRequested = true;
    this.outer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
  }
}
