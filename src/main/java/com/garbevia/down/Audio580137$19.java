package com.garbevia.down;

import android.widget.Toast;

final class Audio580137$19 implements Runnable {
    final Audio580137 owner;

    Audio580137$19(Audio580137 audio) {
        owner = audio;
    }

    @Override
    public final void run()
    {
        // Failure path: closes dialog 3 and shows a long toast, since 1 is LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
