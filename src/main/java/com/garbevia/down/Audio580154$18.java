package com.garbevia.down;

//Shows the track info dialog with only the item's own details.
final class Audio580154$18 implements Runnable {
  final Audio580154 outer;
  final AudioItem item;

  Audio580154$18(Audio580154 audio,AudioItem item2){
    outer=audio;
    item=item2;
  }//Audio580154$18()

  @Override
  public final void run() {
    // Follows the track info callback's steps, except that access$5500 runs before the fields are
    // filled.
    outer.removeDialog(3);
    Audio580154.access$5300(outer);
    Audio580154.access$5500(outer);
    outer.infoTitle = item.title;
    // Blanked so that details from an earlier track do not carry over.
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoUrl = item.url;
    Audio580154.access$5100(outer);
    outer.trackInfoShown = true;
    outer.showDialog(2);
  }//run()
}//Audio580154$18
