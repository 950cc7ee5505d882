package com.priradex;

final class Audio295839$18 implements Runnable {
	final Audio295839 audio;
	final AudioItem item;
	
	Audio295839$18(Audio295839 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		// This is the fallback when no details are available: title and description come from the
		// item and the other fields are cleared.
		this.audio.removeDialog(3);
		Audio295839.access$5300(this.audio);
		
		Audio295839.access$5500(this.audio);
		
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		
		Audio295839.access$5100(this.audio);
		
		// The flag is set before the dialog opens.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
