/*
 * Opens the track-info dialog for an AudioItem without any fetched metadata. It closes progress
 * dialog 3, fills only the title and URI and leaves the other fields blank, then shows dialog 2.
 */
package com.norterio.mckekeleutozen;

final class ShowAudioInfoTask implements Runnable 
{
	final Audio538714 owner;
	final AudioItem audioItem;
	
	ShowAudioInfoTask(Audio538714 audio, AudioItem item)
	{
		owner = audio;
		audioItem = item;
	}
	
	@Override
	public final void run() 
	{
		// dialog 3: track info progress
		owner.removeDialog(3);
		owner.hideTrackInfoProgress();
		// Reset comes before the fields are filled here, whereas AudioInfoCallback resets after
		// updating them.
		owner.resetTrackInfoState();
		
		owner.trackTitle = audioItem.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = audioItem.uri;

		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		// dialog 2: track info
		owner.showDialog(2);
	}
}
