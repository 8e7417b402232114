/*
 * Fills the player's track fields when track info arrives and shows the track info dialog. When
 * info is null, album, year and number become empty strings.
 */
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
        // The loading dialog is removed before the fields are filled, and the track info dialog is
        // shown only after trackInfoLoaded is set.
        this.owner.removeDialog(PlayerActivity.DIALOG_LOADING);
        // Earlier track fields are cleared first, so nothing from a previous track remains.
        this.owner.forgetTrackInfo();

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

        // Genre is always empty, and title and artist come from the item rather than the info.
        this.owner.trackGenre = "";
        this.owner.trackArtist = this.item.artist;
        this.owner.composeTrackFields();
        this.owner.trackInfoLoaded = true;

        // The loader is released only after the fields are composed.
        this.owner.releaseLoader();

        this.owner.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
    }
}
