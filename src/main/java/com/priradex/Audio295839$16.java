package com.priradex;

final class Audio295839$16 implements TrackInfoLoader.Listener {
	final Audio295839 audio;
	final AudioItem item;
	
	Audio295839$16(Audio295839 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(TrackInfo trackInfo) {
		Audio295839.access$3300(this.audio, this.item, trackInfo);
	}
	
	@Override
	public final void onTrackError(String url, int error) {
		
		// Only errors -3 and -1 record the URL; all other codes are ignored.
		if (error == -3 ||
			error == -1) {
			this.audio.lastBadHtml = url;
		}
	}
}
