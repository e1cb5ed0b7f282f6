/*
 * Fills the owner's track-info fields from a metadata lookup result and then shows dialog 2, after
 * removing dialog 3 and clearing the pending task and item.
 */
package com.zenrino.onlinemusdic2018;

final class ShowTrackInfoCallback implements TrackInfoCallback
{
	final Radio242705 owner;
	final AudioItem item;

	ShowTrackInfoCallback(Radio242705 radio, AudioItem item)
	{
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.clearPendingTask();

		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the artist, album and year fields blank.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();

		owner.showingTrackInfo = true;
		owner.clearPendingItem();
		owner.showDialog(2);
	}
}
