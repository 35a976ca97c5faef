package com.garbevia.down;

final class Audio580154$17 implements TrackInfoCallback {
  final Audio580154 outer;
  final AudioItem item;

  Audio580154$17(Audio580154 audio,final AudioItem item2){
    outer=audio;
    item=item2;
  }//Audio580154$17()

  @Override
  public final void onResult(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    outer.removeDialog(3);
    Audio580154.access$5300(outer);
    outer.infoTitle = item.title;
    if (trackInfo != null) {
      outer.infoArtist = trackInfo.artist;
      outer.infoAlbum = trackInfo.album;
      outer.infoGenre = trackInfo.genre;
    }//if
    else {
      // Without track info the fields are set to empty strings, so values from an earlier track
      // are not carried over.
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }//else

    outer.infoComment = "";
    outer.infoUrl = item.url;
    Audio580154.access$5100(outer);
    // Set before showDialog(2) runs.
    outer.trackInfoShown = true;
    Audio580154.access$5500(outer);
    outer.showDialog(2);
  }//onResult()
}//Audio580154$17
