package com.RalteVik;

final class PlayerTrackInfoListener implements TrackInfoListener {
    final Audioplayer_1597660238_9df0a46c20 owner;
    final AudioItem           item;

    PlayerTrackInfoListener (Audioplayer_1597660238_9df0a46c20 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo info) {
        // Dialog 3 is removed before the fields are filled, and dialog 2 is shown only after
        // trackInfoLoaded is set.
        this.owner.removeDialog(3);
        com.RalteVik.Audioplayer_1597660238_9df0a46c20.access$4500(this.owner);

        this.owner.trackTitle = this.item.title;

        if (info != null) {
            this.owner.trackAlbum = info.album;
            this.owner.trackYear = info.year;
            this.owner.trackNumber = info.track;
        } else {
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
            this.owner.trackNumber = "";
        }

        this.owner.trackGenre = "";
        this.owner.trackArtist = this.item.artist;
        com.RalteVik.Audioplayer_1597660238_9df0a46c20.access$4300(this.owner);
        this.owner.trackInfoLoaded = true;

        com.RalteVik.Audioplayer_1597660238_9df0a46c20.access$4700(this.owner);

        this.owner.showDialog(2);
    }
}
