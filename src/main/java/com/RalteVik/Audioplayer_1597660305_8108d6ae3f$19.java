package com.RalteVik;

import android.widget.Toast;

final class Audioplayer_1597660305_8108d6ae3f$19 implements Runnable
{
  final Audioplayer_1597660305_8108d6ae3f outer;

  Audioplayer_1597660305_8108d6ae3f$19(Audioplayer_1597660305_8108d6ae3f outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 before the toast, so it does not stay open after the failure.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
