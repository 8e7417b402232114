package com.RalteVik;

final class Audioplayer_1597660305_8108d6ae3f$18 implements Runnable
{
  final Audioplayer_1597660305_8108d6ae3f outer;
  final AudioItem item;

  Audioplayer_1597660305_8108d6ae3f$18(Audioplayer_1597660305_8108d6ae3f outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback without track info: only the title and description come from the item, and every
    // other field is blanked.
    this.outer.removeDialog(3);
    Audioplayer_1597660305_8108d6ae3f.access$4500(this.outer);
    Audioplayer_1597660305_8108d6ae3f.access$4700(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    Audioplayer_1597660305_8108d6ae3f.access$4300(this.outer);
    this.outer.infoDialogRequested = true;
    this.outer.showDialog(2);
  }
}
