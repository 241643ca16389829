package com.Talvotix.djtiktokterbaru2021;

final class Audioplayer_1618501604_47c2dba76e$17 implements TrackTagsCallback
{
  final Audioplayer_1618501604_47c2dba76e this$0;
  final AudioItem val$item;

  Audioplayer_1618501604_47c2dba76e$17(Audioplayer_1618501604_47c2dba76e activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onTags(TrackTags tags)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Audioplayer_1618501604_47c2dba76e.access$5300(this$0);
    this$0.infoTitle = val$item.title;
    // Without tags, artist, album and year are blanked so that values from an earlier track do not
    // remain on the activity.
    if (tags != null)
    {
      this$0.infoArtist = tags.artist;
      this$0.infoAlbum = tags.album;
      this$0.infoYear = tags.year;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    // Always cleared here, because tags never fill the comment.
    this$0.infoComment = "";
    this$0.infoPath = val$item.path;
    Audioplayer_1618501604_47c2dba76e.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audioplayer_1618501604_47c2dba76e.access$5500(this$0);
    this$0.showDialog(2);
  }
}
