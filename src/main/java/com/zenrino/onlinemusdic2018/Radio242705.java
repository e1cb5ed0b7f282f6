/*
 * An Android activity that shows one radio station's track list in a RecyclerView, with play,
 * pause and stop controls over a bound AudioService and cache actions over a bound
 * AudioCacheService. The playlist is either built directly from resource arrays in onCreate or
 * loaded and expanded by Radio242705_PlaylistManager, whose replies arrive as local broadcasts
 * that PlaylistManagerReceiver turns into a new playlist, a synced service playlist and a
 * refreshed list. onStart binds both services and registers four local receivers, and onStop
 * undoes all of it, saving the playlist first when it is expandable. Playback changes reach the
 * screen through AudioServiceReceiver and a one-second progress loop, and a paused track makes the
 * elapsed time blink. Row context menus fetch track info through metadata tasks and dialogs, set
 * ringtone, notification or alarm sounds after permission checks, and share or manage cached
 * copies.
 */
package com.zenrino.onlinemusdic2018;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio242705 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * File name handed to the playlist manager for loading, expanding and saving, and to the load
	 * intent built for cached playback, so all of these act on one file.
	 */
	private static final String PLAYLIST_FILENAME = "Radio242705_playlist.json";
	/**
	 * SharedPreferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
	 * getPreferences, which holds the list scroll position and the saved player state.
	 */
	private static final String PLAYBACK_PREFS = "com.zenrino.onlinemusdic2018.AudioActivity";

	/**
	 * Ids for the managed-dialog API: TRACK_INFO_DIALOG shows the finished info,
	 * GET_TRACK_INFO_DIALOG is the spinner shown while metadata loads and is also where
	 * onPrepareDialog starts the lookup.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * The first three codes are stored as pendingPermissionRequest and map back to a ringtone type
	 * in checkPermissionAndSetRingtone and onRequestPermissionsResult;
	 * REQUEST_PERMISSION_WRITE_SETTINGS comes back through onActivityResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. The group id picks the action and the item id carries the track
	 * number, which is how onContextItemSelected decodes a selection built by
	 * onCreateItemContextMenu.
	 */
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_SET_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_PLAY_CACHED = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_RESUME = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_DELETE = 19;

	private static boolean defaultEnabled = true;
	/**
	 * Shared helper used only by isParentReachable.
	 */
	private static AndromoActivity.AppHelper andromoHelper = new AndromoActivity.AppHelper();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once in onCreateDialog, filled in onPrepareDialog and read for its scroll position
	 * in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved while the dialog is showing and reapplied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Dialog text built by prepareTrackInfo. All six strings are written to and read back from the
	 * saved state, so a recreated activity can redraw the dialog without a new lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is parcelled on save, and a restored non-null value
	 * counts as track info pending in onCreate so the lookup runs again.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, kept so the spinner's cancel and onDestroy can cancel it.
	 */
	MetadataTask pendingTask;
	/**
	 * Compared with a stream uri by isNewBadHtml; saved and restored under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources call for the playlist manager; it gates the save in onStop and
	 * the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList or onServiceConnected plays track 0 once both a playlist and the
	 * service exist; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, present only while needRefreshAction is true; refreshAnimating records
	 * an expand started before the item existed so onCreateOptionsMenu can start it then.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheHelper serviceHolder;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Resource id for the fallback share title, filled lazily in onCreate; -1 means not yet looked
	 * up.
	 */
	int defaultStationId = -1;
	/**
	 * Ringtone request code and track kept while a permission dialog or the settings screen is
	 * open; -1 in both means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Read from PodcastPreferences in onStart; play requests in this class pass player type 3
	 * instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int controlColor = 0xdfffffff;
	private int toolbarColorResolved = 0xdfffffff;
	/**
	 * Bound and binding are tracked apart so onStart does not bind twice while a connection is in
	 * flight, and onStop still unbinds a connection that never completed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	/**
	 * Visibility the next blink tick will apply to the elapsed time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the activity's thread, so runnables posted to it from task callbacks run on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is cleared
	 * after one attempt so a track does not start twice.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Player binding. On connect it shares a playlist with the service, redraws the controls and
	 * runs any pending auto-play; every play request in this class sets player type 3.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is a ServiceBinder holding a reference to the service; that reference can
			// yield null, which is why the code below checks audioService before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			// A track left paused on this playlist resumes blinking as soon as the service
			// reconnects.
			if (audioService != null && isServicePlayingThisPlaylist() &&
					audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives this activity's playlist.
				// A service holding some other non-empty playlist is left as it is.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's own instance makes the list show the service's
						// current index and state, and later changes from either side land on one
						// shared object.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setCacheEnabled(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setCacheEnabled(false);
				}

				// A track named by the launching intent wins over a plain pending auto-play; the
				// return keeps the second from also starting track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Cache service binding. Binding starts the first cache sync, since CacheSyncTask does nothing
	 * while audioCacheService is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The cache file is selected before the load request, and the sync starts after both
			// calls.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio242705_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// serviceHolder is dropped with the connection.
			serviceHolder = null;
		}
	};

	// Makes the elapsed time blink while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if ( timeCurrentView != null ) {
				// Each tick shows the view if it was hidden and hides it otherwise, so two ticks
				// make one on-off cycle.
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Progress loop for the time display. Each run reads the service position and reposts itself
	 * after 1000 ms only while the service reports playing, so pausing or stopping ends the loop
	 * without a separate cancel.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the text falls back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				// Without a seek bar only the time text changes, and the repost goes through the
				// time view instead.
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text for one item: the title with any album, artist and year in parentheses,
	 * then the uri when the item has a URL, all wrapped in R.string.listening_to. An empty result
	 * is returned unwrapped so callers can substitute the default station title.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String result = "";

		if ( audioItem != null ) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Present parts are joined with ", " in the order album, artist, year. Example:
				// title Song, no album, artist Band, year 1999 gives Song (Band, 1999).
				if (hasAlbum || hasArtist || hasYear) {
					String details = trackTitle + " (";

					if (hasAlbum) {
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasArtist) {
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					trackTitle = details + ")";
				}

				// The uri follows the title after one space; with an empty title no leading space
				// is added.
				if ( audioItem.hasUrl() ) {
					result = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
				} else {
					result = trackTitle;
				}
			} else {
				// Without a title, only the uri is used. With neither, the text stays empty.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					result = audioItem.uri;
				}
			}
		}

		// Only non-empty text goes through the listening_to format string.
		return result.length() > 0 ? getString(R.string.listening_to, result) : result;
	}

	/**
	 * Sets a ringtone, notification or alarm sound for one track once the storage write permission
	 * is held. The request code and track are stored first because the grant can arrive later, in
	 * onRequestPermissionsResult, which reads pendingPermissionItem.
	 */
	private void checkPermissionAndSetRingtone(int requestCode, int itemNumber) {
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = itemNumber;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the user sees it first; only the
			// positive button goes on to the permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						// showConfirmDialog passes this one listener for both buttons, so the
						// button id decides between requesting and forgetting the pending request.
						switch (button) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
								return;
							}

							case DialogInterface.BUTTON_POSITIVE: {
								// The stored request code doubles as the permission request code
								// so the result maps back to the right sound type.
								ActivityCompat.requestPermissions(Radio242705.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								return;
							}

							default: {
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
								return;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				};

				showConfirmDialog(message, callback, cancelListener);
				return;
			}
			// Without a rationale the request goes out directly, again keyed by the sound type's
			// request code.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Permission already held: the request code selects the RingtoneManager type; unknown
		// codes do nothing.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				setRingtoneFor(itemNumber, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case REQUEST_SET_NOTIFICATION_SOUND: {
				setRingtoneFor(itemNumber, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case REQUEST_SET_ALARM_SOUND: {
				setRingtoneFor(itemNumber, RingtoneManager.TYPE_ALARM);
				break;
			}

			default: {
				break;
			}
		}

		// Cleared only on the immediate path; the asynchronous paths clear it in their own
		// callbacks.
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file with the given maximum age in
	 * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter makes the receiver expand the playlist from resources.
	 */
	private void loadPlaylistAfter(long ms) {
		Intent intent = new Intent("com.zenrino.onlinemusdic2018.Radio242705.PlaylistManager.action.LOAD", null,
				this, Radio242705_PlaylistManager.class);
		intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
		startService(intent);
	}

	/**
	 * Shows the finished track info. The pending fields are cleared at once so a save from now on
	 * does not restart the lookup, and the dialog work is posted to the handler so it runs on the
	 * activity's thread; the spinner is removed before the result dialog appears.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
					prepareTrackInfo(item, info);
					// A fresh result opens at the top, unlike a dialog restored after recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	void clearPendingTask() {
		pendingTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearPendingItem() {
		pendingItem = null;
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, which can be
	 * separate objects, then persists it so currentPlaylistMode reads it first next time. A null
	 * or empty message shows no toast.
	 */
	private void applyShuffleMode(Playlist.PlaybackMode playbackMode, String message) {
		if ( playlist != null ) {
			playlist.playbackMode = playbackMode;
		}
		Playlist servicePlaylist;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.playbackMode = playbackMode;
		}
		SharedPreferences prefs = getPlaybackPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor ed = prefs.edit();
			if ( ed != null ) {
				// commit writes synchronously, so the saved mode is readable as soon as this
				// returns.
				ed.putString("PLAYLIST_MODE", playbackMode.name());
				ed.commit();
			}
		}
		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}

	/**
	 * Applies a repeat mode through the service and to the local playlist, persists it for the
	 * repeat button's cycle and optionally shows a toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if ( audioService != null ) {
			audioService.setRepeatMode(repeatMode);
		}
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPlaybackPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor ed = prefs.edit();
			if ( ed != null ) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}

	/**
	 * Fills the dialog fields for one item. StreamInfo.empty() is compared by identity and, like
	 * null, means no stream data: the title is then the item title alone and the stream section
	 * stays empty.
	 */
	private void prepareTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		if ( info != null && info != StreamInfo.empty() ) {
			String lineEnding = System.getProperty("line.separator");

			// A known song title goes under the item title after a blank line, e.g. Station, empty
			// line, Current Song.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineEnding + lineEnding + info.getSongTitle() : item.title;

			// Five lines: online or offline status, current and unique listeners, peak, maximum
			// and bitrate, joined by the platform line separator.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					lineEnding +
					getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
					lineEnding +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineEnding +
					getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineEnding +
					getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are blanked here, so onPrepareDialog hides those sections for
		// every track this method fills.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Two-button confirm dialog. Both buttons share the click listener and a back-press or outside
	 * tap goes to the cancel listener, so callers must clear any pending state in both.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, callback)
				.setNegativeButton(android.R.string.cancel, callback)
				.setOnCancelListener(cancelCallback)
				.create()
				.show();
	}

	/**
	 * Shows pause instead of play only when the service is playing and is on this playlist;
	 * buttons are looked up lazily because onStop does not keep them.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		if (playing && isServicePlayingThisPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The cache service maps a cache file name to a path, so without a bound service no file
	 * counts as available.
	 */
	private boolean isCachedFileAvailable(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null every
	 * non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Asks the user to let the app change system settings by opening the system screen for this
	 * package. Its result comes back to onActivityResult with REQUEST_PERMISSION_WRITE_SETTINGS,
	 * which retries with the stored request and track.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemNumber) {
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = itemNumber;
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
						return;
					}

					case DialogInterface.BUTTON_POSITIVE: {
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.zenrino.onlinemusdic2018"));
						startActivityForResult(permissionIntent, REQUEST_PERMISSION_WRITE_SETTINGS);
						return;
					}

					default: {
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
						return;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		};

		showConfirmDialog(message, callback, cancelListener);
	}

	// Hands a freshly loaded playlist to the audio service, keeping its current track where possible.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Nothing happens while the service is unbound or no playlist was loaded.
		if (audioService != null && loadedPlaylist != null) {
			Playlist currentlyPlayingPlaylist = audioService.getPlaylist();
			if (currentlyPlayingPlaylist != null) {
				Playlist.initialize();
				// If the service's playlist does not match the current one, the loaded list is
				// used only when it is the same playlist as the service's; a service busy with
				// some other playlist keeps it untouched.
				if ( !currentlyPlayingPlaylist.matches(playlist) ) {
					if ( !currentlyPlayingPlaylist.isSamePlaylist(loadedPlaylist) ) {
						return;
					}
					// The service's index is kept if it still points at the service's current
					// item. Otherwise the item is found in the loaded list, first as an item and
					// then by uri, so the same track stays current; -1 leaves the loaded list's
					// index alone.
					int index = currentlyPlayingPlaylist.getCurrentIndex();
					if ( index == -1 ||
							!AudioItem.areSame(currentlyPlayingPlaylist.getItem(index), audioService.getCurrentItem()) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if ( loadedPlaylist.isValidIndex(index) ) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded list takes the service's player state so rows draw the right playing
				// or paused marker.
				loadedPlaylist.playerState = audioService.getPlayerState();
			}
			// A service with no playlist at all also receives the loaded one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is created and reused, so quick messages replace each other on screen rather than
	 * queue up.
	 */
	private void showToast(String message) {
		if ( message != null && message.length() > 0 ) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Tints the control icons and texts. -1 means derive the color from the toolbar theme's
	 * primary text color; if no theme attribute resolves, the previous controlColor stays.
	 * toolbarColorResolved takes the theme's secondary text color when a theme exists.
	 */
	private void applyControlColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				controlColor = color;
			}
		} else {
			controlColor = color;
		}
		toolbarColorResolved = controlColor;
		int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarColorResolved = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(controlColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(controlColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Hands one track to SetRingtoneService after checks in this order: external storage mounted,
	 * a playlist, a valid index with an item, not a live stream, and telephony when the type is a
	 * ringtone. Each failed check shows its own long toast and stops.
	 */
	private void setRingtoneFor(int itemNumber, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemNumber)) {
					item = playlist.getItem(itemNumber);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The service gets the item, the playlist's folder and the ringtone type as
					// extras.
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.zenrino.onlinemusdic2018.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.zenrino.onlinemusdic2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.zenrino.onlinemusdic2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the time view up on first use, since it is not found in onCreate.
	 */
	private void setTimeText(String text) {
		if ( timeCurrentView == null ) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if ( timeCurrentView != null ) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Plays one row. The playlist index is set first, the item comes from the adapter, and the
	 * service gets this playlist with caching disabled before the play intent carries the index.
	 */
	private void playTrack(int trackNumber) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(trackNumber);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem playItem = adapter != null ? (AudioItem) adapter.getItem(trackNumber) : null;
		if ( playItem != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setCacheEnabled(false);
			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.zenrino.onlinemusdic2018.extra.TRACK_INDEX", trackNumber);
			startService(play);
			// Dropping the title view makes refreshPlaybackUi look it up again and rewrite the
			// title from the service.
			trackTitleView = null;

			// While unbound, the same play intent is used to bind; onServiceConnected then redraws
			// the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * The text is also stored in statusText, which is saved across recreation and compared against
	 * the no_track string by the service receiver.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws, and
	 * callers here pass only the three known types.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int textId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				textId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				textId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				textId = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(textId);
	}

	private static String getAnalyticsEventName() {
		// Yields radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager. A builder
	 * without tracks is published as the loaded playlist with folder, mode and id set; the service
	 * is told which arrays to expand and to save afterwards, and the refresh animation starts.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.zenrino.onlinemusdic2018.Radio242705.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio242705_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio242705/radio_playlist_827017_266856_242705";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.playbackMode = currentPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio242705_PlaylistManager.setLoadedPlaylist(builder.build());

		expandIntent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242705_track_files);
		expandIntent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242705_track_titles);
		expandIntent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242705_track_descriptions);
		expandIntent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242705_track_types);
		expandIntent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		updateRefreshItem();
	}

	/**
	 * Shows the current playlist: the adapter is made on first use and given the playlist
	 * afterwards, a new cache sync starts for the rows, and the saved scroll position from
	 * savePlaybackState is restored. Any pending auto-play runs here once the service is bound.
	 */
	private void refreshList() {
		if ( recycler == null ) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio242705));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if ( prefs != null ) {
			int position = prefs.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(position);
			}
		}

		if ( playlist != null && audioService != null ) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only while the service is stopped, or when it is paused on a
				// different playlist. The && binds tighter than ||.
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist ) {
					playTrack(autoPlayTrack);
				}
				// Consumed even when playback did not start, so it is tried at most once.
				autoPlayTrack = -1;
			} else {
				// Without a specific or pending auto-play there is nothing more to do.
				if ( !autoPlayPending ) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist ) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPlaybackPrefs() {
		return getSharedPreferences(PLAYBACK_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
	 */
	private Playlist.PlaybackMode currentPlaylistMode() {
		String savedMode = getPlaybackPrefs().getString("PLAYLIST_MODE", null);
		// valueOf throws on an unknown name; applyShuffleMode writes only enum names.
		Playlist.PlaybackMode playbackMode = savedMode != null ? Playlist.PlaybackMode.valueOf(savedMode) : null;
		if ( playbackMode == null ) {
			if ( playlist != null ) {
				return playlist.playbackMode;
			}
			if ( audioService != null ) {
				return audioService.getPlaybackMode();
			}
			playbackMode = Playlist.PlaybackMode.SEQUENTIAL;
		}
		return playbackMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, and the playlist's
	 * player state and current track. refreshList reads listIndex back.
	 */
	private void savePlaybackState() {
		if ( layoutManager != null ) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 ) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor ed = prefs.edit();
				if ( ed != null ) {
					ed.putInt("listIndex", listIndex);
					if ( playlist != null ) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * False while the service is unbound or this activity has no playlist yet.
	 */
	private boolean isServicePlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stopping leaves the time visible, because the last tick may have hidden it.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before Android M the write-settings permission is granted at install, so only M and later
	 * need the runtime check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A device without a TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE
	 * counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it records the
	 * request in refreshAnimating, and onCreateOptionsMenu replays it.
	 */
	private void updateRefreshItem() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Puts the seek bar and time display back to zero.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if ( seekBar != null ) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Collapses the refresh item's action view and clears the pending flag, so a later menu
	 * rebuild does not restart it.
	 */
	private void stopRefreshAnimation() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Redraws title, time and buttons from the service, only when the service holds this playlist.
	 * The title is written only when the title view was dropped, as playTrack and onStop do, and
	 * the progress loop starts while playing.
	 */
	private void refreshPlaybackUi() {
		if ( audioService != null && isServicePlayingThisPlaylist() ) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed to the manager through its static loaded-playlist slot before the
	 * save request starts.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.zenrino.onlinemusdic2018.Radio242705.PlaylistManager.action.SAVE", null,
				this, Radio242705_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio242705_PlaylistManager.setLoadedPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	// Reconciles the cache states of the rows with the cache service in the background.
	private void startCacheSync() {
		// An older sync is cancelled so two tasks do not update the same cache entries at once.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * A negative position means the click hit no row.
	 */
	@Override
	public final void onItemClick(int trackNumber) {
		if ( trackNumber < 0 ) {
			return;
		}
		playTrack(trackNumber);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's menu, using the track number as each item id and the action as the group id.
	 * The ringtone entry also needs telephony, and share is added whenever shareAllowed is set.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackNo) {
		if ( playlist != null && playlist.isValidIndex(trackNo) ) {
			AudioItem item = playlist.getItem(trackNo);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, trackNo, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(MENU_SET_RINGTONE, trackNo, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_SET_NOTIFICATION_SOUND, trackNo, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_SET_ALARM_SOUND, trackNo, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_SHARE, trackNo, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio242705_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return andromoHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings screen: with permission granted, the stored ringtone
	 * request continues into the storage permission step; otherwise it is forgotten.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
					checkPermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionItem);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play, pause and stop need a bound service, and play sends the
	 * playlist's current index, or 0 without a playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch ( view.getId() ) {
				case R.id.play: {
					if ( audioService != null ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						play.putExtra("com.zenrino.onlinemusdic2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						play.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 3);
						startService(play);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if ( audioService != null ) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop: {
					if ( audioService != null ) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				// When the service is on another playlist, previous and next only move this
				// playlist's current index and redraw the rows.
				case R.id.prev: {
					if ( isServicePlayingThisPlaylist() ) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					if ( isServicePlayingThisPlaylist() ) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.next(Playlist.TrackAdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				// Any mode other than SEQUENTIAL counts as shuffle on, so a tap turns it off.
				case R.id.indicator_shuffle: {
					if ( currentPlaylistMode() == Playlist.PlaybackMode.SEQUENTIAL ) {
						applyShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						applyShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
				// saved value; with nothing saved it starts at OFF.
				case R.id.indicator_repeat: {
					Playlist.RepeatMode currentMode = Playlist.RepeatMode.valueOf(
							getPlaybackPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
					switch ( currentMode ) {
						case OFF: {
							applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						default: {
							break;
						}
					}
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items carry the track number as the item id and the action as the group id,
		// matching onCreateItemContextMenu. An id of -1 is not one of these rows.
		int trackNo = item.getItemId();
		if (trackNo == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info only records the item and opens the spinner; onPrepareDialog starts the
		// lookup for it.
		if (groupId == MENU_TRACK_INFO) {
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(trackNo);
				if (playlistItem != null) {
					playlistItem.type.isLiveStream();
					pendingItem = playlistItem;
					showDialog(GET_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}

		// The label matters: break menuGroups leaves the outer switch and returns true, while a
		// plain break in the inner switch falls to the analytics calls below, which also return
		// true.
		menuGroups:
		switch (groupId) {
			// Sound actions need permission to change system settings first, then the storage
			// permission; each step can go through a dialog before setRingtoneFor runs.
			case MENU_SET_RINGTONE: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(REQUEST_SET_RINGTONE, trackNo);
						return true;
					}
					requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackNo);
					return true;
				}
				break;
			}
			case MENU_SET_NOTIFICATION_SOUND: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, trackNo);
						return true;
					}
					requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackNo);
					return true;
				}
				break;
			}
			case MENU_SET_ALARM_SOUND: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(REQUEST_SET_ALARM_SOUND, trackNo);
						return true;
					}
					requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackNo);
					return true;
				}
				break;
			}
			// When the item gives no share text, the default station title is used; a missing item
			// or playlist shows a toast and shares nothing.
			case MENU_SHARE: {
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackNo);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, defaultStationId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			}
			default: {
				switch (groupId) {
					// Downloads a file track and plays it when done. A PendingIntent for the
					// player carries the index, playlist id, manager prefix, title and a pending
					// playlist load; the cache service fires it after the download.
					case MENU_PLAY_CACHED: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackNo);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from IdGenerator,
								// because PendingIntents that differ only in extras would
								// otherwise be treated as the same one.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.zenrino.onlinemusdic2018.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.TRACK_INDEX", trackNo);
								playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYLIST_MANAGER_PREFIX",
										Radio242705_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.TITLE", title);
								}
								Intent loadIntent = Radio242705_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								playIntent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
										// With the cache service bound the download goes through
										// it; otherwise a DOWNLOAD intent with AUTOPLAY set starts
										// the service.
										break;
									}
									Intent downloadIntent = new Intent("com.zenrino.onlinemusdic2018.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break menuGroups;
					}
					// Queues a plain download with no playback afterwards, through the bound cache
					// service or a DOWNLOAD intent with AUTOPLAY false.
					case MENU_DOWNLOAD: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackNo);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.uri);
									return true;
								}
								Intent downloadIntent = new Intent("com.zenrino.onlinemusdic2018.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.zenrino.onlinemusdic2018.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						break menuGroups;
					}
					case MENU_CANCEL_DOWNLOAD: {
						if (playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(trackNo);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break menuGroups;
					}
					case MENU_PLAY:
					case MENU_RESUME: {
						playTrack(trackNo);
						break;
					}
					case MENU_PAUSE: {
						// Pause and stop act only when the service is on this playlist and the
						// chosen track is its current one. A request for any other track falls through
						// unhandled.
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNo)) {
							audioService.playerType = 3;
							audioService.setCacheEnabled(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						break menuGroups;
					}
					case MENU_STOP: {
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNo)) {
							audioService.playerType = 3;
							audioService.setCacheEnabled(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						break menuGroups;
					}
					// Restarting the service's current track resets playback and zeroes its cached
					// progress; for any other track only the cached progress is zeroed, which
					// needs the cache service. Rows are redrawn when either happened.
					case MENU_RESTART: {
						if (audioService != null && playlist != null) {
							boolean updated = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNo)) {
								audioService.playerType = 3;
								audioService.setCacheEnabled(false);
								audioService.resetPlayback();
								if (audioCacheService != null) {
									audioCacheService.updateProgress(playlist.getTrackUri(trackNo), 0);
								}
								updated = true;
							} else if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getTrackUri(trackNo), 0);
								updated = true;
							}
							if (updated) {
								RecyclerView.Adapter adapter = recycler.getAdapter();
								if ( adapter != null ) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break menuGroups;
					}
					// Removes a track's cached file through the bound service, or through a DELETE
					// intent when unbound.
					case MENU_DELETE: {
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(trackNo);
							if (playlistItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCachedFile(playlistItem.uri);
									return true;
								}
								Intent deleteIntent = new Intent("com.zenrino.onlinemusdic2018.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.zenrino.onlinemusdic2018.extra.FROM_URI", playlistItem.uri);
								startService(deleteIntent);
								return true;
							}
						}
						break menuGroups;
					}
					default:
						return super.onContextItemSelected(item);
				}
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio242705_activity_title);
		// The stub swaps in the radio controls; NO_ID keeps the inflated root's own layout id.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// The layout manager is kept so savePlaybackState and refreshList can read and set the
		// scroll position.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		if (defaultStationId == -1) {
			defaultStationId = DefaultTitleProvider.getDefaultTitleId(this);
		}
		boolean trackInfoPending;
		// Each key here pairs with one written in onSaveInstanceState. A parcelled pendingItem
		// counts as track info pending even when the dialog flag is false.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation does not replay a
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Three start paths: an expandable playlist is loaded by the manager; a fixed one is built
		// directly from the four resource arrays and shown; and while the manager is already
		// loading, only the flags are restored and the result arrives by broadcast.
		if (!Radio242705_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio242705_track_types, R.array.Radio242705_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 86400000 ms, one day, normally, and 0 while track info is showing or
				// pending.
				loadPlaylistAfter(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio242705/radio_playlist_827017_266856_242705";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Radio242705_track_files,
						R.array.Radio242705_track_titles,
						R.array.Radio242705_track_descriptions,
						R.array.Radio242705_track_types);
				tracksBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				tracksBuilder.playbackMode = currentPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio242705_track_types,
						R.array.Radio242705_track_files);
			}
			if (Radio242705_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}
		// The volume keys adjust music volume here.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyControlColor to take the color from the toolbar theme.
		applyControlColor(-1);
	}

	/**
	 * Builds the two managed dialogs. Their content is filled later by onPrepareDialog, which
	 * Android calls each time a dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch ( id ) {
			case TRACK_INFO_DIALOG: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// Closing the info dialog by either way clears the flag, so it is
								// not restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case GET_TRACK_INFO_DIALOG: {
				ProgressDialog progressSpinner = new ProgressDialog(this);
				progressSpinner.setMessage(getString(R.string.getting_track_info));
				progressSpinner.setIndeterminate(true);
				// Cancelling the spinner cancels the running lookup and removes the dialog so the
				// next request builds a fresh one.
				progressSpinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				return progressSpinner;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Share is pinned to the toolbar or removed; the refresh item exists only when
	 * needRefreshAction is set, and an expand started earlier is replayed on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if ( shareInMenu ) {
			MenuItem share = menu.findItem(R.id.share);
			if ( share != null ) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( share != null ) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( refreshAnimating ) {
				updateRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled so its callback does not show a dialog on a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items not handled here, or handled with false, go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch ( item.getItemId() ) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if ( playlist != null ) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if ( playlist != null ) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if ( playlist != null ) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			// Share text prefers the service's now-playing text, unless it is the no_track string,
			// followed by the current item's URL. Without a current service track it falls back to
			// this playlist's current item, and with no text at all to the default station title.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				String shareText = text.length() == 0
						? getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, defaultStationId)) : text;

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				applyShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				applyShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if ( audioService != null ) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}

		if ( !handled ) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and player state are saved whenever the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Fills the info dialog. Artist, album, year, stream data and description each show with
	 * heading and divider only when their text is non-empty. The spinner case instead starts the
	 * lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it applies after the description has been laid
						// out; before layout the content height would limit it.
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new Runnable() {
								@Override
								public final void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			// pendingItem is set by the track-info menu or restored after recreation. With no
			// item, the progress dialog is removed and the lookup is reported as failed.
			final AudioItem item = pendingItem;
			if (item != null) {
				// For live streams, a uri that isNewBadHtml accepts starts a remote metadata task;
				// otherwise the dialog opens with no stream data.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						RemoteMetadataTask shoutcastTask = new RemoteMetadataTask(new TrackInfoTaskListener(this, item));
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingItem = item;
				TrackInfoCallback fileListener = new ShowTrackInfoCallback(this, item);
				// Bundled files are opened from assets under the playlist folder, e.g. folder f
				// and file a.mp3 give f/a.mp3; an empty or missing folder uses the file name
				// alone.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(fileListener);
					pendingTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				// Other files are read by uri in a background task.
				FileMetadataTask urlTask = new FileMetadataTask(fileListener);
				pendingTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only the first grant result is checked. The pending request is cleared afterwards for every
	 * code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * When coming back to an expandable playlist, the manager's saved status decides: EXPANDED
	 * expands again, SAVED reloads with a one-day max age; other states do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if ( playlistExpandable ) {
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Radio242705_PlaylistManager.readStatus(this);
			if ( playlistStatus == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( playlistStatus == PlaylistStatus.SAVED ) {
				loadPlaylistAfter(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise the last
	 * stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// The activity binds rather than starts the service here; the START action and player type
		// ride on the bind intent.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.zenrino.onlinemusdic2018.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so registration stays one-to-one across start and stop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.broadcast.STATE_CHANGED");
			filter.addAction("com.zenrino.onlinemusdic2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenrino.onlinemusdic2018.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenrino.onlinemusdic2018.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenrino.onlinemusdic2018.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenrino.onlinemusdic2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.zenrino.onlinemusdic2018.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenrino.onlinemusdic2018.Radio242705.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenrino.onlinemusdic2018.Radio242705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenrino.onlinemusdic2018.Radio242705.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenrino.onlinemusdic2018.Radio242705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenrino.onlinemusdic2018.Radio242705.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Redraws the controls from the service at each start.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		// Teardown mirrors onStart: the playlist is saved if expandable and no save is running,
		// the sync task is cancelled, both services unbound and all four receivers removed.
		super.onStop();
		// A paused track blinks again once the service reconnects.
		blinkTimer.stop();
		if (playlistExpandable && !Radio242705_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A binding still in flight is unbound too, since bindService registered the connection
		// even before it connected.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these views makes the next refresh look them up again and rewrite the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the controls' background as it is; the foreground color is
		// applied either way, and -1 there means derive it from the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColor(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.zenrino.onlinemusdic2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zenrino.onlinemusdic2018.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to playlist manager replies. A loaded or expanded playlist replaces the current one
	 * with repeat OFF and the saved playback mode, is synced to the service and shown; a missing
	 * saved playlist triggers an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean wasPlaying = false;

			if ("com.zenrino.onlinemusdic2018.Radio242705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked against the old playlist before it is replaced: the service gets the new
				// one afterwards if it had none or held the same playlist.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					wasPlaying = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackMode playbackMode = currentPlaylistMode();
				Playlist loadedPlaylist = Radio242705_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = playbackMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded playlist is saved again at once; an expanded one is already saved
					// by the manager.
					savePlaylist();
					if ( wasPlaying ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isServicePlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.zenrino.onlinemusdic2018.Radio242705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.zenrino.onlinemusdic2018.Radio242705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					wasPlaying = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackMode playbackMode = currentPlaylistMode();
				Playlist loadedPlaylist = Radio242705_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = playbackMode;
					syncServicePlaylist(playlist);
					refreshList();
					if ( wasPlaying ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh animation stops when expansion finishes, even if no playlist was
				// published.
				stopRefreshAnimation();
				return;
			}
			// Only the ERROR broadcast reaches the status check; ERROR_EXPANDING stops the refresh
			// animation. valueOf throws on an unknown status name.
			if (!"com.zenrino.onlinemusdic2018.Radio242705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.zenrino.onlinemusdic2018.Radio242705.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.zenrino.onlinemusdic2018.PlaylistManager.extra.STATUS");
				if ( statusName != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch ( status ) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies player broadcasts to the controls, and ignores all of them while the service is not
	 * on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( !isServicePlayingThisPlaylist() ) {
				return;
			}

			if ( "com.zenrino.onlinemusdic2018.broadcast.STATE_CHANGED".equals(action) ) {
				String stateName = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.STATE");
				intent.getIntExtra("com.zenrino.onlinemusdic2018.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title and the pause button from the start; Stopped
				// zeroes progress and clears the title unless it already reads no_track; Playing
				// redraws and starts the progress loop; Paused shows play and starts the blink.
				switch ( AudioService.PlayerState.valueOf(stateName) ) {
					case Preparing: {
						if ( audioService != null ) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
							setTitleText("");
						}
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default: {
						break;
					}
				}

				// Rows are redrawn after each state change so the playing marker moves.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Positions arrive in the same unit the seek bar uses, so the value goes to both
			// without conversion; a missing extra reads as 0.
			if ( "com.zenrino.onlinemusdic2018.broadcast.POSITION_CHANGED".equals(action) ) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.zenrino.onlinemusdic2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.zenrino.onlinemusdic2018.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}
			// Empty text becomes no_track. While the player is stopped, any real text is replaced
			// by an empty title unless the title currently reads no_track.
			if ( "com.zenrino.onlinemusdic2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String text = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.NOW_PLAYING_TEXT");
				if ( text != null && text.length() != 0 ) {
					if ( audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTitleText(text);
				return;
			}
			// Only the ERROR broadcast gets here; its message, when present, replaces the title.
			if ( !"com.zenrino.onlinemusdic2018.broadcast.TRACK_CHANGED".equals(action)
					&& "com.zenrino.onlinemusdic2018.broadcast.ERROR".equals(action) ) {
				String errorMessage = intent.getStringExtra("com.zenrino.onlinemusdic2018.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; every read below goes through this reference.
		 */
		Radio242705 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageMounted = NetworkState.isStorageMounted();
				boolean online = NetworkState.isAvailable();

				// With the player bound, cache entries are reconciled and the current track gets
				// its play state; without it only pins are reconciled.
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The current item counts only when the service is on this playlist; otherwise
					// the empty item is used for comparison.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					// The loop checks for cancellation on each track, so a cancelled sync stops
					// early.
					for (int trackNumber = 0; trackNumber < trackCount && !isCancelled(); trackNumber++) {
						AudioItem audioItem = activity.playlist.getItem(trackNumber);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						boolean sameItem = audioItem.isSameAs(currentItem);

						if (activity.audioCacheService.isAvailable(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A pinned entry stays pinned only while storage is mounted and its cached
							// file still exists on disk; otherwise the pin is dropped.
							if (cacheItem.pinned) {
								if (!(storageMounted && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setPinned(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setPinned(uri, true);
								} else {
									activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState serviceItemState = cacheItem.state;
							// When online, queued entries for downloadable non-stream tracks are
							// queued again; a PLAYING or STREAMING entry that is not the service's
							// current track is marked STOPPED.
							if (online && serviceItemState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(audioItem.uri);
								}
							} else if ((serviceItemState == CacheItem.CacheState.PLAYING || serviceItemState == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !sameItem)) {
								activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The service's current track gets STREAMING, PLAYING or PAUSED; when the
						// player is neither playing nor paused its entry is left alone.
						if (samePlaylist && sameItem) {
							CacheItem.CacheState playState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									playState = CacheItem.CacheState.STREAMING;
								} else {
									playState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								playState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.updateStatus(uri, playState);
							changed = true;
						}
					}
				} else {
					// Without a player only the pin rules apply, and changed is set only for an
					// entry whose pin or state actually changed.
					int trackCount = activity.playlist.size();
					for (int trackNumber = 0; trackNumber < trackCount && !isCancelled(); trackNumber++) {
						AudioItem audioItem = activity.playlist.getItem(trackNumber);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setPinned(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows are redrawn only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
