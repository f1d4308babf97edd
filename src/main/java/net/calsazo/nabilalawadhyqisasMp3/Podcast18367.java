/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloading, track info and
 * sound setting through two bound services and several local broadcasts. onStart binds the audio
 * service and the cache service and registers four receivers, and onStop saves the playlist,
 * cancels the cache refresh, unbinds both services and unregisters the receivers, so the two
 * callbacks must stay paired. The playlist is either built straight from resource arrays or, when
 * expandable, loaded or expanded by Podcast18367_PlaylistManager, whose results arrive as
 * broadcasts and are passed on through syncAudioServicePlaylist and refreshList. Context-menu
 * group ids pick the per-row action, and setting a sound passes through write-settings and storage
 * permission steps that keep their target in pendingPermissionType and pendingTrackIndex.
 */
package net.calsazo.nabilalawadhyqisasMp3;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click, context-menu and adapter callback target for EpisodeAdapter, which
 * refreshList constructs with this activity passed as three of its arguments; row clicks arrive in
 * onItemClick and long presses in onCreateItemContextMenu.
 */
public class Podcast18367
		extends AndromoActivity
		implements View.OnClickListener,
		ListCallbacks.ClickCallback,
		ListCallbacks.ContextMenuCallback,
		EpisodeAdapter.AdapterCallback,
		EpisodeAdapter.AdapterCacheListener {

	/**
	 * The same file name is used by load, expand, save and the load intent embedded in every play
	 * intent, so all of these round trips read and write one stored playlist.
	 */
	private static final String MANAGER_PLAYLIST_FILE = "Podcast18367_playlist.json";

	/**
	 * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog flow; the progress
	 * dialog starts the metadata fetch when prepared, and DIALOG_TRACK_INFO shows the result it
	 * produces.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound assignment.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Each PERMISSION_ constant is both the runtime permission request code and the kind of sound
	 * wanted; onRequestPermissionsResult and setRingtoneWithPermission map 1, 2 and 3 back to the
	 * RingtoneManager ringtone, notification and alarm types.
	 */
	private static final int PERMISSION_WRITE_STORAGE_RINGTONE = 1;
	private static final int PERMISSION_WRITE_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSION_WRITE_STORAGE_ALARM = 3;
	/**
	 * Gates the download and download-and-play entries in the item context menu; while false,
	 * those two entries are left out for uncached remote items.
	 */
	private static boolean cacheMenuEnabled;
	/**
	 * Shared by all instances; isParentReachable asks it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Starts at -1 and is filled in onCreate from ActivityHelper.getActivityIndex; it is later
	 * passed to ActivityHelper.getActivityName to build the fallback share text.
	 */
	int toolbarColor = -1;
	private int toolbarSwatch;
	/**
	 * Both pending fields use -1 for nothing pending; they are set together when a sound request
	 * begins and reset together on every exit of the dialog, permission and settings paths.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private Playlist playlist;
	private CacheEntry cacheEntry;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheRefreshTask cacheRefreshTask;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode, so the initial STREAM
	 * value holds only until the first start.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private boolean showShareAction = false;
	private boolean shareAllowed = false;
	private Toast toast = null;
	private int defaultTextColor = -536870913;
	private int defaultToolbarColor = -536870913;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; it is saved in instance
	 * state so a recreated activity keeps the same menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a refresh animation asked for before refreshItem existed; onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	/**
	 * True when the resource track arrays must be expanded by the playlist manager; it drives the
	 * load in onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;
	/**
	 * Compared by isNewHtml against an item url; saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is up; the dialog's OK button and cancel clear it, and it
	 * is saved so onCreate can tell that the activity is being restored with the dialog open.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState and applied in
	 * onPrepareDialog through a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose track info is being fetched; set before DIALOG_GETTING_TRACK_INFO is shown,
	 * parcelled in onSaveInstanceState and cleared when the fetch completes, fails or is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and nulled by its own completion listener.
	 */
	PlaylistProgressTask metadataTask;
	/**
	 * serviceStarting is set before bindService so a second onStart does not bind again while the
	 * first bind is pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Same pairing as serviceBound and serviceStarting, but for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheStarting;
	private String statusText;
	private boolean titleBlinkOn = false;
	/**
	 * Created during construction on the main thread, so runnables posted to it, such as those
	 * from the metadata task listeners, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Taken from the "AutoPlayTrack" launch extra on a fresh start only; refreshList or the audio
	 * connection consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected boolean isParentReachable() {

		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Create pending intent for service intent
	 *
	 * @param context      The context
	 * @param playlist     The playlist
	 * @param trackIndex   The index of the track to play
	 * @param playlistName The title to pass to the service, or null if unspecified
	 * @param requestCode  The request code to use
	 * @return Returns the PendingIntent for the service start
	 */
	@Nullable
	static PendingIntent createPlayPendingIntent(@NonNull Context context,
												 Playlist playlist,
												 int trackIndex,
												 String playlistName,
												 int requestCode) {

		// Flags are 0, so the request code is what keeps these pending intents apart;
		// PendingIntent matching ignores extras, and two play intents for different tracks with
		// the same code would resolve to one pending intent.
		Intent playIntent = createPlayIntent(context, playlist, trackIndex, playlistName);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Create play intent with specified extras
	 *
	 * @param context      The context
	 * @param playlist     The playlist
	 * @param trackIndex   The track index to play
	 * @param playlistName The name of the playlist, or null if unspecified
	 * @return Returns the intent
	 */
	private static Intent createPlayIntent(@NonNull Context context,
										   Playlist playlist,
										   int trackIndex,
										   String playlistName) {

		// Builds an explicit PLAY intent for AudioService with the track index and player type 2;
		// the playlist id is added only for a non-null playlist and the title only when non-empty.
		Intent result = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.PLAY", null, context,
				AudioService.class);
		result.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
		result.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			result.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_ID", playlist.id);
		}
		result.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast18367_PlaylistManager.getIntentPrefix());
		if (playlistName != null && !playlistName.isEmpty()) {
			result.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TITLE", playlistName);
		}
		// Embeds a PendingIntent that, when sent, starts the playlist manager's LOAD of
		// MANAGER_PLAYLIST_FILE; a fresh code from RequestCodeGenerator keeps it from matching
		// other pending service intents.
		Intent loadIntent = Podcast18367_PlaylistManager.createLoadIntent(context,
				MANAGER_PLAYLIST_FILE);
		int nextCode = RequestCodeGenerator.next();
		PendingIntent pending = PendingIntent.getService(context,
				nextCode,
				loadIntent,
				0);
		result.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYLIST_LOAD_INTENT", pending);

		return result;
	}

	/**
	 * Build now playing text
	 *
	 * @param item The audio item
	 * @return Returns the now playing text
	 */
	private String buildNowPlayingText(AudioItem item) {

		// Builds "title (artist, album, date) url" and wraps it in the listening_to string. For
		// title "Ep1", artist "Ann", album "Live", no year and url "u", the result is "Ep1 (Ann,
		// Live) u"; with no title only the url is used, and with neither the wrapper receives an
		// empty string.
		String result = "";
		if (item != null) {
			String title = item.title;
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							// The year string is parsed by DateParser and shown as an abbreviated
							// date through DateUtils; hasYear checks only that the string is
							// non-empty.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				// The title part is non-empty in this branch, so a space separates it from the
				// appended url.
				if (title.length() > 0) {
					title += " ";
				}
				result = title + item.url;
			} else {
				if (item.url != null && item.url.length() > 0) {
					result = item.url;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Stores the type and index first because the permission answer arrives later in a dialog
	 * callback or onRequestPermissionsResult. Without the storage permission it either explains
	 * and asks or asks directly, using the type as the request code; with the permission it starts
	 * the service at once and clears the pending values.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {

		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// True when the user has declined before without choosing not to be asked again, so
			// the explanation dialog is shown before the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener positiveListener =
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface di, int which) {

								switch (which) {

									case DialogInterface.BUTTON_POSITIVE:
										// Reads the type from the field rather than the method
										// argument, so the request code matches what
										// onRequestPermissionsResult switches on.
										ActivityCompat.requestPermissions(
												Podcast18367.this,
												new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									// showConfirmDialog wires one listener to both buttons, so the
									// negative button arrives here and abandons the request.
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						};
				showConfirmDialog(message, positiveListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
							new String[] {
									Manifest.permission.WRITE_EXTERNAL_STORAGE
							},
					pendingPermissionType);
			}
		} else {
			// Maps the request type to the RingtoneManager type; an unknown type starts nothing,
			// but the pending values are still cleared below.
			switch (type) {

				case PERMISSION_WRITE_STORAGE_ALARM:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				case PERMISSION_WRITE_STORAGE_NOTIFICATION:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_WRITE_STORAGE_RINGTONE:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Ask the user to allow writing system settings before setting the sound
	 *
	 * @param type       The permission request type
	 * @param trackIndex The index of the track to set
	 */
	private void requestWriteSettingsThenSet(int type, int trackIndex) {

		// The pending values survive the trip to the system settings screen in fields;
		// onActivityResult resumes with setRingtoneWithPermission once Settings.System.canWrite
		// reports true, or clears them otherwise.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener positiveListener =
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface di, int which) {

						switch (which) {

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI opens the write-settings screen for this app
								// rather than the general list.
								intent.setData(Uri.parse("package:net.calsazo.nabilalawadhyqisasMp3"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
		showConfirmDialog(message, positiveListener, cancelListener);
	}

	/**
	 * Load playlist from manager
	 *
	 * @param maxAgeMillis The max age in milliseconds to use
	 */
	private void loadPlaylistFromManager(long maxAgeMillis) {

		// maxAgeMillis is passed through as an extra; onCreate sends 0 when restoring with track
		// info state and 86400000 (24 hours) otherwise, and onRestart sends 86400000. The manager
		// answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.Podcast18367.PlaylistManager.action.LOAD", null,
				this, Podcast18367_PlaylistManager.class);
		intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", MANAGER_PLAYLIST_FILE);
		intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Show an confirm dialog
	 *
	 * @param message        The message to display
	 * @param listener       The listener to use for confirmation
	 * @param cancelListener The listener to use for cancellation
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {

		// Both buttons share the same listener, which switches on the button constant it receives;
		// back or outside-touch dismissal goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Show track info
	 *
	 * @param item The item for which to show the track info
	 * @param info The metdata info, or null if unspecified
	 */
	private void showTrackInfo(final AudioItem item,
							   final MetadataInfo info) {

		// The fetch is over once this is called, so the task and pending item are dropped at once;
		// a later onSaveInstanceState then does not save a finished fetch. The dialog work is
		// posted to the handler because completions arrive from task callbacks.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {

					// Remove existing dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Update track info
					updateTrackInfo(item, info);

					// Show dialog
					trackInfoScrollY = 0;
					// Scroll is reset so a newly shown dialog opens at the top of the description,
					// and showingTrackInfo must be true before showDialog because onPrepareDialog
					// fills the views only when it is set.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service, to the local playlist and to the shared preferences file
	 * under REPEAT_MODE as the enum name; commit writes synchronously. A null or empty message
	 * skips the toast, which the options menu relies on.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences settings =
				getSharedPreferences("net.calsazo.nabilalawadhyqisasMp3.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so rapid taps on the repeat indicator replace its
			// text instead of queuing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Update the track info using the specified item and info
	 *
	 * @param item The item for which to show the track info
	 * @param info The metadata info, or null if unspecified
	 */
	private void updateTrackInfo(AudioItem item,
								 MetadataInfo info) {

		// Get the track title
		if (info == null || info == MetadataInfo.empty()) {
			// Without metadata the title is the item title and the stream section is emptied so
			// onPrepareDialog hides it; the comparison with MetadataInfo.empty() is by reference.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			// The song title is appended after a blank line; for item "Show" and song "Tune" on a
			// system whose separator is a newline, the title becomes "Show", an empty line, then
			// "Tune".
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			StringBuilder sb = new StringBuilder();
			// A status of 0 selects the offline text and any other value the online text; the
			// remaining lines append listener counts and bitrate, one per line.
			String online = getString(info.status == 0 ? R.string.metadata_status_offline :
					R.string.metadata_status_online);
			sb.append(online);
			sb.append(separator);
			sb.append(getString(R.string.metadata_current_listeners, info.currentListeners,
					info.uniqueListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			trackInfoShoutcast = sb.toString();
		}

		// Get the other items
		trackInfoArtist = "";
		// Artist, album and year are set empty, so onPrepareDialog hides those rows and the dialog
		// shows the title, stream details and description.
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Hand the specified playlist to the audio service, keeping the track it is playing
	 *
	 * @param newPlaylist The playlist
	 */
	private void syncAudioServicePlaylist(Playlist newPlaylist) {

		// Hands newPlaylist to the service while keeping its current track. If the service holds a
		// different playlist (isSamePlaylist false) nothing is handed over; if it holds the same
		// playlist as another instance, the playing track's index is carried across; the service's
		// playback state is copied in either of those cases. With no service playlist, newPlaylist
		// is set directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.sameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// A different playlist playing on the service is left untouched; returning
						// here also skips setPlaylist and playerType below.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Finds the playing track in the new list. If the service's index 3 no longer
					// matches its current item, or the index is -1, the current item is looked up
					// in newPlaylist by item and then by url; finding it at 5 sets the new current
					// index to 5, and a miss leaves the index as it was.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service state so rows and menus built from playlist.playbackState
				// reflect what the service is doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Check if the specified ID is different than the last invalid ID
	 *
	 * @param id The ID to check
	 * @return Returns true if different, false if same or null
	 */
	private boolean isNewHtml(String id) {
		// A null id counts as not new; otherwise any url other than lastBadHtml is new.
		return id != null && !id.equals(lastBadHtml);
	}

	/**
	 * Check if the item with the specified URI exists in the cache
	 *
	 * @param uri The URI
	 * @return Returns true if the item exists, false if not
	 */
	private boolean hasCachedFile(String uri) {

		// Takes a local copy because CacheRefreshTask calls this from its background thread while
		// onStop can null the field; the file path comes from the cache service and the result is
		// whether that file exists.
		boolean result = false;
		final AudioCacheService audioCacheService = this.audioCacheService;
		if (audioCacheService != null && uri != null && uri.length() > 0) {
			String filePath = audioCacheService.getFilePath(uri);
			File file = new File(filePath);
			result = file.exists();
		}
		return result;
	}

	/**
	 * Set status text
	 *
	 * @param statusText The status text to set
	 */
	private void setStatusText(String statusText) {

		// Stored so onSaveInstanceState can keep it; the view is looked up lazily and cached, and
		// onStop and playTrack null the cache so the next call finds the view again.
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor,
										int primaryDarkColor) {

		// A swatch of -1 is ignored, keeping the earlier value.
		if (defaultColor != -1) {
			this.toolbarSwatch = defaultColor;
		}
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();
		// The banner is loaded into contentAdLayout, the same container onCreate fills.
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Podcast18367_activity_title);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {

		// The request code is the PERMISSION_ type used when asking; for each of the three types
		// only a first result of PERMISSION_GRANTED starts the service, using pendingTrackIndex.
		switch (requestCode) {

			case PERMISSION_WRITE_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_WRITE_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_WRITE_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, including those handed to super, so a permission answer
		// ends any pending sound request.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode,
									int resultCode,
									Intent data) {

		// Back from the write-settings screen: if writing is now allowed and a request is pending,
		// setRingtoneWithPermission continues with the storage permission step; if not, the
		// request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {

		if (view != null) {
			switch (view.getId()) {

				case R.id.play:
					// Hands the local playlist to the service before PLAY, so the button plays
					// this list even if the service held another; with no playlist the index sent
					// is 0.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						Intent intent = new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// When the service is playing this list the service moves tracks; otherwise
					// only the local cursor moves back and the rows are redrawn to show the new
					// current item.
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							String errorMessage = getString(R.string.error_no_playlist);
							Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this,
								audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							// Same as prev, moving the local cursor forward with AddMode.MANUAL
							// when the service is not playing this list.
							playlist.next(Playlist.AddMode.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							String errorMessage = getString(R.string.error_no_playlist);
							Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					Playlist.PlaybackOrder order = getPlaybackOrder();
					if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
						order = Playlist.PlaybackOrder.SHUFFLE;
						String message = getString(R.string.audio_shuffle_is_on);
					} else {
						order = Playlist.PlaybackOrder.SEQUENTIAL;
						String message = getString(R.string.audio_shuffle_is_off);
					}
					break;
				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
					// null mode counts as OFF, so the first tap gives ONE_TRACK.
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
							playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							String message = getString(R.string.repeating_current_song);
							setRepeatMode(repeatMode, message);
							break;
						case ONE_TRACK:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							message = getString(R.string.repeating_all_songs);
							setRepeatMode(repeatMode, message);
							break;
						case ALL_TRACKS:
							repeatMode = Playlist.RepeatMode.OFF;
							message = getString(R.string.repeat_is_off);
							setRepeatMode(repeatMode, message);
							break;
					}
					break;
			}
		}
	}

	/**
	 * Check if playing the current playlist
	 *
	 * @return Returns true if playing the current playlist, false if not
	 */
	private boolean isPlayingCurrentPlaylist() {

		// True only when the service is bound, a playlist is loaded and isSamePlaylist matches the
		// service's playlist; AudioServiceReceiver and the prev and next buttons depend on it.
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int errorMessageId;
		boolean result = true;
		// onCreateItemContextMenu adds entries with the row position as item id and the action as
		// group id, so the id here is the row and the group picks the action; an id of -1 goes to
		// super.
		int position = item.getItemId();
		if (position == -1) {
			result = super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {

				case 1: // Set as ringtone
					// Each sound kind checks its own allowed flag, then goes either straight to
					// the storage permission step or first through the write-settings screen when
					// the app cannot write system settings.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_WRITE_STORAGE_RINGTONE, position);
						} else {
							requestWriteSettingsThenSet(PERMISSION_WRITE_STORAGE_RINGTONE,
								position);
						}
					}
					break;
				case 2: // Set as notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_WRITE_STORAGE_NOTIFICATION, position);
						} else {
							requestWriteSettingsThenSet(PERMISSION_WRITE_STORAGE_NOTIFICATION,
								position);
						}
					}
					break;
				case 3: // Set as alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_WRITE_STORAGE_ALARM, position);
						} else {
							requestWriteSettingsThenSet(PERMISSION_WRITE_STORAGE_ALARM, position);
						}
					}
					break;
				case 4: // Share
					if (shareAllowed) {
						// The share text starts empty; a missing playlist or item shows a toast
						// and leaves it empty, which skips the share intent below.
						String nowPlaying = "";
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								nowPlaying = buildNowPlayingText(audioItem);
								if (nowPlaying.length() == 0) {
									String title =
											ActivityHelper.getActivityName(this, toolbarColor);
									nowPlaying = getString(R.string.listening_to, title);
								}
							} else {
								errorMessageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this,
										errorMessageId,
										Toast.LENGTH_LONG).show();
							}
						} else {
							errorMessageId = R.string.error_no_playlist;
							Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
						}
						Intent shareIntent = null;
						if (nowPlaying.length() > 0) {
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6: // Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Only records the item and opens the progress dialog; the fetch
							// itself is started in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 11: // Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Offered only for remote items that are not live streams; the pending
						// play intent, with a fresh request code, is what the download uses to
						// start playback once it finishes.
						if (audioItem != null &&
								audioItem.isRemote() &&
								!audioItem.type.isLiveStream()) {
							int nextCode = RequestCodeGenerator.next();
							PendingIntent pendingIntent = createPlayPendingIntent(this,
									playlist,
									position,
									audioItem.title,
									nextCode);
							if (pendingIntent != null) {
								// A bound cache service gets the request directly; otherwise a
								// DOWNLOAD intent carries the url, AUTOPLAY true and the pending
								// play intent to a started cache service.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.url,
										false,
										true,
										pendingIntent);
								} else {
									Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI",
										audioItem.url);
									intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", true);
									intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY_INTENT",
										pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								errorMessageId = R.string.error_unable_to_start_audio_service;
								Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null &&
								audioItem.isRemote() &&
								!audioItem.type.isLiveStream()) {
							// Same download without autoplay; the intent route starts the cache
							// service when it is not bound.
							if (audioCacheService == null) {
								Intent intent =
										new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", audioItem.url);
								intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.downloadFile(audioItem.url, false);
							}
						}
					}
					break;
				case 13: // Cancel download
					// Cancelling needs the bound cache service; while unbound the entry does
					// nothing.
					if (playlist != null &&
							audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				case 14: // Stream
				case 15: // Play
					// Stream and Play share playTrack, which also passes any stored cache position
					// as SEEK_TO.
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // Pause
					// Pause and Stop act only when this row is the current track of the playlist
					// the service is playing; the intents go through startService so the service
					// handles them as commands.
					if (audioService != null &&
							playlist != null) {
						boolean fromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (fromThisPlaylist && playlist.isCurrent(position)) {
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // Stop
					if (audioService != null &&
							playlist != null) {
						boolean fromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (fromThisPlaylist && playlist.isCurrent(position)) {
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18: // Rewind
					if (audioService != null &&
							playlist != null) {
						// For the playing row, rewinding seeks the service to 0 and resets the
						// stored cache index; for any other row only the stored index is reset, so
						// the next playTrack sends SEEK_TO 0. Rows are redrawn when either
						// happened.
						boolean play = false;
						boolean fromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (fromThisPlaylist && playlist.isCurrent(position)) {
							audioService.playerType = 2;
							audioService.setPlaylistActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setIndex(playlist.getItemUrl(position), 0);
							}
							play = true;
						} else if (audioCacheService != null) {
							audioCacheService.setIndex(playlist.getItemUrl(position), 0);
							play = true;
						}
						if (play) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete downloaded file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Deletion uses the bound service directly, or a DELETE intent to a
							// started cache service when unbound; the DELETED broadcast later
							// shows the toast.
							if (audioCacheService == null) {
								Intent intent =
										new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.DELETE", null,
												getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI", audioItem.url);
								startService(intent);
							} else {
								audioCacheService.deleteCachedFile(audioItem.url);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}

		return result;
	}

	private void startSetRingtoneService(int trackIndex,
			int ringtoneType) {

		// A duration of 1 equals Toast.LENGTH_LONG.
		int toastDuration = 1;
		int errorMessageId;
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and for ringtones a phone service; only then is SetRingtoneService started with
		// the item, playlist folder and RingtoneManager type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) :
						null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String soundTypeName = getSoundTypeName(ringtoneType);
						String message =
							getString(R.string.unable_to_set_live_stream, soundTypeName);
						Toast.makeText(this, message, toastDuration).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, toastDuration).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					errorMessageId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, errorMessageId, toastDuration).show();
				}
			} else {
				errorMessageId = R.string.error_no_playlist;
				Toast.makeText(this, errorMessageId, toastDuration).show();
			}
		} else {
			String soundTypeName = getSoundTypeName(ringtoneType);
			String message =
				getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, message, toastDuration).show();
		}
	}

	/**
	 * Get the name of the specified sound type
	 *
	 * @param type The type
	 * @return Returns the localized name of the sound type
	 */
	private String getSoundTypeName(int type) {

		int resId;
		switch (type) {

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Callers in this class pass one of the three RingtoneManager types; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Get the event name to use for analytics
	 *
	 * @return the event name to use for analytics
	 */
	private static String getEventName() {
		// Gives "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	private void startPlaylistExpand() {

		// Sets an empty manager playlist with the same id, source, repeat and activity settings as
		// the resource-built one in onCreate as the manager's current playlist, then sends EXPAND
		// with the four resource array ids. With SAVE_AFTER_EXPANDING the manager saves the
		// result, and PLAYLIST_EXPANDED or ERROR_EXPANDING stops the animation started here.
		Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.Podcast18367.PlaylistManager.action.EXPAND", null,
										getApplicationContext(),
										Podcast18367_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast18367/podcast_playlist_2";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.playbackOrder = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "net.calsazo.nabilalawadhyqisasMp3.Podcast18367_Episode";
		final Playlist managerPlaylist = builder.build();
		Podcast18367_PlaylistManager.setCurrentPlaylist(managerPlaylist);
		intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILES_RES_ID",
										R.array.Podcast18367_track_files);
		intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TITLES_RES_ID",
										R.array.Podcast18367_track_titles);
		intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
										R.array.Podcast18367_track_descriptions);
		intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast18367_track_types);
		intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", MANAGER_PLAYLIST_FILE);
		intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Attach the playlist to the list and start any pending auto play
	 */
	private void refreshList() {

		// Creates the adapter on first use and afterwards only swaps in the current playlist and,
		// when bound, the cache service; the saved scroll position is reapplied each time.
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new EpisodeAdapter(this, this, this,
				playlist, audioCacheService, R.layout.podcast_list_row_podcast18367);
			recyclerView.setAdapter(adapter);
		} else {
			EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (episodeAdapter != null) {
				episodeAdapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					episodeAdapter.setCache(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		// Auto-play runs only when the service is stopped, or is paused on a different list.
		// An explicit autoPlayTrack wins over autoPlayFirst and is cleared even when it does not
		// play.
		if (playlist != null && audioService != null) {
			// Auto-play waits for the audio service; when it is not yet bound, the connection
			// callback plays the pending track instead.
			boolean play = false;
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					play = true;
				} else if (audioService.isPaused() && !sameList) {
					play = true;
				}
				if (play) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					play = true;
				} else if (audioService.isPaused() && !sameList) {
					play = true;
				}
				if (play) {
					playTrack(0);
				}
			} else {
				// Neither auto-play source is set, so there is nothing to clear.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Get the playback order to use
	 *
	 * @return Returns the order to use
	 */
	private Playlist.PlaybackOrder getPlaybackOrder() {
		Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
		if (order == null) {
			if (playlist != null) {
				order = playlist.playbackOrder;
			} else if (audioService != null) {
				order = audioService.getPlaybackOrder();
			} else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Restore the scroll position
	 */
	private void restoreScrollPosition() {

		// Reads the position written by saveScrollPosition under "listIndex" from this activity's
		// private preferences, defaulting to the top.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int scrollIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}
	}

	/**
	 * Set the current playback time
	 *
	 * @param text The time text to use
	 */
	private void setTimeCurrentText(String text) {

		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Save the scroll position to preferences
	 */
	private void saveScrollPosition() {

		// Records the first fully visible row, using 0 when none is fully visible, plus the
		// playlist's state name and current index; onPause and the refresh action call it so the
		// list can return to the same place.
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						String state = playlist.playbackState.name();
						editor.putString("playerState", state);
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Negative positions are ignored. The playlist is handed to the episode screen through the
	 * manager's current playlist, and the launch waits behind AdHelper.showInterstitial.
	 */
	@Override
	public final void onItemClick(final int position) {

		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast18367_Episode.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen in the task and closes
		// anything above it instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast18367_PlaylistManager.setCurrentPlaylist(playlist);
		DeferredLaunch launch = new DeferredLaunch(this, intent);
		AdHelper.showInterstitial(this, launch);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
									int position) {

		// Invalid rows get no menu. With the cache service unbound only the header and share entry
		// appear; otherwise uncached remote items get download and stream entries, and local,
		// asset or cached items get play-state and delete entries.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null) {
			if (item != null && item.isRemote() && !item.isLocalFile() &&
					!audioCacheService.hasFile(item.url)) {
				if (cacheMenuEnabled) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(item.url);
					// Downloads are offered only when the item is not already queued, downloading,
					// downloaded or playing; download-and-play is also hidden while the item is
					// streaming.
					boolean canBeDownloaded = status != CacheItem.CacheStatus.QUEUED &&
							status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED &&
							status != CacheItem.CacheStatus.PLAYING;
					if (canBeDownloaded) {
						if (audioCacheService.getStatus(item.url) !=
								CacheItem.CacheStatus.STREAMING) {
							menu.add(11,
									position,
									0,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(12,
								position,
								0,
								R.string.audio_context_menu_download);
					}
				}
				// Cancel appears only while the cache reports DOWNLOADING for this url.
				boolean isDownloading =
						audioCacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING;
				if (isDownloading) {
					menu.add(13,
							position,
							0,
							R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.url);
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing.
				boolean canBeStreamed = streamStatus != CacheItem.CacheStatus.STREAMING &&
						streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
						streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
						streamStatus != CacheItem.CacheStatus.PLAYING;
				if (canBeStreamed) {
					menu.add(14,
							position,
							0,
							R.string.audio_context_menu_stream);
				}
				// The row counts as playing only when the service plays this list and this row is
				// its current index.
				boolean isPlayingTrack = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(position);
				if (isPlayingTrack && audioService.isPlaying()) {
					menu.add(16,
							position,
							0,
							R.string.audio_context_menu_pause);
				}
				if (isPlayingTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17,
							position,
							0,
							R.string.audio_context_menu_stop);
					// Rewind appears for the playing row once the service position is past 0, or
					// for another row with a stored cache index above 0.
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18,
								position,
								0,
								R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getCacheIndex(item.url) > 0) {
					menu.add(18,
							position,
							0,
							R.string.audio_context_menu_rewind);
				}
			} else {
				// For local, asset or cached items the state comes from playlist.playbackState,
				// which syncAudioServicePlaylist copies from the service.
				boolean isPlayingTrack = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(position);
				AudioService.PlaybackState state = playlist.playbackState;
				// Play is offered unless this row is the current track and the state is Playing.
				if (!isPlayingTrack || state != AudioService.PlaybackState.Playing) {
					menu.add(15,
						position,
						0,
						R.string.audio_context_menu_play);
				}
				if (isPlayingTrack) {
					// Pause shows while playing or preparing, and stop whenever the state is not
					// Stopped.
					if (state == AudioService.PlaybackState.Playing ||
							state == AudioService.PlaybackState.Preparing) {
						menu.add(16,
							position,
							0,
							R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(17,
							position,
							0,
							R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18,
							position,
							0,
							R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getCacheIndex(item.url) > 0) {
					menu.add(18,
						position,
						0,
						R.string.audio_context_menu_rewind);
				}
				// Delete is offered only when the cache holds a file for this url.
				if (item != null && audioCacheService.hasFile(item.url)) {
					menu.add(19,
						position,
						0,
						R.string.audio_context_menu_delete);
				}
			}
		}
		// Share is added last, whether or not the cache service is bound.
		if (shareAllowed) {
			menu.add(4,
				position,
				0,
				R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Obtained before any receiver registration in onStart, which uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast18367_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not resize it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (toolbarColor == -1) {
			toolbarColor = ActivityHelper.getActivityIndex(this);
		}

		boolean restoredActivity = false;
		// A restore counts when the track info dialog was up or a fetch was pending; onCreate then
		// asks the manager for the playlist with a max age of 0 instead of 86400000.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoredActivity = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoredActivity = true;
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
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// Read only on a fresh launch, so recreation does not replay the auto-play request.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is already loading or expanding, no new request is sent; its result
		// arrives through the receiver registered in onStart, and the refresh animation is
		// restarted only for an expansion.
		if (Podcast18367_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast18367_track_types,
					R.array.Podcast18367_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean isExpanding = Podcast18367_PlaylistManager.isExpanding(this);
			if (isExpanding) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast18367_track_types,
					R.array.Podcast18367_track_files);
			// Expandable playlists are loaded from the manager's saved file; if that fails,
			// PLAYLIST_NOT_LOADED triggers startPlaylistExpand.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = !showingTrackInfo && !restoredActivity ? 86400000L : 0L;
				loadPlaylistFromManager(maxAge);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown at once; the audio service is usually not bound yet, so auto-play
				// waits for the connection callback.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast18367/podcast_playlist_2";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
					R.array.Podcast18367_track_files,
					R.array.Podcast18367_track_titles,
					R.array.Podcast18367_track_descriptions,
					R.array.Podcast18367_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.playbackOrder = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.activityClassName = "net.calsazo.nabilalawadhyqisasMp3.Podcast18367_Episode";
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Check orientation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Rotation of the default display at creation time.
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog result = null;
		switch (id) {

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running fetch and removes the dialog so
				// the next request creates a new one; with no task running, the dialog just
				// closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						// Cancel the task
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				result = progressDialog;
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
										int whichButton) {

						// Set the flag
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

								// Set the flag
								showingTrackInfo = false;
							}
						};

				result =
						new android.support.v7.app.AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setOnCancelListener(cancelListener)
								.create();
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share action is kept only when showShareAction is set; otherwise it is removed from
		// the inflated menu.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// The refresh item is kept so startRefreshAnimation and stopRefreshAnimation can
			// expand and collapse its action view; an animation requested before this point is
			// started now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Check if the app may write system settings
	 *
	 * @return Returns true if allowed, false if not
	 */
	private boolean canWriteSettings() {

		boolean result = true;

		// Before API 23 there is no write-settings permission to check, so writing is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	@Override
	public void onDestroy() {

		// Cancels a running fetch so its listener does not post work to a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent shareIntent;
		Intent intent = null;
		boolean result = true;

		switch (item.getItemId()) {

			// The repeat menu entries set the mode without a toast; with no playlist they fall
			// through to super.
			case R.id.repeat_mode_off: {
					if (playlist != null) {
						Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, null);
					} else {
						result = super.onOptionsItemSelected(item);
					}
					break;
				}
			case R.id.repeat_mode_all: {
					if (playlist != null) {
						Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, null);
					} else {
						result = super.onOptionsItemSelected(item);
					}
					break;
				}
			case R.id.repeat_mode_single: {
					if (playlist != null) {
						Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, null);
					} else {
						result = super.onOptionsItemSelected(item);
					}
					break;
				}
			case R.id.shuffle_mode_on: {
					Playlist.PlaybackOrder mode = Playlist.PlaybackOrder.SHUFFLE;
					result = super.onOptionsItemSelected(item);
					break;
				}
			case R.id.shuffle_mode_off: {
					Playlist.PlaybackOrder mode = Playlist.PlaybackOrder.SEQUENTIAL;
					result = super.onOptionsItemSelected(item);
					break;
				}
			case R.id.refresh:
				// The scroll position is saved before expanding so refreshList can return to it
				// when the expanded list arrives.
				saveScrollPosition();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.goto_current_track:
				boolean gotoCurrentSuccess = false;
				// Same conditions that onPrepareOptionsMenu uses to show this item: the service
				// plays this list and it has a current index; the playlist is handed over through
				// the manager's current playlist.
				if (playlist != null && audioService != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (sameList && index != -1) {
						intent = new Intent(this, Podcast18367_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast18367_PlaylistManager.setCurrentPlaylist(playlist);
						gotoCurrentSuccess = true;
					}
				}
				if (gotoCurrentSuccess) {
					startActivity(intent);
				} else {
					String errorMessage = getString(R.string.no_current_track);
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			case R.id.share:
				// Prefers the service's now-playing text, skipping the no_track placeholder,
				// followed by the current item's url; then the playlist's current item; then the
				// activity name, each wrapped in listening_to.
				String title = "";
				if (audioService != null &&
						audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.url;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					title = buildNowPlayingText(currentItem);
				}
				if (title.length() == 0) {
					title = ActivityHelper.getActivityName(this, toolbarColor);
					title = getString(R.string.listening_to, title);
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	/**
	 * Save the current playlist to file
	 */
	private void savePlaylistToFile() {

		// The SAVE intent carries only the file name, so the playlist to save is passed through
		// the manager's current playlist just before.
		Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.Podcast18367.PlaylistManager.action.SAVE", null,
				this, Podcast18367_PlaylistManager.class);
		intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.FILENAME", MANAGER_PLAYLIST_FILE);
		Podcast18367_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onPause() {

		super.onPause();
		// Runs on every pause so the list position survives leaving the screen.
		saveScrollPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id,
								   Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {

			case DIALOG_TRACK_INFO:
				// Each of the five sections has a heading, a divider line and a text view; empty
				// values hide all three, and a missing title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					// Set the title text
					TextView textView =
							(TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String titleText =
								trackInfoTitle == null || trackInfoTitle.length() == 0 ?
										getString(R.string.track_has_no_title) :
										trackInfoTitle;
						textView.setText(titleText);
					}

					// Get the artist views
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}

					// Get the album views
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView =
							(TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}

					// Get the year views
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView =
							(TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}

					// Get the SHOUTcast views
					View shoutcastHeadingView =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}

					// Get the description views
					View descriptionHeadingView =
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new description text has
							// been laid out; scrolling earlier would be clamped to the old content
							// height.
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {

									@Override
									public void run() {

										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Starts the fetch for pendingItem. Live streams are fetched with
				// RingtoneDownloadTask unless their url matches lastBadHtml, asset items with
				// AssetInfoTask on the asset file descriptor, and other items with
				// HtmlDownloadTask; completion posts showTrackInfo to the handler.
				if (pendingItem != null) {
					if (pendingItem.type.isLiveStream()) {
						final AudioItem item = pendingItem;
						if (isNewHtml(item.url)) {
							pendingItem = item;
							OnTaskCompleted listener =
									new OnTaskCompleted() {

										@Override
										public void onTaskCompleted(final MetadataInfo info) {

											metadataTask = null;
											pendingItem = null;
											if (handler != null) {
												handler.post(new Runnable() {

													@Override
													public void run() {

														showTrackInfo(item, info);
													}
												});
											}
										}
									};
							RingtoneDownloadTask streamTask = new RingtoneDownloadTask(listener);
							metadataTask = streamTask;
							streamTask.execute(item.url);
						} else {
							// The url matches lastBadHtml, so no fetch is made and the dialog
							// opens with empty metadata.
							showTrackInfo(item, MetadataInfo.empty());
						}
					} else {
						// Get the track info in the background
						final AudioItem item = pendingItem;
						pendingItem = item;
						OnTaskCompleted listener = new OnTaskCompleted() {

							@Override
							public void onTaskCompleted(final MetadataInfo info) {

								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {

											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(item, info);
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							metadataTask = assetTask;
							try {
								String fileName = item.url;
								String folder = playlist.folder;
								// A playlist folder is prefixed to the asset name: folder "audio"
								// and url "a.mp3" open "audio/a.mp3"; an empty or null folder
								// leaves the url as is.
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								String assetFileName = fileName;
								assetTask.execute(getAssets().openFd(assetFileName));
							} catch (IOException e) {
								// An asset that cannot be opened still produces a dialog, with
								// empty metadata.
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {

											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(item, MetadataInfo.empty());
										}
									});
								}
							}
						} else {
							HtmlDownloadTask htmlTask = new HtmlDownloadTask(listener);
							metadataTask = htmlTask;
							htmlTask.execute(item.url);
						}
					}
					return;
				} else {
					// With no pending item the progress dialog cannot do anything, so it is
					// removed after an error toast.
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {

								Toast.makeText(Podcast18367.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Start the animation on the action item
	 */
	private void startRefreshAnimation() {

		// If the menu has not been created yet, the request is remembered and onCreateOptionsMenu
		// starts the animation once refreshItem exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stop the animation on the action item
	 */
	private void stopRefreshAnimation() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Also clears any deferred start, so a late menu creation does not restart the animation.
		startProgressWhenReady = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean itemVisible = false;
			// Go to current track is visible only when the service plays this list and the list
			// has a current index.
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isSamePlaylist && currentIndex != -1) {
					itemVisible = true;
				}
			}
			item.setVisible(itemVisible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Check if this device has a phone service
	 *
	 * @return Returns true if the device has phone service, false if not
	 */
	private boolean hasPhoneService() {

		TelephonyManager manager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having phone service; otherwise any phone type
		// other than none counts.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		// Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion,
		// SAVED a load with a 86400000 max age, and other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Podcast18367_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromManager(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is not written.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {

		super.onStart();

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound but not started here; playTrack and the command intents start
		// it.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("net.calsazo.nabilalawadhyqisasMp3.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarting) {
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds it; when already bound, the cache files are selected and merged again, as in
			// cacheConnection.
			cacheStarting = true;
			Intent cacheIntent = new Intent("net.calsazo.nabilalawadhyqisasMp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			int cacheFlags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			bindService(cacheIntent, cacheConnection, cacheFlags);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast18367_cache.dat");
		}

		// Receivers are created only when null, and onStop unregisters and nulls them, so each
		// start and stop pair registers each receiver once.
		if (cacheReceiver == null) {
			IntentFilter downloadFilter =
					new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED");
			downloadFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE");
			downloadFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			downloadFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED");
			downloadFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED");
			downloadFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED");
			downloadFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, downloadFilter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter playFilter =
					new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED");
			playFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED");
			playFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED");
			playFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR");
			playFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, playFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter =
					new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter =
					new IntentFilter("net.calsazo.nabilalawadhyqisasMp3.Podcast18367.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast18367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast18367.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast18367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.calsazo.nabilalawadhyqisasMp3.Podcast18367.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {

		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding.
		if (playlistExpandable &&
			!Podcast18367_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// The adapter drops its cache before the cache service is unbound below.
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache((CacheEntry) null);
		}

		// Runs before the unbind so it still receives the bound cache service.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		if (cacheBound || cacheStarting) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarting = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views forces fresh lookups after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * PlaylistManagerReceiver
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,
							  Intent intent) {

			// The playlist manager answers here. LOADED and EXPANDED replace the playlist with the
			// manager's copy, reset repeat to OFF, set the playback order, pass it to the service
			// and redraw; LOADED also saves it, NOT_LOADED falls back to expanding, and ERROR
			// stops the animation for expansion failures.
			String action = intent.getAction();
			if ("net.calsazo.nabilalawadhyqisasMp3.Podcast18367.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, so it says whether the service had no
				// playlist or was following the old one; only then is the new playlist forced on
				// the service below.
				boolean isAudioServicePlaylist = false;
				if (audioService != null) {
					isAudioServicePlaylist = audioService.getPlaylist() == null ||
									audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder order = getPlaybackOrder();
				Playlist managerPlaylist = Podcast18367_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = order;
					syncAudioServicePlaylist(playlist);
					refreshList();
					savePlaylistToFile();
					if (isAudioServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast18367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				startPlaylistExpand();
			} else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast18367.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isAudioServicePlaylist = false;
				if (audioService != null) {
					isAudioServicePlaylist = audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder order = getPlaybackOrder();
				Playlist managerPlaylist = Podcast18367_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = order;
					syncAudioServicePlaylist(playlist);
					refreshList();
					if (isAudioServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Ends the animation started by startPlaylistExpand or restarted in onCreate.
				stopRefreshAnimation();
			} else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast18367.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("net.calsazo.nabilalawadhyqisasMp3.Podcast18367.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusText =
						intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status extra must be a PlaylistStatus constant name; Enum.valueOf throws
					// on any other value.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * AudioCacheServiceReceiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,
							  Intent intent) {

			String action = intent.getAction();
			// Status changes redraw the rows so download and play markers follow the cache.
			if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
						"net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri =
						intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					int trackIndex = playlist.indexOfUrl(uri);
				}
			} else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.DELETED".equals(action)) {
				String uri =
						intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					// The deletion toast shows only for urls in this playlist.
					int trackIndex = playlist.indexOfUrl(uri);
					if (trackIndex != -1) {
						String message = getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast18367.this, message, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename =
						intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.FILENAME");
				// Only the two cache files this screen selects and merges trigger a cache refresh
				// and redraw.
				boolean cacheChanged = filename != null &&
						(filename.equals("audio_cache.dat") ||
								filename.equals("Podcast18367_cache.dat"));
				if (cacheChanged) {
					startCacheRefresh();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("net.calsazo.nabilalawadhyqisasMp3.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
				// Cache errors with a non-empty message are shown as a long toast.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast18367.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * AudioServiceReceiver
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,
							  Intent intent) {

			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this list, so another screen's
			// playback does not change these rows.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.STATE");
				intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is nulled in onStop, so position updates are dropped until it is set
				// again.
				if (seekBar != null) {
					int position = intent.getIntExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String text = TimeFormatter.formatMillis(position);
					setTimeCurrentText(text);
				}
			} else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.calsazo.nabilalawadhyqisasMp3.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("net.calsazo.nabilalawadhyqisasMp3.extra.ERROR_MESSAGE");
				// Playback errors replace the status text, which is also saved across recreation.
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}

		}
	}

	/**
	 * SetRingtoneReceiver
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,
							  Intent intent) {

			String action = intent.getAction();
			boolean ringtoneSet =
					"net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.RINGTONE_SET".equals(action);
			if (!ringtoneSet) {
				if ("net.calsazo.nabilalawadhyqisasMp3.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}
	}

	/**
	 * Service connection for audio service
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service) {

			// The binder is a LocalBinder holding a reference to the service. An empty service
			// receives the local playlist; a service already playing the same list has its
			// instance adopted, so the activity, adapter and service share one current index and
			// state; a different list is left alone.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
				} else if (playlist.isSamePlaylist(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
					EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				// With the service known, the cache refresh can mark the playing item's status.
				startCacheRefresh();

				// Pending auto-play from the launch intent runs here if refreshList ran before the
				// bind completed; it is cleared afterwards so it plays once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Play the specified track
	 *
	 * @param trackIndex The track index to play
	 */
	private void playTrack(int trackIndex) {

		// Sets the current index first, then gets the item from the adapter, so nothing plays
		// while the adapter or service is missing. A stored cache index of 45000 for the item's
		// url is sent as SEEK_TO 45000, resuming where the cache left off.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int position = audioCacheService.getCacheIndex(audioItem.url);
				if (position >= 0) {
					intent.putExtra("net.calsazo.nabilalawadhyqisasMp3.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			trackTitleView = null;

			// The PLAY intent is reused for the bind when no connection exists yet, and
			// serviceStarting stops onStart from binding again.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Service connection for audio cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service) {

			// Selects the shared cache file and merges this screen's file into it, then gives the
			// adapter the service and refreshes the cache statuses.
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Podcast18367_cache.dat");
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setPlaylistActive(true);
				}
			}
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			startCacheRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			// The adapter loses its cache here, while audioCacheService itself is cleared only in
			// onStop.
			cacheBound = false;
			cacheEntry = null;
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache((CacheEntry) null);
			}
		}
	};

	/**
	 * Start cache refresh
	 */
	private void startCacheRefresh() {

		// Each call cancels any earlier task and starts a new one, which onStop cancels.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
		}
		// A fresh task is needed each time because an AsyncTask can run only once.
		cacheRefreshTask = new CacheRefreshTask();
		if (cacheRefreshTask != null) {
			cacheRefreshTask.execute();
		}
	}

	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public void run() {
			// Each run toggles the current-time view between visible and invisible; the flag flips
			// only when the view exists.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	private Runnable seekUpdater = new Runnable() {

		@Override
		public void run() {
			// Copies the service position to the seek bar and time text, then reschedules itself
			// every 1000 ms while playing; a position of -1 shows "0:00" and sets progress -1.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					String timeText = TimeFormatter.formatMillis(position);
					setTimeCurrentText(timeText);
				} else {
					seekBar.setProgress(position);
					setTimeCurrentText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Check if the external storage is mounted
	 *
	 * @return Returns true if mounted, false if not
	 */
	private static boolean isExternalStorageMounted() {

		// Only the MEDIA_MOUNTED state counts; read-only or absent storage returns false.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * CacheRefreshTask
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Reconciles cache entries with the playlist off the UI thread and reports whether
		 * anything changed. KeepAlive items lose it when storage is unavailable or the file is
		 * gone; DOWNLOADED items become keepAlive when the file exists, or revert to NONE. With
		 * the service bound, queued items start downloading when allowed and the playing item's
		 * status is refreshed.
		 */
		@Override
		protected Boolean doInBackground(Void... args) {

			boolean changedCache = false;
			// Read once into a local because onStop can null the field while this runs;
			// isCancelled is checked on each pass of the loops so onStop can end the work early.
			final AudioCacheService audioCacheService = Podcast18367.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				boolean allowCaching = StorageUtils.isStorageAvailable();
				boolean allowAutoDownload = StorageUtils.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem playingItem = isPlayingThisList ? audioService.getCurrentItem() : AudioItem
							.empty();
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.url;
						boolean isCurrentItem = audioItem.isSameAs(playingItem);
						if (audioCacheService.isInCache(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.keepAlive) {
								boolean removeFile = true;
								if (allowCaching) {
									if (hasCachedFile(cacheItem.fileName)) {
										removeFile = false;
									}
								}
								if (removeFile) {
									audioCacheService.setKeepAlive(uri, false);
									changedCache = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								// Example: an entry that is DOWNLOADED, not keepAlive, with its
								// file present and storage available is marked keepAlive and the
								// result becomes true; with the file missing it reverts to NONE.
								boolean removeCacheEntry = true;
								if (allowCaching) {
									if (hasCachedFile(cacheItem.fileName)) {
										removeCacheEntry = false;
									}
								}
								if (removeCacheEntry) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								} else {
									audioCacheService.setKeepAlive(uri, true);
								}
								changedCache = true;
							}
							CacheItem.CacheStatus status = cacheItem.status;
							// Queued remote, non-live items download only when auto-download is
							// on; an item marked PLAYING or STREAMING that is not the service's
							// current item of this list is set to STOPPED.
							if (allowAutoDownload &&
									status == CacheItem.CacheStatus.QUEUED) {
								if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
									audioCacheService.downloadFile(audioItem.url, false);
								}
							} else if (status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING) {
								if (!isPlayingThisList || !isCurrentItem) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changedCache = true;
								}
							}
						}
						// The current item of the playing list gets STREAMING or PLAYING from the
						// service state, or PAUSED; a stopped service leaves its status as it is.
						if (isPlayingThisList && isCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
								}
								changedCache = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
								changedCache = true;
							}
						}
					}
				} else {
					// Without the audio service only the keepAlive and DOWNLOADED checks run,
					// since play states cannot be known.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.url;
						if (audioCacheService.isInCache(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.keepAlive) {
								boolean removeFile = true;
								if (allowCaching) {
									if (hasCachedFile(cacheItem.fileName)) {
										removeFile = false;
									}
								}
								if (removeFile) {
									audioCacheService.setKeepAlive(uri, false);
									changedCache = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								boolean removeCacheEntry = true;
								if (allowCaching) {
									if (hasCachedFile(cacheItem.fileName)) {
										removeCacheEntry = false;
									}
								}
								if (removeCacheEntry) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								} else {
									audioCacheService.setKeepAlive(uri, true);
								}
								changedCache = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			return changedCache;
		}

		@Override
		protected void onPostExecute(Boolean changedCache) {

			// A cancelled task leaves the list alone; otherwise rows are redrawn only when the
			// cache changed.
			if (isCancelled()) {
				return;
			}
			if (changedCache && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
