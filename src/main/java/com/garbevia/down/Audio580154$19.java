package com.garbevia.down;

import android.widget.Toast;

final class Audio580154$19 implements Runnable {
  final Audio580154 outer;

  Audio580154$19(Audio580154 audio){
    outer=audio;
  }//Audio580154$19()

  @Override
  public final void run() {
      // This failure path removes dialog 3 too, as the success paths do.
      outer.removeDialog(3);

    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }//run()
}//Audio580154$19
