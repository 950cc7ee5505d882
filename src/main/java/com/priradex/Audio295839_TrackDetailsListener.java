/*
 * A TrackDetailsListener that fills the Audio295839 track-info fields from loaded details plus the
 * AudioItem's title and description, then removes dialog 3 and the old info dialog and opens
 * dialog 2.
 */
package com.priradex;

final class Audio295839_TrackDetailsListener implements TrackDetailsListener {
	final Audio295839 audio;
	final AudioItem item;
	
	Audio295839_TrackDetailsListener(Audio295839 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDetailsLoaded(TrackDetails details) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoRequest();
		this.audio.trackInfoTitle = this.item.title;
		
		// Null details still open the dialog, with artist, album and year left blank.
		if (details != null) {
			this.audio.trackInfoArtist = details.artist;
			this.audio.trackInfoAlbum = details.album;
			this.audio.trackInfoYear = details.year;
			
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		
		this.audio.resetTrackInfoScroll();
		
		this.audio.showingTrackInfo = true;
		
		this.audio.removeTrackInfoDialog();
		
		this.audio.showDialog(2);
	}
}
