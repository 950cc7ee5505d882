package com.priradex;

final class Audio295839_TrackInfoListener implements TrackInfoLoader.Listener {
	final Audio295839 audio;
	final AudioItem item;
	
	Audio295839_TrackInfoListener(Audio295839 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(TrackInfo trackInfo) {
		// The result goes to the screen with the item it was asked for.
		this.audio.showTrackInfo(this.item, trackInfo);
	}
	
	@Override
	public final void onTrackError(String url, int error) {
		
		// Only HTTP and no-data errors record the URL; all other codes are ignored.
		if (error == TrackInfoLoader.ERROR_HTTP ||
			error == TrackInfoLoader.ERROR_NO_DATA) {
			// Only the latest failing URL is kept; an earlier one is overwritten.
			this.audio.lastBadHtml = url;
		}
	}
}
