package com.RalteVik;

final class PlayerTrackRunnable implements Runnable {
    final Audioplayer_1597660238_9df0a46c20 owner;
    final AudioItem           item;

    PlayerTrackRunnable (Audioplayer_1597660238_9df0a46c20 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run () {
        // Gives the same fields as PlayerTrackInfoListener with no track info, except access$4700
        // runs before the fields are set rather than after.
        this.owner.removeDialog(3);
        com.RalteVik.Audioplayer_1597660238_9df0a46c20.access$4500(this.owner);
        com.RalteVik.Audioplayer_1597660238_9df0a46c20.access$4700(this.owner);

        this.owner.trackTitle = this.item.title;
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackNumber = "";
        this.owner.trackGenre = "";
        this.owner.trackArtist = this.item.artist;
        com.RalteVik.Audioplayer_1597660238_9df0a46c20.access$4300(this.owner);
        this.owner.trackInfoLoaded = true;

        this.owner.showDialog(2);
    }
}
