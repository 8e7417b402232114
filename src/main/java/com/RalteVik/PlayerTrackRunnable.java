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
        // Gives the same fields as PlayerTrackInfoListener with no track info, except releaseLoader
        // runs before the fields are set rather than after.
        this.owner.removeDialog(PlayerActivity.DIALOG_LOADING);
        this.owner.forgetTrackInfo();
        this.owner.releaseLoader();

        this.owner.trackTitle = this.item.title;
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackNumber = "";
        this.owner.trackGenre = "";
        this.owner.trackArtist = this.item.artist;
        this.owner.composeTrackFields();
        this.owner.trackInfoLoaded = true;

        this.owner.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
    }
}
