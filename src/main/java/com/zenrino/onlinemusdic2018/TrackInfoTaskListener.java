/*
 * Passes stream metadata to the owner's showTrackInfo; on error, keeps the HTML in lastBadHtml
 * only for codes -3 and -1, ignoring all other codes.
 */
package com.zenrino.onlinemusdic2018;

final class TrackInfoTaskListener implements RemoteMetadataTask.Listener
{
	final Radio242705 owner;
	final AudioItem item;

	TrackInfoTaskListener(Radio242705 radio, AudioItem item)
	{
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int error)
	{
		if (error != -3 && error != -1)
		{
			return;
		}
		owner.lastBadHtml = html;
	}
}
