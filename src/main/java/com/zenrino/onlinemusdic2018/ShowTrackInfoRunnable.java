/*
 * Shows the track-info dialog with only the item's title and description, blanking the metadata
 * fields, for use when no metadata lookup is done.
 */
package com.zenrino.onlinemusdic2018;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio242705 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio242705 radio, AudioItem item)
	{
		owner = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearPendingTask();
		owner.clearPendingItem();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
