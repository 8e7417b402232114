package com.RalteVik;

import android.widget.Toast;

final class Audioplayer_1597660305_8108d6ae3f_ToastRunnable implements Runnable
{
  final Audioplayer_1597660305_8108d6ae3f outer;

  Audioplayer_1597660305_8108d6ae3f_ToastRunnable(Audioplayer_1597660305_8108d6ae3f outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    // Closes the loading dialog before the toast, so it does not stay open after the failure.
    this.outer.removeDialog(PlayerActivity.DIALOG_LOADING);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
