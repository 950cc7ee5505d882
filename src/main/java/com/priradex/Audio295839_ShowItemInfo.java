/*
 * A Runnable that fills the Audio295839 track-info fields from an AudioItem, with only title and
 * description set and the other fields blank, then clears any pending request, flags the info as
 * showing and opens dialog 2.
 */
package com.priradex;

final class Audio295839_ShowItemInfo implements Runnable {
	final Audio295839 audio;
	final AudioItem item;
	
	Audio295839_ShowItemInfo(Audio295839 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoRequest();
		
		this.audio.removeTrackInfoDialog();
		
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		
		this.audio.resetTrackInfoScroll();
		
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
