/*
 * Forwards a MediaLoader result for one AudioItem to the outer object, passing a loaded result to
 * readTrackInfo.
 */
package com.RalteVik;

final class Audioplayer_1597660305_8108d6ae3f_ItemCallback implements MediaLoader.Callback
{
  final Audioplayer_1597660305_8108d6ae3f outer;
  final AudioItem item;

  Audioplayer_1597660305_8108d6ae3f_ItemCallback(Audioplayer_1597660305_8108d6ae3f outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadedMedia result)
  {
    this.outer.readTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String info, int loadResult)
  {
	  // Only missing-file and failed-download errors are recorded in lastLoadError; other error
	  // codes are ignored here.
	  if (loadResult == MediaLoader.ERROR_NO_SUCH_FILE || loadResult == MediaLoader.ERROR_DOWNLOAD_FAILED)
		this.outer.lastLoadError = info;	
  }
}
