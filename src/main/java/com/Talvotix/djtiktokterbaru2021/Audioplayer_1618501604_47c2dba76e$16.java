package com.Talvotix.djtiktokterbaru2021;

/**
 * Receives stream info for one AudioItem on behalf of the activity.
 */
final class Audioplayer_1618501604_47c2dba76e$16 implements StreamInfoTask.Listener
{
  final Audioplayer_1618501604_47c2dba76e this$0;
  final AudioItem val$item;

  Audioplayer_1618501604_47c2dba76e$16(Audioplayer_1618501604_47c2dba76e activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    Audioplayer_1618501604_47c2dba76e.access$3300(this$0, val$item, info);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 keep the message as errorMessage. All other codes are ignored.
    if ((code == -3) || (code == -1)) {
      this$0.errorMessage = message;
    }
  }
}
