package com.Talvotix.djtiktokterbaru2021;

/**
 * Fallback that shows track info with only the title and path filled in. Artist, album, year and
 * comment are blank.
 */
final class Audioplayer_1618501604_47c2dba76e$18 implements Runnable
{
  final Audioplayer_1618501604_47c2dba76e this$0;
  final AudioItem val$item;

  Audioplayer_1618501604_47c2dba76e$18(Audioplayer_1618501604_47c2dba76e activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1618501604_47c2dba76e.access$5300(this$0);
    // Unlike the tag callback, access$5500 runs here before the info fields are set.
    Audioplayer_1618501604_47c2dba76e.access$5500(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoPath = val$item.path;
    Audioplayer_1618501604_47c2dba76e.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
