package com.priradex;

final class Audio295839$17 implements TrackDetailsListener {
	final Audio295839 audio;
	final AudioItem item;
	
	Audio295839$17(Audio295839 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDetailsLoaded(TrackDetails details) {
		// Dialog 3 is dismissed before dialog 2 opens, so the two are never shown together.
		this.audio.removeDialog(3);
		Audio295839.access$5300(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		
		// A null details result still opens the dialog, with empty artist, album and year instead
		// of old values.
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
		
		Audio295839.access$5100(this.audio);
		
		// The flag is set before the dialog opens.
		this.audio.showingTrackInfo = true;
		
		Audio295839.access$5500(this.audio);
		
		this.audio.showDialog(2);
	}
}
