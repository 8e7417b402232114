package com.RalteVik;

final class PlayerItemCallback implements MediaLoader.Callback {
    final Audioplayer_1597660238_9df0a46c20 owner;
    final AudioItem               item;

    PlayerItemCallback (Audioplayer_1597660238_9df0a46c20 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded (LoadedMedia track) {
        // Hands the loaded track and its item back to the owner.
        this.owner.readTrackInfo(this.item, track);
    }

    @Override
    public final void onError (String filename, int status) {
    	// Only these two codes record the failed filename. Any other code leaves the owner
    	// unchanged.
    	if (status == MediaLoader.ERROR_NO_SUCH_FILE ||
    		status == MediaLoader.ERROR_DOWNLOAD_FAILED) {
	        this.owner.failedFilename = filename;
    	}
    }

}
