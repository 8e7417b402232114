package com.RalteVik;

final class Audioplayer_1597660305_8108d6ae3f$17 implements TrackInfoListener
{
  final Audioplayer_1597660305_8108d6ae3f outer;
  final AudioItem item;

  Audioplayer_1597660305_8108d6ae3f$17(Audioplayer_1597660305_8108d6ae3f outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
    this.outer.removeDialog(3);
    Audioplayer_1597660305_8108d6ae3f.access$4500(this.outer);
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
    Audioplayer_1597660305_8108d6ae3f.access$4300(this.outer);
    // Set before access$4700 runs, whereas the Runnable in $18 calls it before setting this flag.
    this.outer.infoDialogRequested = true;
    Audioplayer_1597660305_8108d6ae3f.access$4700(this.outer);
    this.outer.showDialog(2);
  }
}
