/*
 * Shows one episode of a podcast playlist and controls its playback and offline caching through
 * two bound services. onStart binds the playback service and the cache service and registers three
 * local broadcast receivers, and onStop saves the cache, unbinds and unregisters them, so service
 * references are only usable between those calls. loadTrack fills the views for playlist and
 * trackIndex. The connection callbacks, the broadcasts and a one-second poll then keep the seek
 * bar, buttons and status line current, and user actions become service calls or started-service
 * intents.
 */
package net.calsazo.nabilalawadhyqisasMp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import net.calsazo.nabilalawadhyqisasMp3.AudioService.PlaybackState;
import net.calsazo.nabilalawadhyqisasMp3.CacheItem.CacheStatus;

public class Podcast18368_Episode extends AndromoActivity {

	/** Whether the download options are offered. */
	private static boolean downloadEnabled = false;

	/** Whether the share menu item is shown. */
	private boolean shareEnabled = false;

	/**
	 * Item ids for the context menu built in onCreateContextMenu and matched in
	 * onContextItemSelected; each value must stay distinct from the others so the switch can tell
	 * the actions apart.
	 */
	private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXTMENU_DOWNLOAD = 12;
	private static final int CONTEXTMENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXTMENU_STREAM = 14;
	private static final int CONTEXTMENU_PLAY = 15;
	private static final int CONTEXTMENU_PAUSE = 16;
	private static final int CONTEXTMENU_STOP = 17;
	private static final int CONTEXTMENU_REWIND = 18;
	private static final int CONTEXTMENU_DELETE = 19;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Playlist whose item at trackIndex is on screen. It may be replaced by the service's instance
	 * when both describe the same list, so identity comparisons between the two can hold.
	 */
	private Playlist playlist;

	/**
	 * Stays -1 until onCreate looks up this podcast's activity index, which only feeds an activity
	 * name lookup in loadTrack.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the displayed episode; -1 means none is loaded. It is saved under the
	 * key "Track" in onSaveInstanceState.
	 */
	private int trackIndex = -1;

	/**
	 * Replaced in onStart by the preference default; the play button and the context menu's play
	 * entry pass it to playTrack.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	private TextView statusText;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Phase of the blink toggle: true means the next tick shows the current-time text, false means
	 * it hides it.
	 */
	private boolean blinking;
	/**
	 * Tint used until applyToolbarColor resolves a colour from the toolbar theme or the palette
	 * swatch.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int headerBackgroundColor;

	private LocalBroadcastManager localBroadcastManager;

	private AudioService audioService;
	/**
	 * Set when a bind to the playback service has been requested, so onStart does not bind twice
	 * and onStop knows an unbind is needed even before the connection arrives.
	 */
	private boolean audioBindPending;
	private boolean audioServiceConnected;
	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService audioCacheService;
	/**
	 * Same role as audioBindPending, for the cache service binding.
	 */
	private boolean cacheBindPending;
	private boolean cacheBound;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private FileDownloaderReceiver fileDownloaderReceiver;

	private ProgressBar downloadProgress;
	private MenuItem gotoCurrentMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;

	/**
	 * Created on the thread that constructs the activity; the DELETED handler uses it to restore
	 * the status line after a delay.
	 */
	private final Handler handler = new Handler();

	private class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			// Plays the displayed track in the preferred mode, which may stream, play a cached or
			// local file, or start a download that plays when done.
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			// Only acts when the service is on this playlist and track; otherwise the click does
			// nothing.
			pausePlayback();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Toggles the current time text while playback is paused
	private Blinker blinkHelper = new Blinker(new Runnable() 
	{
		@Override
		public void run() 
		{
			if (timeCurrentText != null) 
			{
				timeCurrentText.setVisibility(blinking ? View.VISIBLE : View.INVISIBLE);
				blinking = !blinking;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. It updates the seek bar only if the service
	 * is on this playlist and track, and it schedules the next run only while playback continues,
	 * so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() 
	{
		@Override
		public void run() 
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) 
			{
				boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.trackIndex == trackIndex;
				if (isCurrentTrack) 
				{
					int currentPosition = audioService.getPosition();
					// A position of 0 or below is shown as the start, "0:00".
					if (currentPosition > 0) 
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
					} 
					else 
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) 
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) 
		{
			// The binder carries a reference to the service; get() may yield null, so everything
			// below is guarded by the null check.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			if (audioService != null) 
			{
				audioServiceConnected = true;
				updateSeekBar();

				// With a playlist of its own, the screen either hands it to the service or adopts
				// the service's. An idle or empty service takes ours. The same list is replaced by
				// the service's instance so both share state. A different list only displaces the
				// service's one when that one is not preparing, playing or paused, so a running
				// playback is never interrupted.
				if (playlist != null) 
				{
					final Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) 
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} 
					else
					{
						if (playlist.isSamePlaylist(audioServicePlaylist)) 
						{
							playlist = audioServicePlaylist;
						} 
						else 
						{
							if (!(audioServicePlaylist.playbackState == PlaybackState.Preparing
									|| audioServicePlaylist.playbackState == PlaybackState.Playing || audioServicePlaylist.playbackState == PlaybackState.Paused)) 
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					supportInvalidateOptionsMenu();
					if (audioService != null) 
					{
						// Reopening the screen on a paused track resumes the blinking time
						// display, but only when the playlist's current item is the very item the
						// service holds.
						if (playlist.getCurrentIndex() == trackIndex
								&& audioService.getPlaybackState() == PlaybackState.Paused) 
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null
									&& currentItem.isSameAs(audioService.getCurrentItem())) 
							{
								startBlink();
							}
						}
					}
				} 
				else 
				{
					// Without a playlist of its own, the screen takes the service's list only when
					// it is non-empty, uses player type 2 and was started from this activity
					// class, either by exact class name or by containing the stored activity name.
					// It then shows the list's current track.
					final Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null
							&& audioServicePlaylist.size() > 0 
							&& audioService.playerType == 2) 
					{
						String className = Podcast18368_Episode.this.getClass().getName();
						if (className.equals(audioServicePlaylist.activityClassName)
								|| className.contains(audioServicePlaylist.activityName)) 
						{
							playlist = audioServicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) 
		{
			audioServiceConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() 
	{

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) 
		{
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null) 
			{
				// The shared cache file is selected first and this podcast's file merged into it;
				// onStart repeats the same pair when the service is already bound.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast18368_cache.dat");
				if (playlist != null) 
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) 
					{
						updateCacheStatus(currentItem.url);
						// When the service is already on this list and track, updateSeekBar shows
						// the live position, so the stored position is restored only otherwise;
						// this avoids overwriting a live position with a stale one.
						boolean restored = false;
						if (audioService != null) 
						{
							boolean sameList = playlist.isSamePlaylist(audioService
									.getPlaylist());
							boolean sameTrack = audioService.trackIndex == trackIndex;
							restored = sameList && sameTrack;
						}
						if (!restored) 
						{
							restoreProgress(currentItem.url);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) 
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	@Override
	public String[] getParentClassNamesArray() 
	{
		return getResources().getStringArray(net.calsazo.nabilalawadhyqisasMp3.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() 
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() 
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity() 
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString(net.calsazo.nabilalawadhyqisasMp3.R.string.Podcast18368_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "Podcast Episode";
	}

	private void pausePlayback() {
		// Pausing records PAUSED for the current URI in the cache before sending the PAUSE intent,
		// so the cache status reflects the pause at once.
		boolean isCurrentTrack = audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
		if (isCurrentTrack) 
		{
			if (audioCacheService != null) 
			{
				audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PAUSE",
					null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private int getSeekProgress() 
	{
		// Returns 0 when the seek bar is not in the layout; the bar holds milliseconds, so this is
		// the position playback should resume at.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * The service is started so it keeps running after this screen unbinds. It is bound only if
	 * not already connected, and otherwise the seek bar is refreshed right away, since no
	 * connection callback will do it.
	 */
	private void startPlaybackService(Intent intent) {
		startService(intent);
		if (!audioServiceConnected) 
		{
			audioBindPending = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} 
		else 
		{
			updateSeekBar();
		}
	}

	/**
	 * Builds the PLAY intent carrying the displayed track index, player type 2 and the seek
	 * position in milliseconds.
	 */
	private Intent createPlayIntent(int seekProgress) {
		Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, getApplicationContext(),
				AudioService.class);
		intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX",
				trackIndex);
		intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE",
				2);
		intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO",
				seekProgress);
		return intent;
	}

	/**
	 * Chooses how to play the displayed item. Invalid index or missing item does nothing. Local
	 * files and assets play directly. Live streams and non-remote items are left alone. Remote
	 * items need the cache service: a cached copy plays, STREAM mode streams, and any other mode
	 * starts a download with autoplay if the cache status allows it and storage is available. Each
	 * playing path stores the seek position in the cache first.
	 */
	private void playTrack(PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) 
		{
			return;
		}
		if (audioService != null) 
		{
			// Making this the service's active playlist before the intent is sent means the
			// service resolves TRACK_INDEX against this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistActive(true);
		}
		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null) 
		{
			return;
		}
		Intent intent;
		if (item.isLocalFile() || item.isAsset()) 
		{
			int seekProgress = getSeekProgress();
			intent = createPlayIntent(seekProgress);
			if (audioCacheService != null) 
			{
				audioCacheService.setIndex(item.url, seekProgress);
			}
			showCacheStatus(CacheStatus.PLAYING);
			startPlaybackService(intent);
			return;
		}
		if (item.isLiveStream() || !item.isRemote())
		{
			return;
		}
		if (audioCacheService == null) 
		{
			Toast.makeText(Podcast18368_Episode.this,
					net.calsazo.nabilalawadhyqisasMp3.R.string.error_unable_to_access_cache,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (audioCacheService.hasFile(item.url)) 
		{
			int seekProgress = getSeekProgress();
			intent = createPlayIntent(seekProgress);
			audioCacheService.setIndex(item.url, seekProgress);
			// If the service is already streaming this same URI, the status keeps saying streaming
			// even though a cached file now exists.
			boolean streaming = (audioService != null && isCurrentFile(audioService
					.getCurrentItem().url) && audioService
					.isStreaming());
			showCacheStatus(streaming ? CacheStatus.STREAMING
					: CacheStatus.PLAYING);
			startPlaybackService(intent);
			return;
		}
		if (playMode == PlayMode.STREAM) 
		{
			int seekProgress = getSeekProgress();
			intent = createPlayIntent(seekProgress);
			audioCacheService.setIndex(item.url, seekProgress);
			// The reverse case: in stream mode, if the service is already playing this URI from a
			// local file, the status says playing rather than streaming.
			boolean playingFromFile = (audioService != null && isCurrentFile(audioService
					.getCurrentItem().url) && audioService.isPlayingLocalFile());
			showCacheStatus(playingFromFile ? CacheStatus.PLAYING
					: CacheStatus.STREAMING);
			startPlaybackService(intent);
			return;
		}
		if (isDownloadable(item.url)) 
		{
			String uri = item.url;
			if (uri != null && uri.length() > 0) 
			{
				if (StorageUtils.isStorageAvailable()) 
				{
					int seekProgress = getSeekProgress();
					audioCacheService.setIndex(item.url, seekProgress);
					if (!audioCacheService.downloadFile(uri, true)) 
					{
						Toast.makeText(
								Podcast18368_Episode.this,
								net.calsazo.nabilalawadhyqisasMp3.R.string.error_unable_to_start_download,
								Toast.LENGTH_LONG).show();
					}
				} 
				else 
				{
					Toast.makeText(Podcast18368_Episode.this,
							net.calsazo.nabilalawadhyqisasMp3.R.string.error_external_storage_not_available,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private boolean isCurrentFile(String filename) 
	{
		// Null or empty names never match, so broadcasts without a file extra cannot be taken for
		// the displayed track.
		return  !(filename == null || filename.length() <= 0)
				&& filename.equals(getCurrentUri());
	}

	/**
	 * isVisible means playback is running: the pause button shows, the play button hides, and a
	 * click on the surrounding buttons area pauses; when false the reverse holds.
	 */
	private void setPlayPauseVisible(boolean isVisible) 
	{
		if (playButton == null) playButton = (ImageButton) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.buttons);
		if (buttonsView != null) 
		{
			buttonsView.setOnClickListener(isVisible ? pauseClickListener
					: playClickListener);
		}
		if (playButton != null) 
		{
			playButton.setVisibility(isVisible ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) 
		{
			pauseButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True for any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, for example NONE
	 * or CANCELLED; false when the cache service is not bound.
	 */
	private boolean isDownloadable(String filename) 
	{
		if (audioCacheService == null) 
		{
			return false;
		}
		CacheStatus cacheState = audioCacheService.getStatus(filename);
		return cacheState != CacheStatus.QUEUED
				&& cacheState != CacheStatus.DOWNLOADING
				&& cacheState != CacheStatus.DOWNLOADED
				&& cacheState != CacheStatus.PLAYING;
	}

	private boolean isQueuedOrDownloading(String filename) 
	{
		if (audioCacheService == null) 
		{
			return false;
		}
		CacheStatus cacheState = audioCacheService.getStatus(filename);
		return cacheState == CacheStatus.QUEUED
				|| cacheState == CacheStatus.DOWNLOADING;
	}

	private boolean isDownloading(String filename) 
	{
		if (audioCacheService == null) 
		{
			return false;
		}
		CacheStatus cacheState = audioCacheService.getStatus(filename);
		return cacheState == CacheStatus.DOWNLOADING;
	}

	/**
	 * Recomputes download, cancel and delete visibility from the cache service and asks for a menu
	 * rebuild only when some visibility actually changed. This keeps repeated progress broadcasts
	 * from rebuilding the menu each time. Without the cache service or a playlist all three are
	 * hidden.
	 */
	private void updateMenuItems() 
	{
		boolean requiresInvalidate = false;
		if (audioCacheService == null || playlist == null) 
		{
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) 
			{
				downloadMenuItem.setVisible(false);
				requiresInvalidate = true;
			}
			if (cancelDownloadMenuItem != null
					&& cancelDownloadMenuItem.isVisible()) 
			{
				cancelDownloadMenuItem.setVisible(false);
				requiresInvalidate = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) 
			{
				deleteMenuItem.setVisible(false);
				requiresInvalidate = true;
			}
		} 
		else 
		{
			final String filename = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Storing applies only to remote items with no cached file yet; download and cancel
			// both depend on it, while delete needs the opposite, a cached file.
			boolean supportsStoring = item != null && item.isRemote()
					&& !audioCacheService.hasFile(filename);
			if (downloadMenuItem != null) 
			{
				boolean wasVisible = downloadMenuItem.isVisible();
				boolean isVisible = supportsStoring && isDownloadable(filename);
				if (wasVisible != isVisible) 
				{
					downloadMenuItem.setVisible(isVisible);
					requiresInvalidate = true;
				}
			}
			if (cancelDownloadMenuItem != null) 
			{
				boolean wasVisible = cancelDownloadMenuItem.isVisible();
				boolean isVisible = supportsStoring && isDownloading(filename);
				if (wasVisible != isVisible) 
				{
					cancelDownloadMenuItem.setVisible(isVisible);
					requiresInvalidate = true;
				}
			}
			if (deleteMenuItem != null) 
			{
				boolean wasVisible = deleteMenuItem.isVisible();
				boolean isVisible = item != null && item.isRemote()
						&& audioCacheService.hasFile(getCurrentUri());
				if (wasVisible != isVisible) 
				{
					deleteMenuItem.setVisible(isVisible);
					requiresInvalidate = true;
				}
			}
		}
		if (requiresInvalidate) 
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * NONE stands in for an unknown status when the cache service is not bound.
	 */
	private CacheStatus getCacheState(String filename) 
	{
		CacheStatus cacheState;
		if (audioCacheService != null) 
		{
			cacheState = audioCacheService.getStatus(filename);
		} 
		else 
		{
			cacheState = CacheStatus.NONE;
		}
		return cacheState;
	}

	// Cached status of the file, or the fallback when the cache knows nothing about it
	private CacheStatus getCacheStateOrDefault(String filename, CacheStatus fallback) 
	{
		CacheStatus cacheState = getCacheState(filename);
		if (cacheState != CacheStatus.NONE) 
		{
			return cacheState;
		}
		return fallback;
	}

	/**
	 * Returns the displayed item's URL, or an empty string when there is no playlist or no item at
	 * trackIndex.
	 */
	private String getCurrentUri() {
		if (playlist == null) {
			return "";
		}
		final AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			return item.url;
		}
		return "";
	}

	/**
	 * Despite the name, this does not check that audio is running: it is true whenever the service
	 * holds this playlist on the displayed track, in any playback state.
	 */
	private boolean isCurrentTrackPlaying() 
	{
		return  !(audioService == null || playlist == null)
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	private boolean isPlaylistPlaying() 
	{
		return  !(audioService == null || playlist == null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's own current index, not the service's, with the displayed track.
	 */
	private boolean isPlaylistAtTrack() 
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private void setCurrentTimeText(final String text) 
	{
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	/**
	 * STOPPED and READY clear the status line instead of showing a label.
	 */
	private void showCacheStatus(CacheStatus cacheStatus) 
	{
		if (statusText == null) 
		{
			statusText = (TextView) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.status_text);
		}
		if (statusText != null) 
		{
			if (cacheStatus == CacheStatus.STOPPED
					|| cacheStatus == CacheStatus.READY) 
			{
				statusText.setText("");
			} 
			else 
			{
				statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Maps a broadcast playback state onto the controls. Playing refreshes the seek bar and shows
	 * the cache status, defaulting to PLAYING. Paused starts the blink. Stopped resets progress
	 * and shows the cache status, defaulting to STOPPED. Preparing shows buffering only for a
	 * remote item with no cached file and leaves the status text otherwise untouched.
	 */
	private void showPlaybackState(PlaybackState playbackState) 
	{
		setPlayPauseVisible(playbackState == PlaybackState.Playing);
		CacheStatus cacheState;
		if (playbackState == PlaybackState.Playing) 
		{
			updateSeekBar();
			stopBlink();
			cacheState = getCacheStateOrDefault(getCurrentUri(), CacheStatus.PLAYING);
		} 
		else if (playbackState == PlaybackState.Paused) 
		{
			startBlink();
			cacheState = CacheStatus.PAUSED;
		} 
		else if (playbackState == PlaybackState.Stopped)
		{
			resetProgress();
			stopBlink();
			cacheState = getCacheStateOrDefault(getCurrentUri(), CacheStatus.STOPPED);
		} 
		else
		{
			if (playbackState == PlaybackState.Preparing) 
			{
				stopBlink();
				if (playlist != null) 
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null
							&& item.isRemote()
							&& (audioCacheService == null || !audioCacheService
							.hasFile(item.url))) 
					{
						showStatusMessage(getString(net.calsazo.nabilalawadhyqisasMp3.R.string.buffering));
					}
				}
			}
			return;
		}
		showCacheStatus(cacheState);
	}

	/**
	 * Same mapping as showPlaybackState, but read from the bound service's current state; it does
	 * nothing when the service is not connected.
	 */
	private void updateControls() 
	{
		if (audioService != null) 
		{
			boolean isPlaying = audioService.isPlaying();
			setPlayPauseVisible(isPlaying);
			PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == PlaybackState.Playing) 
			{
				updateSeekBar();
				stopBlink();
				showCacheStatus(getCacheStateOrDefault(getCurrentUri(), CacheStatus.PLAYING));
			} 
			else if (playbackState == PlaybackState.Paused) 
			{
				startBlink();
				showCacheStatus(CacheStatus.PAUSED);
			} 
			else if (playbackState == PlaybackState.Stopped) 
			{
				resetProgress();
				stopBlink();
				showCacheStatus(getCacheStateOrDefault(getCurrentUri(), CacheStatus.STOPPED));
			} 
			else
			{
				if (playbackState != PlaybackState.Preparing) 
				{
					return;
				}
				stopBlink();
				if (playlist == null) 
				{
					return;
				}
				final AudioItem item = playlist.getItem(trackIndex);
				if (item != null
						&& item.isRemote()
						&& (audioCacheService == null || !audioCacheService
								.hasFile(item.url))) 
				{
					showStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	private void updateCacheStatus(String filename) {
		if (audioCacheService != null) {
			CacheStatus cacheState = audioCacheService.getStatus(filename);
			showCacheStatus(cacheState);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setTotalTimeText(final String text) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}

	/**
	 * Receives progress, cancel and error broadcasts from the file downloader and applies them
	 * only when the broadcast's source URI equals the displayed item's URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String filename = intent
						.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0
						&& filename.equals(getCurrentUri())) 
				{
					long downloadedSize = intent.getLongExtra(
							"net.calsazo.nabilalawadhyqisasMp3.extra.PROGRESS_BYTES", 0L);
					long totalSize = intent.getLongExtra(
							"net.calsazo.nabilalawadhyqisasMp3.extra.TOTAL_BYTES", 0L);
					// With a known total, the bar counts in kilobytes: 512 of 2048 shows a quarter
					// and stays visible, and once downloaded equals total the bar hides. An
					// unknown total of 0 or less shows only the downloaded size as text.
					if (totalSize > 0) {
						showStatusMessage(TimeFormatter.formatProgress(
								context,
								downloadedSize,
								totalSize,
								context.getString(net.calsazo.nabilalawadhyqisasMp3.R.string.downloading_x_of_y_bytesize)));
						int downloadedSizeKb = TimeFormatter
								.toKilobytes(downloadedSize);
						int totalSizeKb = TimeFormatter.toKilobytes(totalSize);
						if (downloadProgress == null) 
						{
							downloadProgress = (ProgressBar) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.download_progress);
						}
						if (downloadProgress != null) 
						{
							downloadProgress.setMax(totalSizeKb);
							downloadProgress
									.setProgress(downloadedSizeKb);
							downloadProgress
									.setVisibility(downloadedSizeKb < totalSizeKb ? View.VISIBLE
											: View.GONE);
						}
					} 
					else 
					{
						showStatusMessage(TimeFormatter.formatProgress(context,
								downloadedSize,
								context.getString(net.calsazo.nabilalawadhyqisasMp3.R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} 
			else if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent
						.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0
						&& filename.equals(getCurrentUri())) 
				{
					showCacheStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} 
			else if ("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String filename = intent
						.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0
						&& filename.equals(getCurrentUri())) 
				{
					String errorMessage = intent
							.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is shown inside the error string;
					// otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) 
					{
						showStatusMessage(context.getString(
								net.calsazo.nabilalawadhyqisasMp3.R.string.error_message,
								errorMessage));
					} 
					else 
					{
						showCacheStatus(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}

	}

	private void hideDownloadProgress() 
	{
		if (downloadProgress == null) 
		{
			downloadProgress = (ProgressBar) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.download_progress);
		}
		if (downloadProgress != null) 
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * The "go to current track" item shows only when the service is bound, a track is displayed,
	 * the service plays this playlist and the playlist's current index is a different track. The
	 * menu is rebuilt only when that changes.
	 */
	private void updateGotoMenu() 
	{
		if (gotoCurrentMenuItem != null) 
		{
			boolean wasVisible = gotoCurrentMenuItem.isVisible();
			boolean isVisible = audioService != null && trackIndex != -1
					&& isPlaylistPlaying() && !isPlaylistAtTrack();
			if (wasVisible != isVisible) 
			{
				gotoCurrentMenuItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Shows the item at index and makes it the displayed track. An index with no item leaves
	 * everything unchanged, including trackIndex. Afterwards it restores the stored position and
	 * refreshes menus and controls.
	 */
	private void loadTrack(final int index) 
	{
		if (playlist == null) 
		{
			return;
		}
		final AudioItem item = playlist.getItem(index);
		if (item == null) 
		{
			return;
		}
		trackIndex = index;
		final String title = item.title;
		final String description = item.description;
		final String date = item.pubDate;
		final int duration = item.duration;
		String relativeDate = "";
		// A parsable date is shown relative to now at minute resolution with abbreviations; an
		// unparsable one is shown as the raw text, and an empty or null one hides the date view.
		if (date != null && date.length() > 0) 
		{
			final Date parsedDate = DateParser.parse(date);
			Date currentDate = new Date();
			if (parsedDate != null) 
			{
				relativeDate = DateUtils.getRelativeTimeSpanString(
						parsedDate.getTime(), currentDate.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} 
			else 
			{
				relativeDate = date;
			}
		}
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) 
		{
			titleText.setText(title);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) 
		{
			// Shown one-based: index 0 in a list of 5 gives the values 1 and 5 for the x_of_y
			// string.
			final String trackIndexOfCount = getString(
					R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) 
			{
				trackText.setText(trackIndexOfCount);
				trackText.setVisibility(View.VISIBLE);
			}
		} 
		else 
		{
			if (trackText != null) 
			{
				trackText.setVisibility(View.GONE);
			}
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (relativeDate != null && relativeDate.length() > 0) 
		{
			if (dateText != null) 
			{
				dateText.setText(relativeDate);
				dateText.setVisibility(View.VISIBLE);
			}
		} 
		else 
		{
			if (dateText != null) 
			{
				dateText.setVisibility(View.GONE);
			}
		}
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) 
		{
			// A null description falls back to the no_description string; an empty one is shown as
			// it is.
			String noDescriptionText = description;
			if (noDescriptionText == null) 
			{
				noDescriptionText = getString(R.string.no_description);
			}
			descriptionText.setText(noDescriptionText);
		}
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) 
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) 
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} 
		else 
		{
			if (artistHeading != null) 
			{
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) 
			{
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) 
			{
				artistText.setVisibility(View.GONE);
			}
		}
		updateCacheStatus(item.url);
		// The download bar stays visible only while this item is downloading, so switching tracks
		// does not leave another item's progress on screen.
		if (getCacheState(item.url) != CacheStatus.DOWNLOADING) 
		{
			hideDownloadProgress();
		}
		// The duration is in seconds while the seek bar counts milliseconds: 125 seconds gives a
		// maximum of 125000. A zero duration leaves the previous total and maximum in place until
		// the service reports one.
		if (duration > 0) 
		{
			setTotalTimeText(TimeFormatter.formatSeconds(duration));
			SeekBar seekBar = getSeekBar();
			if (seekBar != null)
			{
				this.seekBar.setMax(duration * 1000);
			}
		}
		restoreProgress(item.url);
		updateGotoMenu();
		updateMenuItems();
		updateControls();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (")
				.append(ActivityHelper.getActivityName(this, podcastId))
				.append(")");
	}

	/**
	 * Puts the cache's stored position for the file, in milliseconds, onto the seek bar and time
	 * text; a stored 0 or less leaves them unchanged.
	 */
	private void restoreProgress(String filename) 
	{
		if (audioCacheService != null) {
			int numprogress = audioCacheService.getCacheIndex(filename);
			if (numprogress > 0) 
			{
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) 
				{
					this.seekBar.setProgress(numprogress);
					setCurrentTimeText(TimeFormatter.formatMillis(numprogress));
				}
			}
		}
	}

	/**
	 * Keeps references to the toggled items so updateMenuItems and updateGotoMenu can change their
	 * visibility later without a Menu at hand.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentMenuItem = menu
				.findItem(net.calsazo.nabilalawadhyqisasMp3.R.id.goto_current_track);
		downloadMenuItem = menu
				.findItem(net.calsazo.nabilalawadhyqisasMp3.R.id.download);
		cancelDownloadMenuItem = menu
				.findItem(net.calsazo.nabilalawadhyqisasMp3.R.id.cancel_download);
		deleteMenuItem = menu
				.findItem(net.calsazo.nabilalawadhyqisasMp3.R.id.delete);
		if (shareEnabled) 
		{
			final MenuItem shareItem = menu
					.findItem(net.calsazo.nabilalawadhyqisasMp3.R.id.share);
			if (shareItem != null) 
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) 
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(net.calsazo.nabilalawadhyqisasMp3.R.drawable.ic_share_black_24dp);
				}
			}
		} 
		else
		{
			menu.removeItem(net.calsazo.nabilalawadhyqisasMp3.R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputed on each menu rebuild. The goto item uses the playlist's current index here, which
	 * must be known, that is not -1, and differ from the displayed track. Download items appear
	 * only when downloads are enabled and the cache service is bound.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		if (gotoCurrentMenuItem != null) 
		{
			if (playlist != null && audioService != null) 
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentMenuItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			} 
			else 
			{
				gotoCurrentMenuItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) 
		{
			String filename = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean supportsStoring = item != null && item.isRemote()
					&& !audioCacheService.hasFile(filename);
			if (downloadMenuItem != null) 
			{
				downloadMenuItem.setVisible(supportsStoring && isDownloadable(filename));
			}
			if (cancelDownloadMenuItem != null) 
			{
				// Unlike updateMenuItems, cancel shows here for a queued download as well as a
				// running one.
				cancelDownloadMenuItem.setVisible(supportsStoring && isQueuedOrDownloading(filename));
			}
			if (deleteMenuItem != null) 
			{
				deleteMenuItem.setVisible(item != null && item.isRemote() && audioCacheService.hasFile(getCurrentUri()));
			}
		} 
		else 
		{
			if (downloadMenuItem != null) 
			{
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) 
			{
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) 
			{
				deleteMenuItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent intent;
		// Preferences and share break out to the shared startActivity call below; every other
		// handled case returns true directly.
		switch (item.getItemId()) 
		{
			case net.calsazo.nabilalawadhyqisasMp3.R.id.cancel_download:
				if (audioCacheService != null) 
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case net.calsazo.nabilalawadhyqisasMp3.R.id.delete:
				if (audioCacheService != null) 
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
				} 
				else 
				{
					intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra(
							"net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI",
							getCurrentUri());
					startService(intent);
				}
				return true;
			case net.calsazo.nabilalawadhyqisasMp3.R.id.download:
				if (audioCacheService != null) 
				{
					audioCacheService.downloadFile(getCurrentUri(), false);
				} 
				else 
				{
					intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra(
							"net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI",
							getCurrentUri());
					intent.putExtra(
							"net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case net.calsazo.nabilalawadhyqisasMp3.R.id.goto_current_track:
				if (playlist != null) 
				{
					// Follows the playlist's current index, and reports no current track when it
					// is -1.
					final int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) 
					{
						loadTrack(trackIndex);
					} 
					else 
					{
						Toast.makeText(Podcast18368_Episode.this,
								net.calsazo.nabilalawadhyqisasMp3.R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					}
				} 
				else 
				{
					Toast.makeText(Podcast18368_Episode.this,
							net.calsazo.nabilalawadhyqisasMp3.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				return true;
			case net.calsazo.nabilalawadhyqisasMp3.R.id.preferences:
				intent = new Intent(Podcast18368_Episode.this, PodcastPreferences.class);
				break;
			// Rewind resets the service to 0 and the stored position of the playlist's current
			// item. The seek bar is reset only if that item is also the displayed track.
			case net.calsazo.nabilalawadhyqisasMp3.R.id.rewind:
				if (isPlaylistPlaying()) 
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) 
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setIndex(currentItem.url, 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) 
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			// Builds "title (author, secondary author, date) url" from the displayed item, leaving
			// out parts that are empty; a date is added only if it parses. Without an item at
			// trackIndex the shared text is built from an empty string.
			case net.calsazo.nabilalawadhyqisasMp3.R.id.share:
				String concatenatedString = "";
				String activityTitle = getTitle().toString();
				if (playlist != null) 
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) 
					{
						String title = currentItem.title;
						String mainAuthor = currentItem.author;
						String additionalAuthor = currentItem.secondaryAuthor;
						String dateString = currentItem.pubDate;
						boolean hasMainAuthor = mainAuthor != null
								&& mainAuthor.length() > 0;
						boolean hasAdditionalAuthor = additionalAuthor != null
								&& additionalAuthor.length() > 0;
						boolean hasDate = dateString != null
								&& dateString.length() > 0;
						if (hasMainAuthor || hasAdditionalAuthor || hasDate) 
						{
							title += " (";
							if (hasMainAuthor) 
							{
								title += mainAuthor;
								if (hasAdditionalAuthor) 
								{
									title += ", " + additionalAuthor;
								}
								if (hasDate) 
								{
									Date postDate = DateParser
											.parse(dateString);
									if (postDate != null) 
									{
										title += ", "
												+ DateUtils.formatDateTime(
														this,
														postDate.getTime(),
														DateUtils.FORMAT_ABBREV_ALL
																| DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} 
							else 
							{
								if (hasAdditionalAuthor) 
								{
									title += additionalAuthor;
									if (hasDate) 
									{
										Date postDate = DateParser
												.parse(dateString);
										if (postDate != null) 
										{
											title += ", "
													+ DateUtils.formatDateTime(
															this,
															postDate.getTime(),
															DateUtils.FORMAT_ABBREV_ALL
																	| DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
							}
							if (hasDate && !hasMainAuthor && !hasAdditionalAuthor) 
							{
								Date postDate = DateParser
										.parse(dateString);
								if (postDate != null) 
								{
									title += DateUtils.formatDateTime(
											this,
											postDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL
													| DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title += ")";
						}
						title += " ";
						title += currentItem.url;
						concatenatedString = title;
					}
					activityTitle = concatenatedString;
				}
				// The text goes to a plain-text share intent that startActivity sends to whichever
				// app the user picks.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
						getString(net.calsazo.nabilalawadhyqisasMp3.R.string.listening_to, activityTitle));
				break;
			case net.calsazo.nabilalawadhyqisasMp3.R.id.stop:
				if (isPlaylistPlaying()) 
				{
					startService(new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.STOP", null,
							getApplicationContext(), AudioService.class));
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	/**
	 * The null checks keep these calls harmless even if the blink helper is absent. stopBlink also
	 * needs the time view, so the text is never left hidden after a stop.
	 */
	private void startBlink() 
	{
		if (blinkHelper != null) 
		{
			blinkHelper.start();
		}
	}

	private void stopBlink() 
	{
		if (blinkHelper != null && timeCurrentText != null) 
		{
			blinkHelper.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up lazily; onStop clears the cached reference, so the view is found again
	 * after a restart.
	 */
	private SeekBar getSeekBar() 
	{
		if (this.seekBar == null) 
		{
			this.seekBar = (SeekBar) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.seekbar);
		}
		return this.seekBar;
	}

	/**
	 * Always re-finds the seek bar. When the service is prepared on this list and track, it copies
	 * duration and position from the service and starts the poll if playing. Otherwise it shows
	 * the cache's stored position. The drag listener is installed each time, replacing any earlier
	 * one.
	 */
	private void updateSeekBar() 
	{
		this.seekBar = (SeekBar) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.seekbar);
		if (this.seekBar == null) 
		{
			return;
		}
		if (audioService == null) 
		{
			return;
		}
		boolean isCurrentTrack = playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
		if (audioService.isPrepared() && isCurrentTrack) 
		{
			seekBar.setMax(audioService.getDuration());
			int currentPosition = audioService.getPosition();
			if (currentPosition > 0) 
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
			} 
			else 
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int totalDuration = audioService.getDuration();
			String totalDurationString = totalDuration > 0 ? TimeFormatter
					.formatMillis(totalDuration) : "0:00";
			setTotalTimeText(totalDurationString);
			if (audioService.isPlaying()) 
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} 
		else 
		{
			AudioItem currentItem = null;
			if (playlist != null) 
			{
				currentItem = playlist.getItem(trackIndex);
			}
			if (audioCacheService != null && currentItem != null) 
			{
				int currentPosition = audioCacheService.getCacheIndex(currentItem.url);
				if (currentPosition > 0) 
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
				} 
				else 
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} 
			else 
			{
				// Without the cache service or an item only the bar is reset; the time text keeps
				// its current value.
				seekBar.setProgress(0);
			}
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) 
			{
				// Only user drags act: they seek the service when it is on this track, and always
				// store the new position in the cache, so a later play resumes there.
				if (fromUser && audioService != null) 
				{
					boolean isCurrentTrack = playlist != null
							&& playlist.isSamePlaylist(audioService
									.getPlaylist())
							&& audioService.trackIndex == trackIndex;
					if (isCurrentTrack) 
					{
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
					if (audioCacheService != null) 
					{
						audioCacheService.setIndex(getCurrentUri(), progress);
					}
				}
			}
		});
		boolean isCurrentTrackPlay = audioService.isPlaying() && isCurrentTrack;
		setPlayPauseVisible(isCurrentTrackPlay);
	}

	/**
	 * Receives broadcasts from the cache service. LOADED is handled for either of the two cache
	 * file names. Each other action needs the URI from its extra to equal the displayed URL; the
	 * key is FROM_URI, FILENAME or FILE depending on the action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED".equals(action)) 
			{
				String cacheFilename = intent
						.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
				if (cacheFilename != null
						&& (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast18368_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) 
			{
				String filename = intent
						.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0
						&& filename.equals(getCurrentUri())) 
				{
					updateMenuItems();
				}
			} 
			else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE"
					.equals(action))  
			{
				String filename = intent
						.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0
						&& filename.equals(getCurrentUri())) 
				{
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheStatus.DOWNLOADED);
					if (filename != null && audioCacheService != null && playlist != null) 
					{
						// Records the service's live position with the DOWNLOADED status when it
						// is on this track, so the cache entry and playback stay in step.
						int numprogress;
						if (audioService != null && isCurrentTrackPlaying()) 
						{
							numprogress = audioService.getPosition();
						} 
						else 
						{
							numprogress = -1;
						}
						// -1 marks "no service connected, or the service is on another track". In
						// that case only the status is updated and the stored position is left as
						// it was.
						if (numprogress != -1) 
						{
							audioCacheService.setIndexStatus(filename,
									numprogress, CacheStatus.DOWNLOADED);
						} 
						else 
						{
							audioCacheService.setStatus(filename,
									CacheStatus.DOWNLOADED);
						}
					}
				}
			} 
			else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED"
					.equals(action)) 
			{
				String filename = intent
						.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
				if (filename != null && filename.length() > 0
						&& filename.equals(getCurrentUri())) 
				{
					showStatusMessage(context
							.getString(net.calsazo.nabilalawadhyqisasMp3.R.string.status_deleted));
					if (handler != null) 
					{
						// Shows the deleted notice for 4.5 seconds, then replaces it with the
						// status that applies at that moment: playing, paused or the cache's own
						// status.
						handler.postDelayed(new Runnable() 
						{
							@Override
							public void run() 
							{
								if (audioService != null) 
								{
									if (audioService.isPlaying()) 
									{
										showCacheStatus(CacheStatus.PLAYING);
									} 
									else 
									{
										if (audioService.isPaused()) 
										{
											showCacheStatus(CacheStatus.PAUSED);
										} 
										else 
										{
											if (audioCacheService != null) 
											{
												showCacheStatus(audioCacheService
														.getStatus(getCurrentUri()));
											}
										}
									}
								} 
								else 
								{
									if (audioCacheService != null) 
									{
										showCacheStatus(audioCacheService
												.getStatus(getCurrentUri()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(
							Podcast18368_Episode.this,
							context.getString(net.calsazo.nabilalawadhyqisasMp3.R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} 
			else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED"
					.equals(action)) 
			{
				String filename = intent
						.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
				if (filename != null && filename.length() > 0
						&& filename.equals(getCurrentUri())) 
				{
					showCacheStatus(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} 
			else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR".equals(action)) 
			{
				String filename = intent
						.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");
				if (filename != null && filename.length() > 0
						&& filename.equals(getCurrentUri())) 
				{
					String errorMessage = intent
							.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) 
					{
						showStatusMessage(context.getString(
								net.calsazo.nabilalawadhyqisasMp3.R.string.error_message, errorMessage));
					} 
					else 
					{
						showCacheStatus(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} 
			else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) 
			{
				String filename = intent
						.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");
				if (filename != null && filename.length() > 0
						&& filename.equals(getCurrentUri())) 
				{
					String statusString = intent
							.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATUS");
					if (statusString != null) 
					{
						// The extra must be the exact name of a CacheStatus constant; Enum.valueOf
						// throws for any other string.
						CacheStatus status = CacheStatus
								.valueOf(statusString);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receives state, position, track and error broadcasts from the playback service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED".equals(action)) 
			{
				String state = intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATE");
				int playerType = intent.getIntExtra(
						"net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent
						.getParcelableExtra("net.calsazo.nabilalawadhyqisasMp3.extra.CURRENT_ITEM");
				// A state change applies only to this screen when it comes from player type 2 and
				// names the item at the displayed track. Any other player or track clears
				// progress, shows the play button and stops blinking, since this screen is then
				// not the one playing. A null state or unknown name makes valueOf throw.
				if (playerType == 2
						&& playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) 
				{
					showPlaybackState(PlaybackState.valueOf(state));
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) 
					{
						updateGotoMenu();
					}
				} 
				else 
				{
					resetProgress();
					setPlayPauseVisible(false);
					stopBlink();
				}
			} 
			else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED"
					.equals(action)) 
			{
				String filename = intent
						.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILE");
				// Position updates also write the cache, so the stored resume point follows
				// playback even when no drag happens.
				if (isCurrentFile(filename)) 
				{
					int seekPosition = intent.getIntExtra(
							"net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) 
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					}
					if (audioCacheService != null ) 
					{
						audioCacheService.setIndex(filename, seekPosition);
					}
				}
			}
			else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED".equals(action)) 
			{
				int trackIndex = intent.getIntExtra(
						"net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", -1);
				// Follows the service to a new track only while it plays this playlist; a missing
				// extra gives -1, which loadTrack ignores because no item exists there.
				if (trackIndex != Podcast18368_Episode.this.trackIndex && isPlaylistPlaying()) 
				{
					loadTrack(trackIndex);
				}
			} 
			else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR".equals(action)) 
			{
				if (audioService != null) 
				{
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Writes arbitrary text into the status line, bypassing the cache status labels.
	 */
	private void showStatusMessage(String text) 
	{
		if (statusText == null) 
		{
			statusText = (TextView) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.status_text);
		}
		if (statusText != null) 
		{
			statusText.setText(text);
		}
	}

	@Override
	public void onBackPressed() 
	{
		finish();
		super.onBackPressed();
	}

	@Override
	protected void setContentView() 
    {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast18368_activity_title);
		// Fills the stub with the episode controls; NO_ID keeps the stub's own id off the inflated
		// layout, so later lookups by id find the child views.
		ViewStub musicControlStub = (ViewStub) findViewById(
				net.calsazo.nabilalawadhyqisasMp3.R.id.music_controls);
		if (musicControlStub != null) 
		{
			musicControlStub.setLayoutResource(net.calsazo.nabilalawadhyqisasMp3.R.layout.episode_controls);
			musicControlStub.setInflatedId(ViewStub.NO_ID);
			View musicControlsInflated = musicControlStub.inflate();
			if (musicControlsInflated == null)
			{
				musicControlStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) 
		{
			playButton = (ImageButton) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for a context menu makes a long press open
			// onCreateContextMenu's action list.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) 
		{
			pauseButton = (ImageButton) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.pause);
		}
		if (pauseButton != null) 
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) 
		{
			buttonsView = findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.buttons);
		}
		if (buttonsView != null) 
		{
			registerForContextMenu(buttonsView);
		}
		if (podcastId == -1) 
		{
			podcastId = ActivityHelper.getActivityIndex(this,
					"net.calsazo.nabilalawadhyqisasMp3.Podcast18368");
		}
		if (savedInstanceState != null) 
		{
			// Bundle.getInt returns 0 when the "Track" key is absent, so a saved bundle always
			// yields a valid index value.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) 
			{
				loadTrack(trackIndex);
			}
		}
		// The playlist comes from the playlist manager and the starting track from the TRACK_INDEX
		// extra, defaulting to -1.
		if (playlist != null && trackIndex == -1) 
		{
			Intent intent = getIntent();
			if (intent != null) 
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast18368_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		AdHelper.loadBanner(Podcast18368_Episode.this,
				(LinearLayout) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.contentAdLayout));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() 
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this,
				(LinearLayout) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt("Track", trackIndex);
	}

	/**
	 * A new intent replaces the stored one, so later onStart calls read its TRACK_INDEX; the
	 * playlist is swapped only when the manager returns one.
	 */
	@Override
	public void onNewIntent(Intent intent) 
	{
		if (intent == null) 
		{
			return;
		}
		setIntent(intent);
		Playlist playlistFromManager = Podcast18368_PlaylistManager.getCurrentPlaylist();
		if (playlistFromManager != null) 
		{
			playlist = playlistFromManager;
		}
		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (trackIndex != -1) 
		{
			loadTrack(trackIndex);
		}
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		if (playlist == null) 
		{
			playlist = Podcast18368_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) 
		{
			// The stored trackIndex wins over the intent; only when none is loaded is TRACK_INDEX
			// read.
			int trackIndex = -1;
			if (this.trackIndex != -1) 
			{
				loadTrack(this.trackIndex);
			} 
			else 
			{
				Intent intent = getIntent();
				if (intent != null) 
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) 
					{
						loadTrack(trackIndex);
					}
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioServiceConnected && !audioBindPending) 
		{
			audioBindPending = true;
			Intent audioServiceIntent = new Intent(
					"net.calsazo.nabilalawadhyqisasMp3.audio.action.START", null, getApplicationContext(),
					AudioService.class);
			audioServiceIntent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE",
					2);
			bindService(audioServiceIntent, audioConnection,
					BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it outlives the binding;
		// BIND_IMPORTANT raises the bound service's priority.
		if (!cacheBound && !cacheBindPending)
        {
			cacheBindPending = true;
			Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, BIND_AUTO_CREATE
					| BIND_IMPORTANT);
		} 
        else if (cacheBound && audioCacheService != null)
        {
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast18368_cache.dat");
		}
		// Each receiver is registered only if its field is null, and onStop clears the fields, so
		// every start registers them once again.
		if (audioServiceReceiver == null) 
		{
			IntentFilter intentFilter = new IntentFilter(
					"net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR");
			intentFilter
					.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) 
			{
				localBroadcastManager
						.registerReceiver(audioServiceReceiver,
								intentFilter);
			}
		}
		if (fileDownloaderReceiver == null) 
		{
			IntentFilter intentFilter = new IntentFilter(
					"net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.DOWNLOADED");
			intentFilter
					.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.PROGRESS");
			intentFilter
					.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.FileDownloader.broadcast.ERROR");
			intentFilter
					.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) 
			{
				localBroadcastManager
						.registerReceiver(fileDownloaderReceiver,
								intentFilter);
			}
		}
		if (audioCacheReceiver == null) 
		{
			IntentFilter intentFilter = new IntentFilter(
					"net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED");
			intentFilter
					.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter
					.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter
					.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED");
			intentFilter
					.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR");
			intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED");
			intentFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADING");
			intentFilter
					.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) 
			{
				localBroadcastManager
						.registerReceiver(audioCacheReceiver,
								intentFilter);
			}
		}
		// Refreshes the seek bar at once; if the service is not yet connected this only shows the
		// stored position, and the connection callback runs it again.
		updateSeekBar();
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		// The cache is saved before the reference is cleared below, so no changes made during this
		// visit are lost.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		// Unbinding only when bound or pending matches onStart, since unbinding a connection that
		// was never bound throws.
		if (audioServiceConnected || audioBindPending) 
		{
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindPending) 
		{
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) 
		{
			localBroadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) 
		{
			localBroadcastManager.unregisterReceiver(
					fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) 
		{
			localBroadcastManager.unregisterReceiver(
					audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Cleared so the next start finds these views again.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarItemTextColor) 
	{
		// A swatch of -1 means none; the header then keeps its colour, but toolbar item colours
		// still apply.
		if (swatchColor != -1) 
		{
			headerBackgroundColor = swatchColor;
			LinearLayout musicControlsStub, episodeHeadaerLayout;
			musicControlsStub = (LinearLayout) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.music_controls);
			if (musicControlsStub != null) {
				musicControlsStub.setBackgroundColor(headerBackgroundColor);
			}
			episodeHeadaerLayout = (LinearLayout) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.episode_header);
			if (episodeHeadaerLayout != null) {
				episodeHeadaerLayout.setBackgroundColor(headerBackgroundColor);
			}
		}
		applyToolbarColor(toolbarItemTextColor);
	}

	/**
	 * -1 asks for the text colour of the toolbar theme; if the theme attribute resolves to 0 the
	 * previous tint stays. The tint then goes onto the play and pause icons and the header texts.
	 */
	private void applyToolbarColor(final int toolbarItemColor) 
	{
		if (toolbarItemColor == -1) 
		{
			final int toolbatThemeId = ThemeUtils
					.getAttrResourceId(this,
							net.calsazo.nabilalawadhyqisasMp3.R.attr.toolbar_theme);
			if (toolbatThemeId != 0) 
			{
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
						toolbatThemeId));
			}
		} 
		else 
		{
			tintColor = toolbarItemColor;
		}
		ImageView play = (ImageView) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.play);
		if (play != null) 
		{
			play.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.pause);
		if (pause != null) 
		{
			pause.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView currentTime = (TextView) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.time_current);
		if (currentTime != null) 
		{
			currentTime.setTextColor(tintColor);
		}
		TextView statusText = (TextView) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.status_text);
		if (statusText != null) 
		{
			statusText.setTextColor(tintColor);
		}
		TextView totalTime = (TextView) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.time_total);
		if (totalTime != null) 
		{
			totalTime.setTextColor(tintColor);
		}
		TextView trackText = (TextView) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.track_text);
		if (trackText != null) 
		{
			trackText.setTextColor(tintColor);
		}
		TextView dateText = (TextView) findViewById(net.calsazo.nabilalawadhyqisasMp3.R.id.date_text);
		if (dateText != null) 
		{
			dateText.setTextColor(tintColor);
		}
	}

	/**
	 * Adds an item only if the id is not already present, so an id is never listed twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId) 
	{
		if (menu.findItem(id) == null) 
		{
			menu.add(Menu.NONE, id, 0, titleResId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) 
		{
			return;
		}
		menu.setHeaderTitle(net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_title);
		// Builds the long-press menu only when the cache service and a playlist exist. Items that
		// can no longer be stored get play, pause and stop by playback state. Storable remote
		// items get download, cancel and stream by cache status, plus pause and stop when this
		// track is in the service. Rewind and delete follow.
		if (audioCacheService != null && playlist != null) 
		{
			AudioItem item = playlist.getItem(trackIndex);
			boolean supportStoring = item != null && item.isRemote()
					&& !audioCacheService.hasFile(getCurrentUri());
			if (!supportStoring) 
			{
				if (audioService != null) 
				{
					boolean isCurrentTrackPlaying = isCurrentTrackPlaying();
					if (!isCurrentTrackPlaying
							|| !audioService.isPlaying()) 
					{
						addMenuItem(menu, CONTEXTMENU_PLAY,
								net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying
							&& audioService.isPlaying()) 
					{
						addMenuItem(menu, CONTEXTMENU_PAUSE,
								net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying
							&& (audioService.isPlaying() || audioService
							.isPaused())) 
					{
						addMenuItem(menu, CONTEXTMENU_STOP, 
								net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_stop);
					}
				}
				else 
				{
					addMenuItem(menu, CONTEXTMENU_PLAY, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_play);
				}
			} 
			else 
			{
				if (downloadEnabled && isDownloadable(getCurrentUri())) 
				{
					addMenuItem(menu, CONTEXTMENU_DOWNLOAD_AND_PLAY, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_download_and_play);
					addMenuItem(menu,
							CONTEXTMENU_DOWNLOAD, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) 
				{
					addMenuItem(menu, CONTEXTMENU_CANCEL_DOWNLOAD, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_cancel_download);
				}
				CacheStatus cacheStatus = getCacheState(getCurrentUri());
				// Streaming is offered only when the item is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean supportsStreaming = cacheStatus != CacheStatus.STREAMING
						&& cacheStatus != CacheStatus.DOWNLOADING
						&& cacheStatus != CacheStatus.DOWNLOADED
						&& cacheStatus != CacheStatus.PLAYING
						&& cacheStatus != CacheStatus.PAUSED;
				if (supportsStreaming) 
				{
					addMenuItem(menu, CONTEXTMENU_STREAM, net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_stream);
				}
				if (audioService != null) 
				{
					boolean isCurrentTrackPlaying = isCurrentTrackPlaying();
					if (isCurrentTrackPlaying
							&& audioService.isPlaying()) 
					{
						addMenuItem(menu, CONTEXTMENU_PAUSE,
								net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying
							&& (audioService.isPlaying() || audioService
							.isPaused())) 
					{
						addMenuItem(menu, CONTEXTMENU_STOP,
								net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_stop);
					}
				}
			}
			if (seekBar != null && seekBar.getProgress() > 0) 
			{
				addMenuItem(menu, CONTEXTMENU_REWIND,
						net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.hasFile(getCurrentUri())) 
			{
				addMenuItem(menu, CONTEXTMENU_DELETE,
						net.calsazo.nabilalawadhyqisasMp3.R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case CONTEXTMENU_STREAM:
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case CONTEXTMENU_DOWNLOAD:
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentUri(), false);
				} 
				else
				{
					Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentUri());
					intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case CONTEXTMENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case CONTEXTMENU_PLAY:
				playTrack(playMode);
				getActivityTitleForAnalytics();
				return true;
			case CONTEXTMENU_PAUSE:
				if (isCurrentTrackPlaying()) 
				{
					pausePlayback();
				}
				return true;
			case CONTEXTMENU_STOP:
				if (isPlaylistPlaying()) 
				{
					Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// A fresh request code keeps this PendingIntent from matching an earlier one with an
			// equal intent, so the download plays this playlist and track once done.
			case CONTEXTMENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) 
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) 
					{
						final int requestCode = RequestCodeGenerator
								.next();
						PendingIntent pendingIntent = Podcast18368.createPlayPendingIntent(this,
								playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
						} 
						else 
						{
							Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentUri());
							intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", true);
							intent.putExtra(
									"net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case CONTEXTMENU_DELETE:
				if (audioCacheService != null) 
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
				} 
				else 
				{
					Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			case CONTEXTMENU_REWIND:
				if (isPlaylistPlaying()) 
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) 
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) 
						{
							audioCacheService.setIndex(currentItem.url, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) 
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

}
