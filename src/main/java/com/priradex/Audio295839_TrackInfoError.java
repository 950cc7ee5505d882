/*
 * A Runnable that removes dialog 3 from Audio295839 and shows a long toast saying track info could
 * not be obtained.
 */
package com.priradex;

import android.widget.Toast;

final class Audio295839_TrackInfoError implements Runnable {
	final Audio295839 audio;
	
	Audio295839_TrackInfoError(Audio295839 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		
		this.audio.removeDialog(3);
		Toast.makeText(this.audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
