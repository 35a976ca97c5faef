package com.garbevia.down;

/**
 * Listener bound to one AudioItem; a found track is handed back to the outer class together with
 * that item.
 */
final class Audio580154$16 implements TrackLookup.TrackListener {
  final Audio580154 outer;
  final AudioItem item;

  Audio580154$16(Audio580154 audio,AudioItem item2){
    outer=audio;
    item=item2;
  }//Audio580154$16()

  @Override
  public final void onTrackInfo(TrackInfo2 result) {
    Audio580154.access$3300(outer,item,result);

  }//onTrackInfo()


  @Override
  public final void onError(String errorMessage, int errorCode) {
    // Only codes -3 and -1 store the message; all other codes are ignored.
    if (errorCode == -3
        || errorCode == -1) {
        outer.trackErrorMessage = errorMessage;
      }
  }//onError()
}//Audio580154$16
