package com.Talvotix.djtiktokterbaru2021;

import android.widget.Toast;

final class Audioplayer_1618501604_47c2dba76e$19
  implements Runnable
{
  final Audioplayer_1618501604_47c2dba76e this$0;

  Audioplayer_1618501604_47c2dba76e$19(Audioplayer_1618501604_47c2dba76e activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. The error is shown in place of the track info dialog.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
