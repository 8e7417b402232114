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
        com.RalteVik.Audioplayer_1597660238_9df0a46c20.access$2900(this.owner, this.item, track);
    }

    @Override
    public final void onError (String filename, int status) {
    	// Only codes -1 and -3 record the failed filename. Any other code leaves the owner
    	// unchanged.
    	if (status == -3 ||
    		status == -1) {
	        this.owner.failedFilename = filename;
    	}
    }

}
