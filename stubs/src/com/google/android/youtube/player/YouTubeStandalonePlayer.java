// Stand-in for the YouTube player API: the standalone player's intent is a plain VIEW intent for the video.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeStandalonePlayer {

	private YouTubeStandalonePlayer() {
	}

	/** The developer key, start time, autoplay and lightbox mode do not change the intent. */
	public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
			int timeMillis, boolean autoplay, boolean lightboxMode) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
	}
}
