package com.RalteVik;

final class Audioplayer_1597660305_8108d6ae3f_TrackInfoListener implements TrackInfoListener
{
  final Audioplayer_1597660305_8108d6ae3f outer;
  final AudioItem item;

  Audioplayer_1597660305_8108d6ae3f_TrackInfoListener(Audioplayer_1597660305_8108d6ae3f outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The loading dialog is removed before the info fields are filled and the track info
    // dialog is shown.
    this.outer.removeDialog(PlayerActivity.DIALOG_LOADING);
    this.outer.forgetTrackInfo();
    this.outer.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoYear = trackInfo.year;
    }
    else
    {
      // Without track info, the artist, album and year are blanked so values from an earlier item
      // are not shown.
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    this.outer.composeTrackFields();
    // Set before releaseLoader runs, whereas the fallback Runnable calls it before setting this flag.
    this.outer.infoDialogRequested = true;
    this.outer.releaseLoader();
    this.outer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
  }
}
