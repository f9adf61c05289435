package com.pelnono.programs.music;

import com.pelnono.component.MusicControls;
import com.pelnono.guiutils.CopyPasteUtils;
import com.pelnono.guiutils.MediaListTransferable;
import com.pelnono.guiutils.MusicPreview;
import com.pelnono.guiutils.PepperComponent;
import com.pelnono.guiutils.PopupMenuAction;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.audio.AudioPlayer;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.media.MediaException;
import com.pelnono.platform.media.MediaPlayer;
import com.pelnono.platform.page.CoverPage;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.DataExporter;
import com.pelnono.platform.program.FileMapper;
import com.pelnono.platform.program.NetPlaylist;
import com.pelnono.platform.program.PageChangeEvent;
import com.pelnono.platform.program.PageChangeListener;
import com.pelnono.platform.program.PageList;
import com.pelnono.platform.program.PepperProgramConfig;
import com.pelnono.platform.program.PepperProgramException;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.program.actions.ExportAction;
import com.pelnono.platform.program.actions.FileImporter;
import com.pelnono.platform.program.actions.ImportFilesAction;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.NameValue;
import com.pelnono.platform.xml.InvalidElementException;
import com.pelnono.platform.xml.JDOMUtils;

import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import modelobjects.framework.threads.CancellableThread;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * MusicLibrary, part of the Music Library Pepper program.
 * Manages play list pages. Also contains utility methods for modifying the database
 */
public class MusicLibrary extends AbstractPepperProgram implements ActionListener, DataExporter {
	/**
	 * Constant for the section ID of the section used to store all the music.
	 */
	protected static final String LIBRARY_SECTION_ID = "data/package";

	/**
	 * Constant to identify the Albums section
	 */
	private static final String ALBUMS_SECTION_ID = "data/Albums";
	/**
	 * Constant to identify the Artists section
	 */
	private static final String ARTISTS_SECTION_ID = "data/Artists";
	/**
	 * Constant to identify the playlists section
	 */
	private static final String PLAYLISTS_SECTION_ID = "data/Playlists";

	/**
	 * The "song" XML element name.
	 */
	protected static final String SONG_EL = "song";

	/**
	 * Keys to resource bundle strings
	 */
	private static final String ADD_MUSIC_ERROR_KEY = "MessageDialog.AddMusicError";
	private static final String SKIP_MUSIC_ERROR_KEY = "MessageDialog.SkipMusicError";
	private static final String ADD_MUSIC_ERROR_TITLE_KEY = "MessageDialog.Title.AddMusicError";
	protected static final String ADD_SONG_KEY = "Status.AddSong";
	private static final String COPYING_MUSIC_KEY = "ProgressBar.CopyingMusic";
	private static final String CREATE_PLAYLIST_ERR_KEY = "MessageDialog.CreatePlaylistError";
	private static final String CREATE_PLAYLIST_TITLE_ERR_KEY = "MessageDialog.Title.CreatePlaylistError";
	private static final String INVALID_FILE_KEY = "MessageDialog.InvalidFile";
	private static final String INVALID_FILE_TITLE_KEY = "MessageDialog.Title.InvalidFile";
	private static final String MUST_SELECT_COPY_KEY = "MessageDialog.MustSelectCopy";
	private static final String NEW_PLAYLIST_KEY = "MenuItem.NewPlaylist";
	private static final String NEW_MIXTAPE_KEY = "MenuItem.NewMixtape";
	private static final String MOVE_UP_KEY = "MenuItem.MoveUp";
	private static final String MOVE_DOWN_KEY = "MenuItem.MoveDown";
	private static final String REMOVE_KEY = "MenuItem.Remove";
	private static final String NO_CHECKS_TITLE_KEY = "MessageDialog.Title.NoChecks";
	private static final String NO_SONG_KEY = "Status.NoSong";
	private static final String NOTHING_COPY_KEY = "MessageDialog.NothingCopy";
	private static final String PASTE_ERROR_KEY = "Status.PasteError";
	private static final String PLAYLIST_PAGE_COMPLETE_KEY = "Status.PlaylistPageComplete";
	private static final String PLAY_SONG_ERROR_KEY = "Status.PlaySongError";
	private static final String SECTION_PASTE_ONLY_KEY = "MessageDialog.SectionPasteOnly";
	private static final String SELECT_ADD_SONGS_KEY = "MessageDialog.SelectAddSongs";
	private static final String SELECT_REMOVE_SONGS_KEY = "MessageDialog.SelectRemoveSongs";
	private static final String SONG_PAGE_COMPLETE_KEY = "Status.SongPageComplete";
	private static final String MUSIC_FILTER_DESC_KEY = "AddMusic.Filter.Desc";
	static final String OVERWRITE_KEY = "ImportFiles.Overwrite";

	/**
	 * Actions
	 */
	public static final String ACTION_ADD = "Add";
	public static final String ACTION_EXPORT = "Export";
	public static final String ACTION_PLAY = "Play";
	/**
	 * Action constant for play from the 'Play' button on a song page.
	 */
	public static final String ACTION_PLAY_PAGE = "PlayPage";
	/**
	 * Action constant for play from the 'Shuffle' button on a section page.
	 */
	public static final String ACTION_SHUFFLE_PLAY = "ShufflePlay";

	/*
	 * Program content list actions
	 */
	public static final String ACTION_ADD_TO_PLAYLIST = "AddToPlaylist";
	public static final String ACTION_REMOVE_FROM_PLAYLIST = "RemoveFromPlaylist";
	public static final String ACTION_REORDER_PLAYLIST_UP = "ReorderPlaylistUp";
	public static final String ACTION_REORDER_PLAYLIST_DOWN = "ReorderPlaylistDown";
	public static final String ACTION_MODIFY_PLAYLIST_POPUP = "ModifyPlaylistPopup";
	/**
	 * Action constant for play from the 'New' button on a section page.
	 */
	public static final String ACTION_NEW_PAGE = "NewPage";

	public static final String ACTION_RESTORE_MUSIC = "RestoreMusic";

	// Play button images
	private static final String PLAY_BUTTON_UP = "play.png";
	private static final String PLAY_BUTTON_DOWN = "playdown.png";

	protected static final String EMPTY_STR = "";

	/**
	 * The file scheme type used to identify local file URLS
	 */
	private static final String FILE_SCHEME = "file";
	protected static final String NET_SONG_PREFIX = "-netsong-";

	/**
	 * Page types
	 */
	protected static final String ALBUM_TYPE = "album";
	protected static final String ARTIST_TYPE = "artist";
	protected static final String PLAYLIST_TYPE = "playlist";
	protected static final String STATION_TYPE = "station";
	protected static final String MIXTAPE_TYPE = "mixtape";
	protected static final String SONG_TYPE = "song";
	protected static final String ALBUMS_TYPE = "albums";
	protected static final String ARTISTS_TYPE = "artists";
	protected static final String PLAYLISTS_TYPE = "playlists";
	protected static final String SONGS_TYPE = "songs";

	private static final String SPACE_ATTR = "space";
	private static final String PRESERVE = "preserve";

	protected static final String DOWNLOAD_SITE = "music.download.com";

	/**
	 * Metadata constants
	 * The referer and origin are optional metadata that are used
	 * to determine where a song came from.  They can be passed in to
	 * the program via the createPage(Object, List, PageChangeListener)
	 * method. Optional values are:
	 * referer    the referer (full URL) that was used to download a file.
	 * origin     the host of the stream server
	 */
	public static final String METADATA_REFERER = "referer";
	public static final String METADATA_ORIGIN = "origin";

	/**
	 * Playback direction values
	 */
	protected static final int DIRECTION_CURRENT = 0;
	protected static final int DIRECTION_NEXT = 1;
	protected static final int DIRECTION_PREV = -1;

	private static final String LOG_NAME = "com.pelnono.programs.music";

	Log log = LogFactory.getLog(LOG_NAME);

	/**
	 * A MusicPlayer instance to manage the playback of the music.
	 */
	protected MediaPlayer thePlayer = null;

	/**
	 * A FileMapper instance
	 */
	FileMapper fileMapper = null;

	/**
	 * The section for the music library stored in the package.
	 */
	protected Section librarySection = null;

	/*
	 * When the user clicks a play button on a section page
	 * (package/contained albums/artists) we store the top level section page
	 * from which playback was started. When the user navigates among the child
	 * pages of the section, we continue playback using the same criteria though
	 * the actual page being displayed may be of a different type. However, we
	 * won't do this if the user clicked on the play button on its own song
	 * page.
	 */
	private boolean startedFromSectionPage = false;

	/**
	 * The page the current song is being played from. If playing from a
	 * playlist or mixtape page, the current song is determined by its entry
	 * within that page.
	 */
	protected Page playingPage = null;
	/**
	 * The media of the song currently playing.
	 */
	private Media playingSongMedia = null;

	private String displayedSongPageID = null;
	private String displayedSongAlbumName = null;
	private String displayedSongArtistName = null;
	private boolean shuffleMode = false;
	private Random shuffleRandom = null;
	private ArrayList recentShuffleSongs = null;
	private PasteAction pasteAction;
	private CopyAction copyAction;

	/**
	 * Constructor. Nothing is done here. The base class
	 * gets initialized in <code>init</code>
	 * 
	 * @param pid
	 *            The ID of this program.
	 */
	public MusicLibrary(Integer pid) {
		super(pid);
	}

	/**
	 * Initialization. Creates a MusicPlayer and registers action handlers.
	 * 
	 * @param pInfo The program configuration.
	 */
	public void init(PepperProgramConfig pInfo) throws PepperProgramException {
		super.init(pInfo);

		// Launch a player
		getPlayer();
		setAllowSharing(false);
		// Get a media manager
		fileMapper = FileMapper.getInstance();

		initActions();
		// The library section may still be null here. getLibrarySongMedia looks it up again on
		// first use.
		librarySection = getSection(MusicLibrary.LIBRARY_SECTION_ID);
	}

	/**
	 * Tab controls are disabled for this program.
	 */
	public boolean enableTabControls() {
		return false;
	}

	/**
	 * Initialize action handlers
	 * 
	 */
	protected void initActions() {
		// Register the 'Add' button action
		registerAction(ACTION_ADD, new ImportFilesAction(this, getSupportedFileTypes(), getMessage(MUSIC_FILTER_DESC_KEY), new MusicAdder(SONG_TYPE), new MusicPreview(), 2));
		// Register the 'Export' button action
		registerAction(ACTION_EXPORT, new ExportAction(this, getSupportedFileTypes(), 2));
		// Register the action for page-specific Play buttons
		registerAction(ACTION_PLAY, new PlayAction(this));
		// Register the 'Play' button(s) on the section pages actions
		registerAction(ACTION_PLAY_PAGE, new PlayPageAction(this));
		registerAction(ACTION_SHUFFLE_PLAY, new ShufflePlayAction(this));
		registerAction(ACTION_ADD_TO_PLAYLIST, new AddToPlaylistAction(this));
		registerAction(ACTION_REMOVE_FROM_PLAYLIST, new RemoveFromPlaylistAction(this));
		registerAction(ACTION_REORDER_PLAYLIST_UP, new ReorderPlaylistUpAction(this));
		registerAction(ACTION_REORDER_PLAYLIST_DOWN, new ReorderPlaylistDownAction(this));
		registerAction(ACTION_MODIFY_PLAYLIST_POPUP, new ModifyPlaylistPopupAction(this));
		registerAction(ACTION_RESTORE_MUSIC, new RestoreAction(this));
	}

	public List getExportFiles(String pageIds[]) {
		Page currPage = getCurrentPage();
		if (currPage instanceof SectionPage) {
			// Only section pages can export. The files are their songs' songURL paths, and any
			// other page yields an empty list.
			return ((SectionPage) currPage).findFiles(pageIds, "songURL");
		} else {
			return new ArrayList();
		}
	}

	/**
	 * @see com.pelnono.platform.program.AbstractPepperProgram#destroy()
	 */
	public void destroy() throws Exception {
		cleanup();
		super.destroy();
	}

	/**
	 * When quitting, see if the player is still playing and stop it if so
	 * 
	 */
	void cleanup() throws Exception {
		if (thePlayer.getState() == 0) {
			thePlayer.fireMediaEvent("playlistEnd");
			thePlayer.stop();
		}
	}

	/**
	 * Returns the current media player associated with this program If none
	 * exists, a new player is instantiated and returned
	 * 
	 * @return The MediaPlayer associated with this program
	 */
	public MediaPlayer getPlayer() {
		if (thePlayer == null)
			thePlayer = new MusicPlayer(this);
		return thePlayer;
	}

	/**
	 * List of supported music file extensions
	 * 
	 * @return List The list of music file extensions
	 */
	List getSupportedFileTypes() {
		log.trace("called.");
		return AudioPlayer.getInstance().getSupportedFileTypes();
	}

	/**
	 * Return a uniquely generated id for a music page. The id is "data/"
	 * followed by the page type and the current time in milliseconds.
	 * 
	 * @param pageType
	 *            The type of the page.
	 * @return String The new page id.
	 */
	public String conjurePageID(String pageType) {
		// The id is "data/" + type + milliseconds. Type "song" at 1234567 ms gives
		// "data/song1234567".
		return new StringBuffer("data/").append(pageType).append(System.currentTimeMillis()).toString();
	}

	/**
	 * Returns the next Media in the list to be played, relative to the song
	 * currently playing.
	 * 
	 * @param direction
	 *            The direction to move in; one of the DIRECTION_XXX values.
	 * @param current
	 *            True to look only in the playing page.
	 */
	Media getSong(int direction, boolean current) {
		String songId = null;

		// With nothing playing, songId stays null and the first song of the context is chosen.
		if (playingSongMedia != null)
			songId = playingSongMedia.getID();
		if (current)
			playingSongMedia = getSong(playingPage, songId, direction);
		else
			playingSongMedia = getSongToPlay(songId, direction);
		// playingSongMedia becomes null when the end of the list is reached.
		return playingSongMedia;

	}

	/**
	 * Used to determine if the player's "shuffle" mode should be supported. We
	 * don't allow shuffle mode when in the context of a single song page or if
	 * playback was started from a section page.
	 */
	boolean supportsShuffleMode() {
		if (playingPage != null && startedFromSectionPage == false) {
			String type = playingPage.getType();
			if (type != null && type.equals(SONG_TYPE))
				return false;
			return true;
		}
		return false;
	}

	/**
	 * Returns true if shuffle mode has been activated for the currently playing
	 * playlist and false otherwise.
	 */
	boolean getShuffleMode() {
		return shuffleMode;
	}

	/**
	 * Used to determine if the player's "continuous" mode should be supported.
	 */
	boolean supportsContinuousMode() {
		if (playingPage == null)
			return false;
		String type = playingPage.getType();
		if (type != null && type.equals(SONG_TYPE))
			return false;
		return true;
	}

	/**
	 * Return the page that provided the instance of currently playing media.
	 * 
	 * @return Page The page being played.
	 */
	Page getPlayingPage() {
		return playingPage;
	}

	/**
	 * For non-local page playback. Takes the song page the user selected and
	 * sets that page as the current one. Highlights the selected in the .html
	 * selection.
	 */
	void setPlaying(final Media songMedia) {
		playingSongMedia = songMedia;
		if (playingPage == null) {
			String id = playingSongMedia.getID();

			if (id != null) {
				int idx = id.indexOf(NET_SONG_PREFIX);
				if (idx >= 0) {
					// Playlist song ids are built in createPage as index + NET_SONG_PREFIX +
					// playlist page id, so "3-netsong-data/playlist123" becomes
					// "data/playlist123". The playing page then becomes the playlist that holds
					// the net song, not a song page.
					id = id.substring(idx + NET_SONG_PREFIX.length());
				}
				playingPage = getPageMgr().getPageIndex().getPage(id);
			}
		}
		selectCurrentSong(songMedia);
	}

	/**
	 * Resets the current media to none playing
	 * 
	 */
	void stopPlaying() {
		playingSongMedia = null;
		playingPage = null;
	}

	void initShuffle(boolean isShuffle) {
		shuffleMode = isShuffle;
		if (shuffleRandom == null && isShuffle)
			shuffleRandom = new Random();
		if (recentShuffleSongs == null && isShuffle)
			recentShuffleSongs = new ArrayList(10); // use last 10 songs
		else if (recentShuffleSongs != null)
			recentShuffleSongs.clear();
	}

	protected static class PlayAction extends ProgramAbstractAction {

		private final MusicLibrary library;

		protected PlayAction(MusicLibrary library) {
			this.library = library;
		}

		public void actionPerformed(ActionEvent ae) {
			String songId = null;
			// Get the Media list id parameter.
			if (ae instanceof ActionEventWithParams) {
				ActionEventWithParams aep = (ActionEventWithParams) ae;
				songId = aep.getParam();
			}
			if (library.log.isDebugEnabled()) {
				library.log.debug(new StringBuffer("PlayAction.actionPerformed() - ").append(songId).toString());
			}

			// Clearing the playing page makes getSongToPlay start from the page now displayed.
			library.playingPage = null;
			library.initShuffle(false);

			// Get the indicated media
			Media newMedia = library.getSongToPlay(songId, MusicLibrary.DIRECTION_CURRENT);
			library.playInThread(newMedia);
		}
	}
	
	void playInThread(final Media media) {
		// The listener is added before the thread starts, so it sees the first events of this
		// playback.
		thePlayer.addMediaListener(getGSP().getMediaListener());
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					thePlayer.play(media);
				} catch (MediaException me) {
					log.error("Couldn't play media", me);
					stopPlaying();
					writeStatus(getMessage(PLAY_SONG_ERROR_KEY));
				}
			}
		}, "MusicLibrary play");
		t.start();
	}

	private static class PlayPageAction extends ProgramAbstractAction {

		private final MusicLibrary library;

		private PlayPageAction(MusicLibrary library) {
			this.library = library;
		}

		public void actionPerformed(ActionEvent ae) {
			String songId = null;
			// Get the Media list id parameter.
			if (ae instanceof ActionEventWithParams) {
				ActionEventWithParams aep = (ActionEventWithParams) ae;
				songId = aep.getParam();
				library.playingPage = null;
				library.initShuffle(false);

				// Get the indicated media
				Media newMedia = library.getSongToPlay(songId,
						MusicLibrary.DIRECTION_CURRENT);
				library.playInThread(newMedia);
			}
		}
	}

	private static class ShufflePlayAction extends ProgramAbstractAction {

		private final MusicLibrary library;

		private ShufflePlayAction(MusicLibrary library) {
			this.library = library;
		}

		public void actionPerformed(ActionEvent ae) {
			library.playingPage = null;
			library.initShuffle(true);
			// Get the indicated media
			Media newMedia = library.getSongToPlay(null, MusicLibrary.DIRECTION_CURRENT);
			library.playInThread(newMedia);
		}
	}

	/**
	 * Picks a random song page from the library pages, skipping the first
	 * (non-song) page and the recently played songs.
	 */
	private Page getShuffleSong(PageList pages) {
		Page targetPage = null;
		if (pages != null && pages.size() <= 1) {
			return targetPage;
		}

		boolean keepGoing = true;
		int random = -1;
		int songCount = pages.size();

		// finishDelete removes ids from this same list when pages are deleted, so both sides lock
		// on the list itself.
		synchronized (recentShuffleSongs) {
			while (keepGoing) {
				random = shuffleRandom.nextInt(songCount);
				// Index 0 is not a song page.
				if (random == 0)
					random++;
				targetPage = (Page) pages.get(random);

				// The history keeps at most 10 ids. It is also emptied once it holds every song
				// page (songCount - 1, because index 0 is not a song). Without that, a section
				// with 10 or fewer songs would leave the loop nothing new to pick, and it would
				// never end. Example: 4 pages mean 3 songs, so the history is cleared when it
				// holds 3 ids.
				if (recentShuffleSongs.size() == 10)
					recentShuffleSongs.remove(0);
				else if (recentShuffleSongs.size() == songCount - 1)
					recentShuffleSongs.clear();

				if (!recentShuffleSongs.contains(targetPage.getId())) {
					recentShuffleSongs.add(targetPage.getId());
					keepGoing = false;
				}
			}
		}
		return targetPage;
	}

	/**
	 * Picks a random song element from the given list, skipping the recently
	 * played songs.
	 */
	private Element getShuffleSong(ArrayList songElements) {
		Element targetSong = null;
		if (songElements != null && songElements.size() <= 0) {
			return targetSong;
		}

		boolean keepGoing = true;
		int random = -1;
		int songCount = songElements.size();
		// A song added twice to a list has two entries with one id, so the history counts ids.
		HashSet songIds = new HashSet();
		for (int i = 0; i < songCount; i++)
			songIds.add(((Element) songElements.get(i)).getAttributeValue("id"));
		String id = null;

		synchronized (recentShuffleSongs) {
			while (keepGoing) {
				random = shuffleRandom.nextInt(songCount);
				targetSong = (Element) songElements.get(random);

				// Here every element is a song, so the history is emptied when it holds the ids of
				// all songs. With 5 songs the sixth pick starts a fresh history.
				if (recentShuffleSongs.size() == 10)
					recentShuffleSongs.remove(0);
				else if (recentShuffleSongs.size() == songIds.size())
					recentShuffleSongs.clear();

				id = targetSong.getAttributeValue("id");
				if (!recentShuffleSongs.contains(id)) {
					recentShuffleSongs.add(id);
					keepGoing = false;
				}
			}
		}
		return targetSong;
	}

	/**
	 * Returns the next song in the list to be played. It uses the id of the
	 * currently playing page to determine if the list is an album/artist or a
	 * play list
	 * 
	 * @param songId
	 *            The id of the song to be retrieved
	 * @param direction
	 *            One of the DIRECTION_XXX values.
	 */
	Media getSongToPlay(String songId, int direction) {
		Media songMedia = null;

		// If nothing is playing, start from the current page.
		if (playingPage == null) {
			playingPage = getCurrentPage();
			playingSongMedia = null;
			startedFromSectionPage = false;
		}

		// change song to one that is selected, if any.
		String type = playingPage.getType();
		// A row selected in the browser overrides the id passed in. The rules for when that
		// happens are in getSelectedId.
		String selectedId = getSelectedId(playingPage, songId, direction);
		if (selectedId != null)
			songId = selectedId;

		if (playingPage.getId().equals(LIBRARY_SECTION_ID)) {
			songMedia = getLibrarySongMedia(playingPage, songId, direction);
		} else if (type.equals(SONG_TYPE) || type.equals(ALBUM_TYPE) || type.equals(ARTIST_TYPE) || type.equals(PLAYLIST_TYPE) || type.equals(STATION_TYPE) || type.equals(MIXTAPE_TYPE)) {
			songMedia = getSong(playingPage, songId, direction);

			// Check for no more songs but also if we actually started from a
			// section page. In other words, we wander between artist, album and
			// playlist pages but we only start playback from the 'highest
			// level' package, artist, album or playlist page.
			if (songMedia == null && startedFromSectionPage) {
				// If we launched from a section page, we will try
				// and search for the previous/next song in the section.
				Section parentSection = getPageMgr().getPageIndex().getParentSection(playingPage);
				PageList pages = parentSection.getPages();
				int idx = pages.getPageIndex(playingPage.getId());
				Page targetPage = null;
				while (songMedia == null) {
					// This steps through sibling pages one at a time in the playback direction.
					// The loop ends only when a page yields a song or pages.get runs off either
					// end of the section.
					idx += direction;
					try {
						targetPage = (Page) pages.get(idx);
						try {
							targetPage.load();
						} catch (Exception ee) {
							log.error(new StringBuffer("Couldn't load song page; index - ").append(idx).append("; sectionId - ").append(parentSection.getId()).toString(), ee);
						}
						// With a null song id, getSong returns the first playable song of the
						// sibling page in either direction. Stepping backwards therefore lands on
						// the start of the previous album or artist, not its last song.
						songMedia = getSong(targetPage, null, direction);
					}
					// Ran past either end of the section.
					catch (IndexOutOfBoundsException iae) {
						break;
					}
				}
				if (songMedia != null) {
					playingPage = targetPage;
					selectCurrentTarget(parentSection.getId(), targetPage.getId());
				} else {
					// Clearing the playing page makes the next request start over from whatever
					// page is then displayed.
					playingPage = null;
				}
			}
		} else {
			if (playingPage instanceof SectionPage) {
				List sectionPagesList = ((SectionPage) playingPage).getPageList();
				if (sectionPagesList == null || sectionPagesList.size() == 0)
					return null;
				// A null song id means the first selected row. With no selection the first page of
				// the list is used, because findSonglistPageByID matches any id when pageID is
				// null.
				playingPage = findSonglistPageByID(songId, 0, ((SectionPage) playingPage).getId(), sectionPagesList);
				if (playingPage != null) {
					// From here on, navigation may wander into sibling album, artist and playlist
					// pages of this section, and shuffle is suppressed.
					startedFromSectionPage = true;
					// Once we find the first selected page,
					// clear the song id which made it so.
					songId = null;
				}
			}
			songMedia = getSong(playingPage, songId, direction);
		}

		// The media remembers the page it was taken from as its application context.
		if (songMedia != null)
			songMedia.setAppContext(playingPage);
		return songMedia;
	}

	/**
	 * If there are selections in the browser page, update the song with one of
	 * the selected songs.
	 * 
	 */
	String getSelectedId(Page page, String songId, int direction) {
		String selectedId = null;
		// Only look for selections when there is no pre-defined song id, the
		// direction is current, we're not in shuffle mode, and the page is
		// not a section page other than the package section.
		// Never look for selections on a single song page.
		if (page.getType().equals(SONG_TYPE))
			return null;
		
		// Selections are honoured only for a fresh start: no explicit id, DIRECTION_CURRENT, no
		// shuffle. The page must also be a list page or the library section. Other section pages
		// list album, artist or playlist pages rather than songs.
		if (songId == null && direction == DIRECTION_CURRENT && !getShuffleMode() && ((!(page instanceof SectionPage)) || page.getId().equals(LIBRARY_SECTION_ID))) {
			String[] ids = getSelectedSongs();
			if (ids.length > 0)
				selectedId = ids[0];
		}
		return selectedId;
	}

	/**
	 * Returns the next song in the song list element in the current Media.
	 * 
	 * @param page
	 *            The page that is the current context.
	 * @param songId
	 *            The id of the song within the page to get.
	 * @param direction
	 *            One of the three DIRECTION_XXX values.
	 * @return The new Media with the next song to play.
	 */
	protected Media getSong(Page page, // The page that is the current
									// context.
			String songId, // The id of the song within the page to get.
			int direction) // Find current, or the next/previous from it.
	{
		Media songMedia = null;
		Element thisSongEl = null;
		String artist = null;

		if (page == null) {
			return null;
		}

		List songs = null;

		Document theDoc = page.getPageData();
		synchronized (theDoc) {
			Element rootEl = theDoc.getRootElement();
			Element songPathEl = rootEl.getChild("songURL");
			// A songURL child on the root marks a single song page. List pages instead hold song
			// children.
			if (songPathEl != null) // its a song page instead of a list page.
			{
				thisSongEl = rootEl;
				// A single song page has no neighbours. Only DIRECTION_CURRENT returns its media,
				// and next or previous end playback.
				if (direction == DIRECTION_CURRENT) {
					try {
						return new Media(thisSongEl);
					} catch (InvalidElementException e) {
						log.error(new StringBuffer("Invalid element - ").append(thisSongEl).toString());
					}
				}
				return null;
			} else // An album/artist/play/mix list page
			{
				songs = rootEl.getChildren(SONG_EL);
				String type = rootEl.getAttributeValue("type");
				if (type != null) {
					if (type.equals(ALBUM_TYPE)) {
						Element artistEl = rootEl.getChild("artist");
						if (artistEl != null)
							artist = artistEl.getText().trim();
					} else if (type.equals(ARTIST_TYPE))
						artist = rootEl.getAttributeValue("name");
				}
			}

			Element prevSongEl = null;
			String currentSongId = null;
			Iterator songsIt = songs.iterator();

			// If we are NOT playing in shuffle mode, then select the
			// song based on the direction. If we ARE playing in shuffle
			// mode, then select a random entry.
			if (!getShuffleMode() || startedFromSectionPage) {
				while (songsIt.hasNext()) {
					thisSongEl = (Element) songsIt.next();
					currentSongId = thisSongEl.getAttributeValue("id");

					// With a null song id the first element that makes a valid Media is returned.
					// With an id, elements are skipped until that id, then the neighbour in the
					// given direction is taken.
					if (songId != null) {
						if (!currentSongId.equals(songId)) {
							prevSongEl = thisSongEl;
							continue;
						}

						// Found the id of the currently playing song.
						// Switch to the next or prev song as indicated.
						switch (direction) {
						case DIRECTION_PREV:
							if (prevSongEl != null)
								thisSongEl = prevSongEl;
							else
								return null; // had index of first song and was
												// told to find the prev.
							break;
						case DIRECTION_NEXT:
							if (songsIt.hasNext())
								thisSongEl = (Element) songsIt.next();
							else
								return null; // had index of last song and
												// was told to find the next.
							break;
						case DIRECTION_CURRENT: // Just create a Media with the
												// same song id.
							break;
						}
					}

					try {
						songMedia = new Media(thisSongEl);
						// Let subclasses map the media to its file.
						initAbsolutePath(songMedia);

						// The song element on an album page does not carry
						// the artist.
						if (artist != null)
							songMedia.setArtist(artist);
						break;
					} catch (InvalidElementException e) {
						log.error(new StringBuffer("Invalid element - ").append(thisSongEl).toString());
					}
				} // end of songsIt loop
			}
			else {
				// We are playing in shuffle mode
				ArrayList songList = new ArrayList();
				while (songsIt.hasNext()) {
					songList.add(songsIt.next());
				}
				Element target = getShuffleSong(songList);
				try {
					if (target != null) {
						songMedia = new Media(target);
						// Let subclasses map the media to its file.
						initAbsolutePath(songMedia);
						if (artist != null)
							songMedia.setArtist(artist);
					}
				} catch (InvalidElementException e) {
					log.error(new StringBuffer("Invalid element - ").append(target).toString());
				}
			}
		} // end of synchronized

		return songMedia;
	}

	/**
	 * Hook for adjusting the absolute path of a media; called from
	 * getSong(Page, String, int). This base method does nothing.
	 * 
	 * @param media
	 *            The media about to be played.
	 */
	protected void initAbsolutePath(Media media) {
	}

	/**
	 * Called after a song element has been removed from a playlist page. This
	 * base method does nothing.
	 * 
	 * @param songElement
	 *            The xml song element that was removed.
	 */
	protected void doRemove(Element songElement) {
	}

	/**
	 * Updates a Media obj's UserDefinedURL value.
	 */
	public static void updateUserDefinedTag(Media media) {
		if (media == null) {
			return;
		}

		// Keep only the download site in the user defined URL, or clear it.
		if (media.getUserDefinedURL() != null && media.getUserDefinedURL().indexOf(DOWNLOAD_SITE) != -1) {
			media.setUserDefinedURL(DOWNLOAD_SITE);
		} else {
			media.setUserDefinedURL(EMPTY_STR);
		}
	}

	/**
	 * Returns the song to play from the library section.
	 * 
	 * @param playingPage
	 *            the page being played
	 * @param songId
	 *            The id of the song to be retrieved
	 * @param direction
	 *            One of the DIRECTION_XXX values.
	 */
	protected Media getLibrarySongMedia(Page playingPage, String songId, int direction) {
		Media songMedia = null;
		try {
			if (librarySection == null) {
				librarySection = getSection(playingPage.getId());
			}
			PageList pages = librarySection.getPages();
			Page targetPage = null;
			// Shuffle wins over an explicit song id and direction when the library is played.
			if (pages != null && getShuffleMode()) {
				targetPage = getShuffleSong(pages);
			}
			else if (songId != null && direction == DIRECTION_CURRENT) {
				targetPage = getPageMgr().getPageIndex().getPage(songId);
			} else if (pages != null && pages.size() >= 2 && playingSongMedia == null) {
				// The first page in the list is not a song page; start with
				// the second one.
				targetPage = (Page) pages.get(1);
			} else if (pages != null && (playingSongMedia != null || songId != null)) {
				int targetIndex = 1;
				// Move from the current song's index by the direction; the
				// computed index must not fall below 1.
				int idx = pages.getPageIndex(songId == null ? playingSongMedia.getID() : songId);
				// A song not found, or found at index 0, leaves targetIndex at 1, so the first
				// song is played. Otherwise it moves by the direction: a song at index 3 gives 4
				// for NEXT and 2 for PREV.
				if (idx > 0) {
					targetIndex = idx + direction;
				}

				// Index 0 is never a song, so a step from index 1 backwards (target 0) or past the
				// last page yields no song.
				if (targetIndex >= 1 && targetIndex < pages.size())
					targetPage = (Page) pages.get(targetIndex);
			}
			if (targetPage != null) {
				try {
					targetPage.load();
				} catch (Exception ee) {
					log.error(new StringBuffer("Couldn't load target page; songId - ").append(songId).toString(), ee);
				}
				songMedia = new Media(targetPage.getPageData().getRootElement());
			}
		} catch (Exception e) {
			log.error(new StringBuffer("Couldn't load target page; songId - ").append(songId).toString(), e);
			writeStatus(getMessage(PLAY_SONG_ERROR_KEY));
		}
		return songMedia;
	}

	/**
	 * Adds one or more songs to the clip board.
	 */
	static class CopyAction extends AbstractAction {
		final MusicLibrary library;

		private CopyAction(MusicLibrary library) {
			this.library = library;
		}

		public void actionPerformed(ActionEvent event) {
			// A song page copies itself and a cover page has nothing to copy. A section page needs
			// checked rows. Any other page falls through to copying its selected songs.
			String type = library.getCurrentPage().getType();
			if (type != null && type.equals(SONG_TYPE)) {
				handleCopyOnPage(event);
				return;
			} else if (library.getCurrentPage() instanceof CoverPage) {
				JOptionPane.showMessageDialog(library.getMainFrame(), library.getMessage(NOTHING_COPY_KEY));
				return;
			} else if (library.getCurrentPage() instanceof SectionPage) {
				boolean selections = library.getCheckboxesSelected();
				if (!selections) {
					JOptionPane.showMessageDialog(library.getMainFrame(), library.getMessage(MUST_SELECT_COPY_KEY));
					return;
				}
			}
			library.getGSP().showProgressBar(new Runnable() {
				public void run() {
					List fileList = new ArrayList();
					List mediaList = new ArrayList();

					// Get the selected song ids.
					String[] ids = library.getSelectedSongs();

					String currentPagePath = null;
					Page tmpPage = null;
					Document theDoc = null;
					int count = ids.length;

					// Copy to clip board
					try {
						for (int i = 0; i < count; i++) {
							tmpPage = library.getPage(ids[i]);
							// The page document is cloned, so the clipboard media does not share
							// elements with the live page.
							theDoc = (Document) tmpPage.getPageData().clone();
							currentPagePath = getSongPath(theDoc);
							fileList.add(new File(currentPagePath));
							Media media = new Media(theDoc.getRootElement());
							mediaList.add(media);
						}
						copyToClipboard(fileList, mediaList);
					} catch (Exception e) {
						library.log.error("Error occured when copying", e);
					} finally {
						// The progress bar is hidden in every case, including a failed copy.
						library.getGSP().hideProgressBar(true);
					}
				}
			}, library.getMessage(COPYING_MUSIC_KEY), true);
		}

		final String getSongPath(Document doc) {
			String mp3Path = null;
			synchronized (doc) {
				try {
					Element el = doc.getRootElement();
					el = el.getChild("songURL");
					if (el != null) {
						mp3Path = el.getText();
					}
				} catch (Exception ignoring) {
					// No op
				}
			}
			// songURL holds a generic path, which is turned into a platform path for the clipboard
			// file list.
			return library.fileMapper.genericToPlatform(mp3Path);
		}

		/**
		 * Copies the given song files and their media into the system clip
		 * board.
		 */
		final void copyToClipboard(List fileList, List mediaList) throws Exception {
			Clipboard clipboard = library.getActiveBrowserContainer().getActiveView().getUIComponent().getToolkit().getSystemClipboard();
			clipboard.setContents(new MediaListTransferable(fileList, mediaList), null);
		}

		/**
		 * Handles when the user clicked the copy button on a song page; the
		 * song of the current page is copied.
		 */
		private void handleCopyOnPage(ActionEvent event) {
			library.getGSP().showProgressBar(new Runnable() {
				public void run() {
					List fileList = new ArrayList();
					List mediaList = new ArrayList();
					try {
						Document theDoc = (Document) library.getCurrentPage().getPageData().clone();
						fileList.add(new File(getSongPath(theDoc)));
						mediaList.add(new Media(theDoc.getRootElement()));
						copyToClipboard(fileList, mediaList);
					} catch (Exception e) {
						library.log.error("Error occured when copying", e);
					} finally {
						library.getGSP().hideProgressBar(true);
					}
				}
			}, library.getMessage(COPYING_MUSIC_KEY), true);
		}
	}

	/**
	 * Handles a song, album or playlist paste from the clipboard.
	 */
	private static class PasteAction extends AbstractAction {
		private final MusicLibrary library;

		private PasteAction(MusicLibrary library) {
			this.library = library;
		}

		public void actionPerformed(ActionEvent event) {
			ArrayList fileList = new ArrayList();
			ArrayList originList = new ArrayList();
			Component browserUI = library.getActiveBrowserContainer().getActiveView().getUIComponent();
			try {
				// This method of pasting will only work on section pages.
				if (!(library.getCurrentPage() instanceof SectionPage)) {
					JOptionPane.showMessageDialog(library.getMainFrame(), library.getMessage(SECTION_PASTE_ONLY_KEY));
					return;
				}

				// Sources are tried in order: pasted music components, then a media list, then a
				// plain file list. The first one with content is used.
				List list = CopyPasteUtils.getPepperComponentPasteSources(browserUI);

				// Paste from one or more pepper components.
				if (list != null && list.size() > 0) {
					library.doPasteFromMusicControls(list, fileList, originList);

					if (fileList.size() > 0) {
						// Add the page with the music file.
						MusicAdder adder = library.new MusicAdder(SONG_TYPE, fileList, originList);
						library.getGSP().setProgressBarMax(fileList.size());
						library.getGSP().showProgressBar(adder, null, false);
					}
					library.showSection(LIBRARY_SECTION_ID);
					return;
				} else {
					// Get a media set if there was one.
					list = MusicControls.getPasteTargets(MediaListTransferable.MEDIA_LIST_FLAVOR, browserUI, true);
					if (list != null && list.size() > 0) {
						library.doPasteFromMediaObjects(list, fileList, originList);
						MusicAdder adder = library.new MusicAdder(SONG_TYPE, fileList, originList);
						library.getGSP().setProgressBarMax(list.size());
						library.getGSP().showProgressBar(adder, null, false);
						library.showSection(LIBRARY_SECTION_ID);
						return;
					}
					list = MusicControls.getPasteTargets(MediaListTransferable.FILE_LIST_FLAVOR, browserUI, true);
					if (list != null && list.size() > 0) {
						File[] files = new File[list.size()];
						files = (File[]) list.toArray(files);
						MusicAdder adder = library.new MusicAdder(SONG_TYPE, files);
						library.getGSP().setProgressBarMax(list.size());
						library.getGSP().showProgressBar(adder, null, false);
						library.showSection(LIBRARY_SECTION_ID);
						return;
					}
				}
			} catch (Exception e) {
				library.log.error("Error handling paste action.", e);
			}
		}
	}

	/**
	 * Iterate through all the media and gather the file source and origin
	 * source.
	 * 
	 * @param mediaList
	 *            A list of media objects.
	 * @param fileList
	 *            A list that will be added to with all the file objects.
	 * @param originList
	 *            A list that will be added to; a list of origins.
	 */
	protected void doPasteFromMediaObjects(List mediaList, List fileList, List originList) {
		int size = mediaList.size();
		Media media = null;

		for (int i = 0; i < size; i++) {
			media = (Media) mediaList.get(i);
			String filePath = media.getAbsolutePath();
			fileList.add(new File(filePath));
			URL origin = media.getStreamURL();
			// An empty string stands in for a missing origin so the origin list stays
			// index-aligned with the file list.
			if (origin == null)
				originList.add(EMPTY_STR);
			else
				originList.add(origin.toString());
		}
	}

	/**
	 * Copy the song files of the pasted music controls into the clipboard
	 * music folder and gather the copied files and their origin sources.
	 */
	protected void doPasteFromMusicControls(List compList, List fileList, List originList) {
		MusicControls musicControls = null;
		File songFile = null;

		for (int i = 0; i < compList.size(); i++) {
			PepperComponent pepperComponent = (PepperComponent) compList.get(i);

			if (pepperComponent instanceof MusicControls) {
				musicControls = (MusicControls)pepperComponent;			
				songFile = musicControls.getSongFile();					
				// Songs pasted from music components are copied into data/clipboardMusic under the
				// base directory. Files with the same name map to the same destination.
				File destDir = new File(getBaseDir()+"/data/clipboardMusic");
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				File destFile = new File(destDir, songFile.getName());
				try {
					FileUtils.copyFile(songFile, destFile, 65536);
				} catch (Exception e) {
					log.error(new StringBuffer("Error copying file - ").append(destFile).toString(), e);
					// Skipping here keeps fileList and originList growing together. MusicAdder
					// reads originList.get(i) for fileList entry i, so an unmatched add would give
					// songs the wrong origin.
					continue;
				}
				fileList.add(destFile);
				String origin = musicControls.getStreamURL();
				
				if (origin == null)
					originList.add(EMPTY_STR);
				else
					originList.add(origin);
				
			}
		}
	}

	/**
	 * Inner class for adding songs to the library. It is run on the
	 * progress bar's thread and creates a song page for each file, adding
	 * the song to its album and artist pages.
	 */

	protected class MusicAdder implements FileImporter {
		// The type of Pepper page that will be created during the import
		private String pageType = SONG_TYPE;

		// The list of file to be imported; can be either a File array or
		// List of Files.
		private File[] filesArray;
		private List filesList;
		private List originList;

		/**
		 * count is set by each constructor or setter from the number of files given.
		 */
		int count = 0;

		private String origin;
		// True if the files come from a download rather than from
		// within this program.
		private boolean fromDownload = false;

		// Notified when the page has been created or an error occurred
		private PageChangeListener pageListener = null;

		public MusicAdder(String pageType) {
			this.pageType = pageType;
			filesArray = null;
			filesList = null;
		}

		public MusicAdder(String pageType, File[] files) {
			this(pageType, files, (String)null);
		}

		public MusicAdder(String pageType, File[] files, String origin) {
			this.pageType = pageType;
			filesArray = files;
			filesList = null;
			// count must equal the number of files; run indexes the array and the origin list up
			// to count.
			count = files.length;
			this.origin = origin;
		}

		public MusicAdder(String pageType, List files) {
			this.pageType = pageType;
			filesArray = null;
			filesList = files;
			count = files.size();
		}

		public MusicAdder(String pageType, List files, List origins) {
			this.pageType = pageType;
			filesArray = null;
			filesList = files;
			originList = origins;
			count = files.size();
		}

		/**
		 * Set true if importing a file(s) from downloading or drag &amp; drop.
		 * 
		 * @param state
		 *            true if the import is from outside this program, such as
		 *            from download. Default is false.
		 */
		public void setFromDownload(boolean state) {
			fromDownload = state;
		}

		public void setPageListener(PageChangeListener listener) {
			pageListener = listener;
		}

		public void setFileArray(File[] files) {
			filesArray = files;
			filesList = null;
			count = files.length;
		}

		/**
		 * Giving a list drops any array set before, and count follows the new list.
		 */
		public void setFileList(List/* File */files) {
			filesArray = null;
			filesList = files;
			count = files.size();
		}

		/**
		 * Tells the page listener, if any, that a file was skipped.
		 */
		private void notifySkipped(String path) {
			if (pageListener != null) {
				pageListener.errorOccurred(new Exception(new StringBuffer("Skipped file - ").append(path).toString()));
			}
		}

		public void run() {
			PageChangeEvent pcEvent = null;
			// An adder built without files does nothing, which covers the plain
			// MusicAdder(pageType) constructor until a file array or list is set.
			if (filesArray == null && filesList == null) {
				return;
			}

			// If we've had a cancellation, break out of this here.
			if (CancellableThread.isThreadCancelled()) {
				return;
			}

			List songsPageList = getPageList(LIBRARY_SECTION_ID);
			List albumsPageList = null;
			List artistsPageList = null;
			String pageID = null;
			Page songPage = null;
			Media media = null;
			String absolutePath = null;
			String genericPath = null;
			int skipCount = 0;

			int currSongCount = songsPageList.size();

			// Make sure we have enough capacity for the new pages we're adding
			int newCapacity = currSongCount + count;
			// The library page list is only pre-grown when the total would exceed 50 entries.
			if (newCapacity > 50) {
				setPageListCapacity(LIBRARY_SECTION_ID, newCapacity);
			}

			// Stop here if the import was cancelled.
			if (CancellableThread.isThreadCancelled()) {
				return;
			}
			// When songs are added while the library section is displayed,
			// the js function, addSong(), is called so that the browser is
			// updated instead of having it reloading the entire page for every
			// song.
			JSObject jsObj = null;
			// Songs are pushed to the browser through addSong only when this program is visible
			// and the library section is showing. Otherwise the page is refreshed or left as is
			// after the loop.
			boolean progVisible = getGSP().getVisibleProgram().getPackageId().equals(getPackageId());
			if (progVisible && getCurrentSection().getId().equals(LIBRARY_SECTION_ID)) {
				WebBrowserView view = getBrowserContainer().getView(getCurrentSection().getViewId());
				if (view != null) {
					jsObj = view.getJSObject();
				}
			}

			for (int i = 0; i < count && !CancellableThread.isThreadCancelled(); i++) {
				// A single file has no meaningful progress steps, so the bar runs indeterminate.
				if (count == 1) {
					getGSP().setProgressBarIndeterminate(true);
				} else {
					getGSP().setProgressBarMax(count);
					getGSP().setProgressBarValue(i + 1);
				}
				getGSP().writeStatus(getMessageCatalog().getMessage(ADD_SONG_KEY, i + 1, count), true, false);

				try {
					File file = null;
					String theOrigin = null;

					if (filesArray != null) {
						file = filesArray[i];
					} else {
						file = (File) filesList.get(i);
					}

					// A single origin given to the constructor overrides the origin list.
					// Otherwise originList must hold one entry per file, at the same index.
					if (origin != null) {
						theOrigin = origin;
					} else if (originList != null) {
						theOrigin = (String) originList.get(i);
					}

					absolutePath = file.getPath();
					genericPath = fileMapper.platformToGeneric(absolutePath);
					log.debug(new StringBuffer("Absolute path: ").append(absolutePath).append(", Generic Path: ").append(genericPath).toString());

					if (CancellableThread.isThreadCancelled()) {
						break;
					}

					// If this file is on external storage, copy it into the
					// music folder.
					if (genericPath.startsWith("EXTERNAL")) {

						genericPath = new StringBuffer("Music/").append(file.getName()).toString();

						// Check for a song with this generic path in the
						// package.
						if (findSong(genericPath, songsPageList)) {
							skipCount++;
							notifySkipped(absolutePath);
							pcEvent = null;
							continue;
						}

						absolutePath = fileMapper.genericToPlatformForWrite(genericPath);
						File destFile = new File(absolutePath);

						// see if we're overwriting an existing file
						if (destFile.exists()) {
							writeStatus(getMessage(OVERWRITE_KEY, absolutePath));
						}

						if (CancellableThread.isThreadCancelled()) {
							break;
						}
						// Copy failures are logged inside SecureCopy and stop the import of this file.
						Object copyError = AccessController.doPrivileged(new SecureCopy(file, destFile));
						if (copyError != null) {
							throw (Exception) copyError;
						}

					} else {
						// Check for a song with this generic path in the
						// package.
						if (findSong(genericPath, songsPageList)) {
							notifySkipped(absolutePath);
							pcEvent = null;
							continue;
						}
					}

					// create new page ID
					pageID = conjurePageID(pageType);

					if (CancellableThread.isThreadCancelled()) {
						break;
					}

					// Grab the metadata from the file.
					media = new Media(absolutePath, genericPath);

					// Fall back to generic file metadata if the player
					// cannot read the media.
					if (!thePlayer.getMetadata(media)) {
						getGenericFileMetadata(media);
						if (!thePlayer.getMetadata(media)) {
							log.error(new StringBuffer("Cannot read file: ").append(media.getPath()).toString());
							// Cannot read file.
							++skipCount;
							notifySkipped(absolutePath);
							pcEvent = null;
							continue;
						}
					}

					// This runs before the origin is set, so the user-defined URL is reduced to
					// the download site or cleared for every imported song.
					updateUserDefinedTag(media);

					if (theOrigin != null) {
						media.setStreamURL(theOrigin);
					}

					if (CancellableThread.isThreadCancelled()) {
						break;
					}

					// Creation of the page for the data object.
					pcEvent = new PageChangeEvent(this, pageID, LIBRARY_SECTION_ID);

					// Create page.
					songPage = createNewPage(LIBRARY_SECTION_ID, pageID, "", pageType, media, false, false);

					if (CancellableThread.isThreadCancelled()) {
						// On cancel the page just created is removed again, so no song page is
						// left without its album and artist entries.
						getPageMgr().remove(songPage, false); // Remove the new
																// song page
																// when
																// cancelled.
						break;
					}

					// Check for an album and possibly an album page.
					// Add the song to an album/song list page.
					String albumName = media.getAlbum();
					if ((albumName != null) && (albumName.length() > 0)) {
						// Passing null as the list makes findSonglistPage look up the album
						// section's list on each call. An album page created for an earlier song
						// is then found for the next one.
						addSongToSonglistPage(songPage, albumName, albumsPageList, ALBUMS_SECTION_ID, ALBUM_TYPE, false);
					}

					// Add the song to an artist/song list page.
					String artistName = media.getArtist();
					if ((artistName != null) && (artistName.length() > 0)) {
						addSongToSonglistPage(songPage, artistName, artistsPageList, ARTISTS_SECTION_ID, ARTIST_TYPE, false);
					}

					// Call the js function to add the new song to the display
					if (jsObj != null) {
						try {
							Object[] args = { new String[] { pageID, media.getTitle(), media.getArtist(), media.getAlbum(), media.getGenre() } };
							jsObj.call("addSong", args);
						} catch (Exception e) {
							log.error(e);
						}
					}
				}
				// Catch exceptions from the addition of a single song, but
				// continue supporting addition of other songs.
				catch (Exception e) {
					log.error(new StringBuffer("Couldn't create new song page for - ").append(absolutePath).toString(), e);
					++skipCount;

					// If we have a listener waiting give him the exception and
					// avoid notifying below
					if (pageListener != null) {
						pageListener.errorOccurred(e);
						// After an error the listener gets errorOccurred, not pageCreated. A later
						// song that succeeds sets a fresh event, so pageCreated can still follow.
						pcEvent = null;
					}
				}

				// unload page
				if (songPage != null) {
					songPage.unload();
				}

			} // end for loop

			// Mark the library, album and artist section pages as modified
			try {
				Section section = getSection(LIBRARY_SECTION_ID);
				Page sectionPage = section.getSectionPage();
				getPageMgr().modify(sectionPage, true);
				section = getSection(ALBUMS_SECTION_ID);
				sectionPage = section.getSectionPage();
				getPageMgr().modify(sectionPage, true);
				section = getSection(ARTISTS_SECTION_ID);
				sectionPage = section.getSectionPage();
				getPageMgr().modify(sectionPage, true);
			} catch (Exception e) {
				log.error("Unable to update library page", e);
			}
			writeStatus(EMPTY_STR, true);

			// Refresh the page we're currently looking at (if its
			// album/artist/library)
			// If we have a reference to the js object, then we already added
			// the songs to the display via a call to the js method, otherwise
			// we have to force a refresh of the page.
			boolean needsRefresh = true;
			// Songs already pushed through addSong need no refresh. A download imported while the
			// program is visible refreshes only the library, album or artist section.
			if (jsObj != null) {
				needsRefresh = false;
			}
			// When importing a download while the program is visible, only
			// refresh the library, album and artist sections.
			else if (fromDownload && progVisible) {
				needsRefresh = false;
				String currentSectionId = getCurrentSection().getId();

				if (currentSectionId.equals(LIBRARY_SECTION_ID) || currentSectionId.equals(ALBUMS_SECTION_ID) || currentSectionId.equals(ARTISTS_SECTION_ID)) {
					needsRefresh = true;
				}
			}
			if (needsRefresh) {
				refreshCurrentPage();
			}

			// Tell the user if there were songs skipped and the reason for
			// skipping them.
			if (skipCount > 0 && progVisible) {
				final int theSkipCount = skipCount;
				// MusicAdder runs on the progress bar's thread, so the dialog is posted to the
				// Swing event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(getMainFrame(), getMessage(SKIP_MUSIC_ERROR_KEY, new Integer(theSkipCount).toString()), getMessage(ADD_MUSIC_ERROR_TITLE_KEY), JOptionPane.ERROR_MESSAGE);
					}
				});
			}
			// Fire the page creation, if all has gone well
			if (pageListener != null && pcEvent != null) {
				pageListener.pageCreated(pcEvent);
			}
		}
	}

	/**
	 * Privileged action that copies a music file.
	 */
	class SecureCopy implements PrivilegedAction {
		private File source;
		private File dest;

		SecureCopy(File source, File dest) {
			this.source = source;
			this.dest = dest;
		}

		public Object run() {
			try {
				FileUtils.copyFile(source, dest);
			} catch (Exception e) {
				log.error("Error during copy", e);
				return e;
			}
			return null;
		}
	}

	/**
	 * Action to restore music pages from the deleted section.
	 */
	protected static class RestoreAction extends ProgramAbstractAction {

		final MusicLibrary library;

		public RestoreAction(MusicLibrary library) {
			this.library = library;
		}

		public void actionPerformed(ActionEvent event) {

			if (event instanceof ActionEventWithParams) {
				ActionEventWithParams aep = (ActionEventWithParams) event;
				String[] ids = aep.getParamArray();
				if (ids.length == 0) {
					library.log.error("no page ID(s) passed to restore action");
					return;
				}
				Page thePage;
				for (int i = 0; i < ids.length; i++) {

					thePage = library.getPage(ids[i]);
					Document theDoc = null;
					// Only a page not yet loaded is loaded, and a page that fails to load is
					// skipped. The rest of the ids are still restored.
					if (!thePage.isLoaded()) {
						try {
							theDoc = thePage.load();
						} catch (Exception e) {
							library.log.error("Error loading page to restore", e);
							continue;
						}
					} else {
						theDoc = thePage.getPageData();
					}
					// What are we restoring? Playlist pages get moved back to
					// the playlists section; song pages get moved back to the
					// library and into their album/artist pages.
					if (thePage.getType().equals(PLAYLIST_TYPE)) {
						try {
							library.getPageMgr().move(thePage, library.getSection(PLAYLISTS_SECTION_ID), false);
						} catch (Exception e) {
							library.log.error("Error restoring playlist ", e);
							continue;
						}

					}
					else {
						try {
							if (library.librarySection == null) {
								library.librarySection = library.getSection(LIBRARY_SECTION_ID);
							}
							library.getPageMgr().move(thePage, library.librarySection, false);
						} catch (Exception e) {
							library.log.error("Error restoring music ", e);
							continue;
						}
						// Restore the song to the artist/albums selections.
						synchronized (theDoc) {
							Element rootEl = theDoc.getRootElement();

							Element albumNameEl = rootEl.getChild("album");
							if (albumNameEl != null) {
								String albumName = albumNameEl.getText();
								if (albumName != null && albumName.length() > 0) {
									library.addSongToSonglistPage(thePage, albumName, null, ALBUMS_SECTION_ID, ALBUM_TYPE, true);
								}
							}

							Element artistNameEl = rootEl.getChild("artist");
							if (artistNameEl != null) {
								String artistName = artistNameEl.getText();
								if (artistName != null && artistName.length() > 0) {
									library.addSongToSonglistPage(thePage, artistName, null, ARTISTS_SECTION_ID, ARTIST_TYPE, true);
								}
							}
						} // synchronzed
					}
				}
				// The refresh is posted to the Swing event thread after all ids are handled.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						library.refreshCurrentPage();
					}
				});
			}
		}
	}

	/**
	 * See if a song with this path exists in the given list of songs.
	 * 
	 * @param songPath
	 *            The generic path of the song file to look for.
	 * @param pageList
	 *            The list of songs to look in.
	 * @return boolean True if a song with the path already exists in
	 *          the list, false otherwise.
	 */
	private boolean findSong(String songPath, List pageList) {
		Iterator pagesIt = pageList.iterator();
		Element pageEl = null;
		Element thisSongPathEl = null;
		String thisSongPath = null;

		while (pagesIt.hasNext()) {
			// Get the song path from the page element.
			pageEl = (Element) pagesIt.next();
			thisSongPathEl = pageEl.getChild("songURL");

			if (thisSongPathEl != null) {
				thisSongPath = thisSongPathEl.getText();

				// See if the path matches the one we're looking for; the
				// compare is case-insensitive.
				if (thisSongPath.equalsIgnoreCase(songPath)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Find an existing song list page in the library with the given name.
	 * Note that the list is not synchronized here.
	 * 
	 * @param pageName
	 *            The name of the song list page. Generally this will be the
	 *            artist or album name.
	 * @param sectionID
	 *            The path to the library section to look in.
	 * @param pageList
	 *            The page list for the given section, or null to look it up.
	 * @return Page The Page if a page was found, null otherwise.
	 */
	private Page findSonglistPage(String pageName, String sectionID, List pageList) {
		if (pageList == null) {
			pageList = getPageList(sectionID);
			if (pageList == null) {
				return null;
			}
		}

		Iterator pagesIt = pageList.iterator();
		Element pageEl = null;

		while (pagesIt.hasNext()) {
			pageEl = (Element) pagesIt.next();
			String name = pageEl.getAttributeValue("name");
			// Names match case-insensitively and the first match wins. A loaded page, or null when
			// it cannot be loaded, is returned.
			if (name.equalsIgnoreCase(pageName)) {
				String pageID = pageEl.getAttributeValue("id");

				if (pageID == null) {
					return null;
				}

				Page page = getPage(pageID, sectionID);
				if (!page.isLoaded()) {
					try {
						page.load();
					} catch (Exception e) {
						log.error(new StringBuffer("Couldn't load song page - ").append(pageID).toString(), e);
						return null;
					}
				}

				return page;
			}
		}
		return null;
	}

	/**
	 * Find an existing song list page in the library with the given id.
	 * Note that the list is not synchronized here.
	 * 
	 * @param pageID
	 *            the id is generally a selected song id on the displayed
	 *            SectionPage
	 * @param skipCount
	 *            The number of songs that separate the pageID and the desired
	 *            page.
	 * @param sectionID
	 *            The path to the library section to look in.
	 * @param pageList
	 *            The page list for the given section.
	 * @return Page The Page if a page was found, null otherwise.
	 */
	Page findSonglistPageByID(String pageID, int skipCount, String sectionID, List pageList) {
		if (pageID == null) {
			String[] ids = getSelectedSongs();
			if (ids.length > 0)
				pageID = ids[0];
		}

		Iterator pagesIt = pageList.iterator();
		Element pageEl = null;

		while (pagesIt.hasNext()) {
			pageEl = (Element) pagesIt.next();
			String id = pageEl.getAttributeValue("id");
			// A null id matches the first entry. skipCount then steps further down the list, and
			// running out of entries returns null.
			if (pageID == null || id.equalsIgnoreCase(pageID)) {
				for (int i = 0; i < skipCount; i++) {
					if (!pagesIt.hasNext())
						return null;
					pageEl = (Element) pagesIt.next();
				}
				String pageId = pageEl.getAttributeValue("id");

				Page page = getPage(pageId, sectionID);
				if (!page.isLoaded()) {
					try {
						page.load();
					} catch (Exception e) {
						log.error(new StringBuffer("Couldn't load song page - ").append(pageId).toString(), e);
						return null;
					}
				}

				return page;
			}
		}
		return null;
	}

	/**
	 * Create an album/artist page for given album and return it.
	 * 
	 * @param pageName
	 *            The name of the album/artist.
	 * @param pageType
	 *            The type of page - album/artist
	 * @return Page The new Page if successful, null otherwise.
	 */
	private Page createAlbumArtistPage(Page songPage, String pageName, String pageType, String sectionID) {
		HashMap pageData = new HashMap();

		// If it's an album page, try and grab all the extra info about the
		// album.
		if (pageType.equals(ALBUM_TYPE)) {
			Document theDoc = songPage.getPageData();
			synchronized (theDoc) {
				Element songRootEl = theDoc.getRootElement();
				// Album pages copy artist, year and genre from the song page. The song page must
				// have all three children.
				pageData.put("/page/artist", songRootEl.getChild("artist").getText());
				pageData.put("/page/year", songRootEl.getChild("year").getText());
				pageData.put("/page/genre", songRootEl.getChild("genre").getText());
			}
		}

		String pageId = conjurePageID(pageType);

		// Now create the new page
		try {
			Page page = createNewPage(sectionID, pageId, pageName, pageType, 
					pageData, false, false);
			return page;
		} catch (Exception e) {
			log.error(new StringBuffer("Couldn't create new album/artist page - ").append(pageId).toString(), e);
			return null;
		}
	}

	/**
	 * Either add the new song to the existing list or create a new album/artist
	 * page.
	 * 
	 * @param songPage
	 *            The page containing the newly added song.
	 * @param songlistName
	 *            The name of the song list to add the song to.
	 * @param songlistPageList
	 *            The list of song list pages in the given section
	 * @param sectionID
	 *            The section containing the list.
	 * @param pageType
	 *            The type of the song list page to create, if needed.
	 * @param savePage
	 *            True if the song list page should be saved, false otherwise.
	 */
	private void addSongToSonglistPage(Page songPage, String songlistName, List songlistPageList, String sectionID, String pageType, boolean savePage) {
		if (songlistName == null || songlistName.length() < 1) {
			return;
		}

		// See if the album/artist page already exists.
		Page songlistPage = findSonglistPage(songlistName, sectionID, songlistPageList);

		// We found an album/artist page. Add the song to it.
		if (songlistPage != null) {
			addSongToSonglistPage(songPage, songlistPage, savePage);
		}

		// Create an album/artist page for the song.
		else {
			songlistPage = createAlbumArtistPage(songPage, songlistName, pageType, sectionID);
			if (songlistPage == null) {
				return;
			}

			// We want to add the song to the newly created list.
			songlistPageList = getPageList(sectionID);
			addSongToSonglistPage(songPage, songlistPage, savePage);
		}
	}

	/**
	 * Add an existing song to an album or artist list page.
	 * 
	 * @param songPage
	 *            The page containing the newly added song.
	 * @param songlistPage
	 *            The song list page to add the song to.
	 * @param savePage
	 *            True if the list should be saved, false otherwise.
	 */
	private boolean addSongToSonglistPage(Page songPage, Page songlistPage, boolean savePage) {
		// Load this into memory if it isn't already.
		if (!songPage.isLoaded()) {
			try {
				songPage.load();
			} catch (Exception e) {
				log.error(new StringBuffer("Couldn't load the song page - ").append(songPage.getId()).toString(), e);
				return false;
			}
		}

		Document theDoc = songPage.getPageData();
		synchronized (theDoc) {
			Element songRootEl = theDoc.getRootElement();
			Media media = null;
			try {
				media = new Media(songRootEl);
				return addMediaToSonglistPage(media, songlistPage, songPage.getId(), savePage);
			} catch (Exception e) {
				log.error(new StringBuffer("Couldn't add the media - ").append(media != null ? media.toURL() : null).append("; to the song page - ").append(songPage.getId()).toString(), e);
				return false;
			}
		}
	}

	/**
	 * Add a media as a song element to a song list page, ordered by track
	 * number if it has one.
	 * 
	 * @param media
	 *            The media to be added
	 * @param songlistPage
	 *            The song list page to add it to.
	 * @param pageId
	 *            The id given to the song element.
	 * @param savePage
	 *            True if the list should be saved, false otherwise.
	 */
	protected boolean addMediaToSonglistPage(Media media, Page songlistPage, String pageId, boolean savePage) {
		
		// Make sure the media references a song file or stream.
		String songPath = media.getPath();

		// A song needs a file path or, failing that, a stream path. With neither, nothing is added
		// and false is returned.
		if (songPath == null || songPath.length() < 1)
		{
			songPath = media.getStreamPath();

			if (songPath == null || songPath.length() < 1)
			{
				return false;
			}
		}

		// Create a song element for the song.
		Element songEl = new Element(SONG_EL);
		// On album, artist and playlist pages the song element's id is the song page id. Playback
		// and removal look songs up by it.
		songEl.setAttribute("id", pageId == null ? EMPTY_STR : pageId);

		// Get the XML representation of the media.
		Vector songElements = new Vector();

		// Fill in all the data in the song element - including the path
		// element.
		songElements.addAll(media.toContentList());
		songEl.setContent(songElements);
		Element urlEl = songEl.getChild("songURL");
		if (urlEl != null)
			urlEl.setAttribute(SPACE_ATTR, PRESERVE, Namespace.XML_NAMESPACE);

		int trackNum = 0;
		try {
			String trackNumString = songEl.getChild("trackNumber").getText();
			trackNum = Integer.parseInt(trackNumString);
		} catch (Exception e) {
			// Eat this exception and move on.
		}

		Document theDoc = songlistPage.getPageData();
		synchronized (theDoc) {
			Element rootEl = theDoc.getRootElement();

			// Get the songs of the list page.
			List songs = rootEl.getChildren("song");

			// If we don't have a track number we'll just throw the song into
			// the existing song list. If we do have a track number, we'll need
			// to figure out where in the currently list we should place the new
			// song.
			if (trackNum != 0) {
				Iterator songsIt = null;
				int position = 0;

				// Find position at which to insert the new song.
				for (songsIt = songs.iterator(); songsIt.hasNext();) {
					Element thisSongEl = (Element) songsIt.next();
					if (thisSongEl != null) {
						Element thisTrackEl = thisSongEl.getChild("trackNumber");
						if (thisTrackEl != null) {
							try {
								int thisSongTrackNum = Integer.parseInt(thisTrackEl.getText());
								// The new song goes before the first song with a higher track
								// number. Songs with equal numbers stay ahead of it. Example:
								// tracks 1,3,5 plus a new 4 gives position 2, between 3 and 5.
								// Unparsable track numbers are passed over and still count toward
								// the position.
								if (thisSongTrackNum > trackNum) {
									break;
								}
							} catch (Exception e) {
								// Eat this exception and move on.
							}
						}
					}

					position++;
				}

				// Add the new song to the list.
				songs.add(position, songEl);
			} else {
				// A song without a usable track number, or with track 0, goes to the end of the
				// list.
				songs.add(songEl);
			}
		}

		if (savePage) {
			try {
				songlistPage.save();
			} catch (Exception e) {
				log.error(new StringBuffer("Couldn't save the song list page - ").append(songlistPage.getId()).toString(), e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Remove a song from an album or artist list page.
	 * 
	 * @param songPath
	 *            The full path that identifies the song to be removed.
	 * @param pageName
	 *            The name of the list to remove the song from.
	 * @param sectionID
	 *            The id of the section containing the list.
	 */
	private void removeSongFromPage(String songPath, String pageName, String sectionID) {
		List pageList = null;

		// See if the album/artist page already exists.
		Page page = findSonglistPage(pageName, sectionID, pageList);

		if (page == null) {
			return;
		}

		Document theDoc = page.getPageData();
		synchronized (theDoc) {
			Element rootEl = theDoc.getRootElement();

			// Get the songs in this list page.
			List songs = rootEl.getChildren("song");

			// Find the song to be removed.
			Iterator songsIt = songs.iterator();
			Element thisSongEl = null;
			Element pathEl = null;
			while (songsIt.hasNext()) {
				// Get the song path from the song element.
				thisSongEl = (Element) songsIt.next();
				if (thisSongEl == null)
					continue;

				pathEl = thisSongEl.getChild("songURL");
				if (pathEl == null)
					continue;

				if (pathEl.getText().equalsIgnoreCase(songPath)) {
					// Found the song element. Remove it and save the page.
					songs.remove(thisSongEl);
					break;
				}
			}

			try {
				// If there are still songs in the album page save it - other
				// wise remove it.
				if (!songs.isEmpty()) {
					page.save();
				} else {
					getPageMgr().remove(page, false);
				}
			} catch (Exception e) {
				String logMsg = null;
				if (!songs.isEmpty()) {
					logMsg = new String("Couldn't save song page - ");
				} else {
					logMsg = new String("Couldn't delete empty song page - ");
				}

				log.error(new StringBuffer(logMsg).append(page.getId()).toString(), e);
			}
		}
	}

	/**
	 * Returns the list of pages in the given section. This must be synchronized
	 * by the caller in order to prevent ConcurrentModificationException when
	 * modifying the list.
	 * 
	 * @param sectionID
	 *            The section to return the list for.
	 * @return List The list for the given section, null if there is none.
	 */
	private List getPageList(String sectionID) {
		Section section = getSection(sectionID);

		// A missing section, or one without a section page, yields null.
		SectionPage sectionPage = (section != null) ? section.getSectionPage() : null;
		return (sectionPage != null) ? sectionPage.getPageList() : null;
	}

	/**
	 * Expand the total list capacity to accomodate many new members.
	 * 
	 * @param sectionID
	 *            The section for the list being expanded.
	 * @param newCapacity
	 *            The new capacity
	 */
	private void setPageListCapacity(String sectionID, int newCapacity) {
		Section section = getSection(sectionID);
		PageList pages = section.getPages();

		synchronized (pages) {
			pages.ensureCapacity(newCapacity);
		}
	}

	/**
	 * Keep track of any page that is currently playing when it is displayed.
	 * This is used to keep song in the page that is displayed in sync with any
	 * song currently playing.
	 * 
	 * @param event
	 *            The page change event
	 */
	public void pageDisplayed(final PageChangeEvent event) {
		// Handle the default tasks
		super.pageDisplayed(event);

		// The selection update runs on its own thread, so it may finish after the rest of this
		// method.
		Thread t = new Thread(new Runnable() {
			public void run() {
				// Check and see if we have a song currently playing or paused
				int state = thePlayer.getState();
				Media media = playingSongMedia;
				Page playing = playingPage;
				if (media != null && playing != null && (state == 0 || state == 1)) {
					Page thePage = event.getPage();
					String id = thePage.getId();

					// On album, artist or playlist sections the row of the playing page is
					// highlighted. On the library section and on list pages the playing song
					// itself is highlighted.
					if (thePage instanceof SectionPage && !id.equals(LIBRARY_SECTION_ID)) {
						selectCurrentTarget(id, playing.getId());
					} else {
						selectCurrentSong(media);
					}

				}
				if (state == 2 && playingSongMedia == media && playingPage == playing) {
					playingPage = null;
					playingSongMedia = null;
				}
			}
		});
		t.start();

		Page page = event.getPage();
		Document theDoc = page.getPageData();
		synchronized (theDoc) {
			Element rootEl = theDoc.getRootElement();
			Element songPathEl = rootEl.getChild("songURL");

			// Remember the displayed song page along with its album and
			// artist, so changes to it can be kept in sync with the album
			// and artist pages.
			if (songPathEl != null) {
				displayedSongPageID = page.getId();

				Element albumNameEl = rootEl.getChild("album");
				if (albumNameEl != null) {
					displayedSongAlbumName = albumNameEl.getText();
				}

				Element artistNameEl = rootEl.getChild("artist");
				if (artistNameEl != null) {
					displayedSongArtistName = artistNameEl.getText();
				}
			} else {
				// Only song pages are tracked. For any other page the id is cleared and the album
				// and artist names are left as they were.
				displayedSongPageID = null;
			}
		}
	}

	/**
	 * Keep in sync when a page is removed.
	 * 
	 * @param event
	 *            The page change event
	 */
	public void pageRemoved(PageChangeEvent event) {
		String sectionID = event.getSection().getId();
		// Pages moved into data/Deleted were already detached from album and artist pages in
		// pageMoved. Removal from there only deletes the media file, and only on PadOS.
		if (sectionID.equals("data/Deleted")) {
			// On PadOS also delete the song's media file.
			if (Env.isPadOS()) {
				// Delete extra media file
				deleteExternalFiles(event);
			}
		} else {
			finishDelete(event);
		}
		// Handle the default tasks
		super.pageRemoved(event);
	}

	/**
	 * Keep in sync when a page is moved. Only pages moved into the deleted
	 * section are handled - song pages are removed from their album and
	 * artist pages.
	 * 
	 * @param event
	 *            The page change event
	 */
	public void pageMoved(PageChangeEvent event) {
		String newSectionID = event.getNewSection().getId();
		if (newSectionID.equals("data/Deleted")) {
			finishDelete(event);
		}
		// Handle the default tasks
		super.pageMoved(event);
	}

	private void finishDelete(PageChangeEvent event) {

		Page page = event.getPage();
		String pageId = page.getId();
		Document theDoc = page.getPageData();

		synchronized (theDoc) {
			Element rootEl = theDoc.getRootElement();
			Element songPathEl = rootEl.getChild("songURL");

			// If we've removed a song page then it must be removed from it's
			// album and/or artist pages.
			if (songPathEl != null) {
				String songPath = songPathEl.getText();

				Element albumNameEl = rootEl.getChild("album");
				if (albumNameEl != null) {
					removeSongFromPage(songPath, albumNameEl.getText(), ALBUMS_SECTION_ID);
				}

				Element artistNameEl = rootEl.getChild("artist");
				if (artistNameEl != null) {
					removeSongFromPage(songPath, artistNameEl.getText(), ARTISTS_SECTION_ID);
				}

			}
		}
		// Forget the deleted page in the shuffle history.
		if (recentShuffleSongs != null) {
			synchronized (recentShuffleSongs) {
				recentShuffleSongs.remove(pageId);
			}
		}
	}

	private void deleteExternalFiles(PageChangeEvent event) {
		// Delete extra media file
		Page page = event.getPage();
		Document theDoc = page.getPageData();
		synchronized (theDoc) {
			Element rootEl = theDoc.getRootElement();
			// Determine the full file path name of the song
			String songPath = rootEl.getChildText("songURL");
			if (songPath != null) {
				String absPath = fileMapper.genericToPlatform(songPath);
				// Delete the song's file if it exists.
				File songFile = new File(absPath);
				if (songFile.exists()) {
					songFile.delete();
				}
			}
		}
	}

	/**
	 * Keep in sync when a page is modified. Song pages can be contained in a
	 * number of other pages including one album, one artist, and one or more
	 * playlists.
	 * 
	 * @param event
	 *            The page change event
	 */
	public void pageModified(PageChangeEvent event) {
		Page page = event.getPage();

		// If this is the currently displayed song then its artist and/or
		// album name may have changed.
		if (displayedSongPageID != null && displayedSongPageID.equals(page.getId())) {
			Document theDoc = page.getPageData();
			synchronized (theDoc) {

				Element rootEl = theDoc.getRootElement();
				Element songPathEl = rootEl.getChild("songURL");

				if (songPathEl != null) {
					String songPath = songPathEl.getText();
					String albumName = EMPTY_STR;
					String artistName = EMPTY_STR;

					Element albumNameEl = rootEl.getChild("album");
					if (albumNameEl != null) {
						albumName = albumNameEl.getText();
					}

					Element artistNameEl = rootEl.getChild("artist");
					if (artistNameEl != null) {
						artistName = artistNameEl.getText();
					}

					// If either the artist or album name has changed, then
					// remove the song from its previous album and we'll end up
					// placing it in the new album. Ditto for the artist.
					// removeSongFromPage will clean up things including
					// removing an album/artist page that has become empty
					// while addSongToSonglistPage will create a new page if
					// needed.
					if (!albumName.equals(displayedSongAlbumName) || !artistName.equals(displayedSongArtistName)) {
						removeSongFromPage(songPath, displayedSongAlbumName, ALBUMS_SECTION_ID);
						addSongToSonglistPage(page, albumName, null, ALBUMS_SECTION_ID, ALBUM_TYPE, true);
						displayedSongAlbumName = albumName;

						removeSongFromPage(songPath, displayedSongArtistName, ARTISTS_SECTION_ID);
						addSongToSonglistPage(page, artistName, null, ARTISTS_SECTION_ID, ARTIST_TYPE, true);
						displayedSongArtistName = artistName;
					}
				}
			}
		}
		// Handle the default tasks
		super.pageModified(event);
	}

	/**
	 * An Action to act when user clicks on 'Add to playlist' button. It
	 * shows a popup menu of the playlists and adds the selected songs to the
	 * chosen one.
	 */
	private static class AddToPlaylistAction extends ProgramAbstractAction {

		JMenuItem newMenuItem;
		private final MusicLibrary library;

		private AddToPlaylistAction(MusicLibrary library) {
			this.library = library;
			newMenuItem = null;
		}

		// Need to provide the section name and the page type for the 'add to'
		// and 'new' items, according to the type of playlist being used.
		String getSectionName() {
			return PLAYLISTS_SECTION_ID;
		}

		String getPath() {
			return "playlist/" + PLAYLISTS_SECTION_ID;
		}

		String getNew() {
			return library.getMessage(NEW_PLAYLIST_KEY);
		}

		String getType() {
			return PLAYLIST_TYPE;
		}

		public void actionPerformed(ActionEvent ae) {
			Object source = ae.getSource();

			// The same action serves the toolbar button, which builds and shows the menu, and the
			// menu items, whose events carry the JMenuItem as source.
			if (!(source instanceof JMenuItem)) {
				// Build the menu: add labels for all the playlist pages in
				// the data/playlists section, followed by a "New Playlist..."
				// option.

				JPopupMenu popup = new JPopupMenu();

				List pageList = library.getPageList(getSectionName());
				Iterator pagesIt = pageList.iterator();
				while (pagesIt.hasNext()) {
					Element pageEl = (Element) pagesIt.next();
					String name = pageEl.getAttributeValue("name");
					if (name != null && name.length() > 0) {
						JMenuItem menuItem = new JMenuItem(name);
						menuItem.addActionListener(this);
						popup.add(menuItem);
					}
				}

				if (popup.getComponentCount() > 0) {
					popup.addSeparator();
				}

				// newMenuItem is kept so a click on it can be told apart from a playlist that
				// happens to share its label.
				newMenuItem = new JMenuItem(getNew());
				newMenuItem.addActionListener(this);
				popup.add(newMenuItem);

				// The parameter, when given, is "x,y" relative to the browser component, e.g.
				// "120,45". A missing or malformed one keeps these defaults and is logged.
				int x = 200, y = 40; // Default coordinates if there is no
										// argument string
				if (ae instanceof ActionEventWithParams) {
					ActionEventWithParams aep = (ActionEventWithParams) ae;
					String param = aep.getParam();
					try {
						int sep = param.indexOf(',');
						x = Integer.parseInt(param.substring(0, sep));
						y = Integer.parseInt(param.substring(sep + 1));
					} catch (Exception e) {
						library.log.error("Couldn't parse x,y position for popup menu.", e);
					}
				}
				popup.show(library.getActiveBrowserContainer().getActiveView().getUIComponent(), x, y);

			} else {
				JMenuItem menuItem = (JMenuItem) source;
				String menuItemText = menuItem.getText();
				int songsAdded = -1;
				if (menuItem == newMenuItem) {

					String pageID = library.conjurePageID(getType());
					Page thePage = null;

					int selectedCount = library.getSelectedSongs().length;

					// Only create the new playlist if songs are selected.
					if (selectedCount > 0) {
						try {
							thePage = library.createNewPage(getSectionName(), pageID, EMPTY_STR, // Let user set playlist name later.
									getType(), null, false);

						} catch (Exception e) {
							library.log.error("Exception thrown creating playlist page.", e);
							JOptionPane.showMessageDialog(library.getMainFrame(), library.getMessage(CREATE_PLAYLIST_ERR_KEY), library.getMessage(CREATE_PLAYLIST_TITLE_ERR_KEY), JOptionPane.ERROR_MESSAGE);
							return;
						}
						// The new page has been created.
						songsAdded = library.addSelectedSongsToPlaylist(thePage, getSectionName());
					}

				} else {
					// Playlists are found by name, case-insensitively. The first page with that
					// name wins.
					songsAdded = library.addSelectedSongsToPlaylist(menuItemText, getSectionName());
				}
				if (songsAdded == -1) {
					JOptionPane.showMessageDialog(library.getMainFrame(), library.getMessage(SELECT_ADD_SONGS_KEY), library.getMessage(NO_CHECKS_TITLE_KEY), JOptionPane.PLAIN_MESSAGE);
				}
			}
		}
	}

	/**
	 * An Action to act when user clicks on a playlist item ordering popup.
	 */
	private static class ModifyPlaylistPopupAction extends ProgramAbstractAction {

		String pageID;
		PopupMenuAction popupMenuAction;
		private final MusicLibrary library;

		public ModifyPlaylistPopupAction(MusicLibrary library) {
			this.library = library;
			pageID = null;
			popupMenuAction = null;

			JPopupMenu popup = new JPopupMenu();
			JMenuItem upMenuItem = new JMenuItem(library.getMessage(MOVE_UP_KEY));
			upMenuItem.addActionListener(new ReorderPlaylistUpPopupAction(this));
			popup.add(upMenuItem);
			JMenuItem downMenuItem = new JMenuItem(library.getMessage(MOVE_DOWN_KEY));
			downMenuItem.addActionListener(new ReorderPlaylistDownPopupAction(this));
			popup.add(downMenuItem);
			JMenuItem removeMenuItem = new JMenuItem(library.getMessage(REMOVE_KEY));
			removeMenuItem.addActionListener(new RemovePlaylistEntryPopupAction(this));
			popup.add(removeMenuItem);

			popupMenuAction = new PopupMenuAction("ModifyPlaylist", popup);
		}

		public void actionPerformed(ActionEvent ae) {
			String param = null;

			// The parameter to this action comprises the page ID, a comma, and
			// the x,y coordinates. Do some string manipulation to get separate
			// strings that can be passed to different Actions.
			try {
				// The parameter is "pageID,x,y". For example "data/song123,120,45" sets pageID to
				// "data/song123", and the event is rewritten to "120,45" for the popup menu.
				ActionEventWithParams aep = (ActionEventWithParams) ae;
				param = aep.getParam();
				int sep = param.indexOf(',');
				// The menu item actions read owner.pageID when an item is picked, so they act on
				// the entry the popup was last opened for.
				pageID = param.substring(0, sep);
				aep.setParam(param.substring(sep + 1));
			} catch (Exception e) {
				library.log.error(new StringBuffer("Invalid event parameter - ").append(param).toString(), e);
			}

			popupMenuAction.actionPerformed(ae);
		}

		/**
		 * Inner class to handle menu item selections. First saves the current
		 * page; then takes action on the selected entry.
		 */
		private static class ReorderPlaylistUpPopupAction extends ProgramAbstractAction {

			private final ModifyPlaylistPopupAction owner;

			private ReorderPlaylistUpPopupAction(ModifyPlaylistPopupAction owner) {
				this.owner = owner;
			}

			public void actionPerformed(ActionEvent ae) {
				// The current page is saved before the playlist is changed. The reorder saves the
				// playlist page and refreshes the display.
				if (!owner.library.saveDataHandleErrors()) {
					owner.library.log.error("ReorderPage/Up - error saving current page.");
				}
				owner.library.reorderPlaylist(DIRECTION_PREV, owner.pageID);
			}
		}

		private static class ReorderPlaylistDownPopupAction extends ProgramAbstractAction {

			private final ModifyPlaylistPopupAction owner;

			private ReorderPlaylistDownPopupAction(ModifyPlaylistPopupAction owner) {
				this.owner = owner;
			}

			public void actionPerformed(ActionEvent ae) {
				if (!owner.library.saveDataHandleErrors()) {
					owner.library.log.error("ReorderPage/Down - error saving current page.");
				}
				owner.library.reorderPlaylist(DIRECTION_NEXT, owner.pageID);

			}
		}

		private static class RemovePlaylistEntryPopupAction extends ProgramAbstractAction {

			private final ModifyPlaylistPopupAction owner;

			private RemovePlaylistEntryPopupAction(ModifyPlaylistPopupAction owner) {
				this.owner = owner;
			}

			public void actionPerformed(ActionEvent ae) {
				if (!owner.library.saveDataHandleErrors()) {
					owner.library.log.error("Removing playlist entry - error saving current page.");
				}
				owner.library.removeFromPlaylist(new String[] { owner.pageID });
			}
		}
	}

	void selectCurrentSong(Media songMedia) {
		// Nothing to select if no media is given.
		if (songMedia == null)
			log.error("Current media is null, cannot select");
		else {

			// playingPage must be set when a media is given. Song pages have no list to highlight.
			String type = playingPage.getType();
			if (type != null && !playingPage.getType().equals(SONG_TYPE)) {
				JSObject js = getActiveBrowserContainer().getActiveView().getJSObject();
				js.call("updateSelection", songMedia.getID());
			}
		}
	}

	void selectCurrentTarget(String sectionId, String pageId) {
		// The highlight is sent only while the given section is the page on screen.
		if (getCurrentPage().getId().equals(sectionId)) {
			JSObject js = getActiveBrowserContainer().getActiveView().getJSObject();
			js.call("updateSelection", pageId);
		}
	}

	String[] getSelectedSongs() {

		JSObject js = getActiveBrowserContainer().getActiveView().getJSObject();
		JSObject results = (JSObject) js.call("findSelectedPages", null);

		// The JavaScript array's string form joins its elements with commas.
		// "data/song1,data/song2" with length 2 gives two ids.
		String idlist = results.toString();
		// JavaScript numbers arrive as Double, so the length is converted before sizing the array.
		int len = ((Double) results.getMember("length")).intValue();
		StringTokenizer st = new StringTokenizer(idlist, ",");

		int i = 0;
		String[] ids = new String[len];
		while (st.hasMoreTokens()) {
			ids[i++] = st.nextToken();
		}

		return ids;
	}

	/**
	 * Add the selected songs to the given playlist.
	 * 
	 * @param playlist
	 *            The playlist page, or the name of the playlist to add the
	 *            songs to.
	 * @param sectionName
	 *            The section containing the playlist to be added to.
	 * @return int The number of songs added to the playlist or -1 if no songs
	 *          were selected.
	 */
	private int addSelectedSongsToPlaylist(Object playlist, String sectionName) {
		Page playlistPage = null;

		String[] ids = getSelectedSongs();
		int size = ids.length;

		// If there are no selected rows do nothing.
		if (size == 0) {
			// -1 means nothing was selected and 0 means the playlist could not be found or saved.
			// Callers show the selection message only for -1.
			return -1;
		}

		List playlistsList = null;
		if (playlist instanceof String) {
			// Find the playlist page for the given name.
			playlistPage = findSonglistPage((String) playlist, sectionName, playlistsList);
		} else {
			playlistPage = (Page) playlist;
		}

		if (playlistPage == null) {
			log.error(new StringBuffer("Playlist page ").append(playlist).append(" not found").toString());
			return 0;
		}
		// Add the selected songs to the playlist page.
		int count = 0;
		for (int i = 0; i < size; i++) {
			Page songPage = getPage(ids[i]);
			if (songPage != null && addSongToSonglistPage(songPage, playlistPage, false)) {
				count++;
			}
		}
		// The playlist is saved once after all songs are added. Each addition passes savePage
		// false.
		try {
			// Save the playlist page.
			playlistPage.save();
		} catch (final Exception e) {
			log.error("Unable to save playlist page", e);
			return 0;
		}
		if (count > 0) {
			showSection(sectionName);
			log.debug("Showing page...");
			showPage(playlistPage);
		}
		return count;
	}

	/**
	 * An Action called by pressing the "Remove from playlist" button
	 * (in a playlist page).
	 */
	private static class RemoveFromPlaylistAction extends ProgramAbstractAction {

		private final MusicLibrary library;

		private RemoveFromPlaylistAction(MusicLibrary library) {
			this.library = library;
		}

		public void actionPerformed(ActionEvent ae) {
			// Remove the selected songs from the playlist page.
			String[] ids = library.getSelectedSongs();
			int size = ids.length;
			// If there are no selected rows then do nothing.
			if (size == 0) {
				JOptionPane.showMessageDialog(library.getMainFrame(), library.getMessage(SELECT_REMOVE_SONGS_KEY), library.getMessage(NO_CHECKS_TITLE_KEY), JOptionPane.PLAIN_MESSAGE);
				return;
			}
			library.removeFromPlaylist(ids);
		}
	}

	/**
	 * Removes the songs with the given ids from the current playlist page.
	 */
	private void removeFromPlaylist(String[] ids) {
		Page playlistPage = getCurrentPage();
		Document theDoc = playlistPage.getPageData();

		synchronized (theDoc) {
			List songs = theDoc.getRootElement().getChildren(SONG_EL);

			for (int i = 0; i < ids.length; i++) {
				Iterator songsIt = songs.iterator();
				while (songsIt.hasNext()) {
					Element thisSongEl = (Element) songsIt.next();

					String thisID = thisSongEl.getAttributeValue("id");
					if (thisID.equals(ids[i])) {
						// The removal is followed by break, so the iterator is never advanced
						// after its list changed. A new iterator is made for each id, and only the
						// first entry with a given id is removed.
						songs.remove(thisSongEl);

						// Let subclasses react to the removal
						doRemove(thisSongEl);
						break;
					}
				}
			}
		}

		try {
			playlistPage.save();
		} catch (Exception e) {
			log.error(new StringBuffer("Error saving playlist page - ").append(playlistPage.getId()).toString(), e);
			return;
		}
		refreshCurrentPage();
	}

	/**
	 * An Action called by pressing the "Move up" button (in a
	 * playlist page).
	 */
	private static class ReorderPlaylistUpAction extends ProgramAbstractAction {

		private final MusicLibrary library;

		private ReorderPlaylistUpAction(MusicLibrary library) {
			this.library = library;
		}

		public void actionPerformed(ActionEvent ae) {
			library.reorderPlaylist(DIRECTION_PREV, ((ActionEventWithParams) ae).getParam());
		}
	}

	/**
	 * An Action called by pressing the "Move down" button (in a
	 * playlist page).
	 */
	private static class ReorderPlaylistDownAction extends ProgramAbstractAction {

		private final MusicLibrary library;

		private ReorderPlaylistDownAction(MusicLibrary library) {
			this.library = library;
		}

		public void actionPerformed(ActionEvent ae) {
			library.reorderPlaylist(DIRECTION_NEXT, ((ActionEventWithParams) ae).getParam());
		}
	}

	/**
	 * Moves a song up or down within the current playlist page.
	 * 
	 * @param direction
	 *            DIRECTION_PREV or DIRECTION_NEXT
	 * @param id
	 *            id of song to move
	 */
	private void reorderPlaylist(int direction, String id) {
		Page playlistPage = getCurrentPage();
		Document theDoc = playlistPage.getPageData();

		synchronized (theDoc) {
			List songs = theDoc.getRootElement().getChildren(SONG_EL);
			Iterator songsIt = songs.iterator();
			while (songsIt.hasNext()) {
				Element thisSongEl = (Element) songsIt.next();

				String thisID = thisSongEl.getAttributeValue("id");
				if (!thisID.equals(id)) {
					continue;
				}

				int thisIndex = songs.indexOf(thisSongEl);

				// Already the first song
				if (thisIndex == 0 && direction == DIRECTION_PREV) {
					return;
				}

				// Already the last song
				if (thisIndex == songs.size() - 1 && direction == DIRECTION_NEXT) {
					return;
				}

				songs.remove(thisSongEl);
				// The index is taken before removal, so moving down inserts past the former
				// neighbour. Example: [A,B,C,D] with B moved down becomes [A,C] + B at 2 =
				// [A,C,B,D]. Moving up from index 2 puts the song at 1.
				songs.add(thisIndex + direction, thisSongEl);
				break;
			}
		}

		try {
			playlistPage.save();
		} catch (Exception e) {
			log.error(new StringBuffer("Error saving playlist page - ").append(playlistPage.getId()).toString(), e);
			return;
		}

		refreshCurrentPage();
	}

	/**
	 * Fills in basic metadata from the file when the player couldn't read
	 * the file's metadata.
	 * 
	 * @param fileMedia
	 */
	protected void getGenericFileMetadata(Media fileMedia) {
		File file = new File(fileMedia.getAbsolutePath());
		if (file != null) {
			fileMedia.setTitle(file.getName());
			fileMedia.setFileSize((int) file.length());
		}
	}

	/* *********************************************************************** * 
	 * Implementation of the DataExporter interface * * * *********************************************************************** 
	 */

	/**
	 * Returns the types of pages supported by this program.
	 * 
	 * @return List A list of strings where each string is a type of page
	 *         supported by this program.
	 */
	public List getTypes() {
		ArrayList ret = new ArrayList();

		// Create and return the list of supported item types
		ret.add(ALBUMS_TYPE);

		ret.add(ARTISTS_TYPE);

		ret.add(PLAYLISTS_TYPE);

		ret.add(SONGS_TYPE);

		return ret;
	}

	/**
	 * Does an 'xpath' expression query on the type of page requested.
	 * 
	 * Return a list of pages of given type that match all of the terms in the
	 * expression.
	 * 
	 * @param type
	 *            The type of item to search for - must be one of the items
	 *            returned from getTypes().
	 * @param expression
	 *            A query expression.
	 * @return A possibly zero-length list of copies of the items matching all
	 *         the terms in the query expression.
	 */
	public List findPages(String type, String expression) {
		if (type == null) {
			throw new IllegalArgumentException("type must not be null");
		}

		SectionPage sectionPage = null;
		if (expression == null) {
			expression = EMPTY_STR;
		}

		// Find the appropriate root section
		if (type.equals(ALBUMS_TYPE)) {
			sectionPage = getSectionPage(ALBUMS_SECTION_ID);
			// This will look at data in 'section' element.
			if (!expression.trim().equals(EMPTY_STR)) {
				// A non-empty query is scoped to the section element and joined to the type
				// filter. Albums with "page[@name='X']" become "section/page[@name='X'] &
				// section/page[@type='album']". An empty query uses the type filter alone.
				expression = new StringBuffer("section/").append(expression).append(" & ").toString();
			}
			// This will look at data in the 'page' elements inside 'section'
			// element.
			expression = new StringBuffer(expression).append("section/page[@type='album']").toString();
		} else if (type.equals(ARTISTS_TYPE)) {
			sectionPage = getSectionPage(ARTISTS_SECTION_ID);
			// This will look at data in 'section' element.
			if (!expression.trim().equals(EMPTY_STR)) {
				expression = new StringBuffer("section/").append(expression).append(" & ").toString();
			}
			// This will look at data in the 'page' elements inside 'section'
			// element.
			expression = new StringBuffer(expression).append("section/page[@type='artist']").toString();
		} else if (type.equals(PLAYLISTS_TYPE)) {
			sectionPage = getSectionPage(PLAYLISTS_SECTION_ID);
			// This will look at data in 'section' element.
			if (!expression.trim().equals(EMPTY_STR)) {
				expression = new StringBuffer("section/").append(expression).append(" & ").toString();
			}
			// This will look at data in the 'page' elements inside 'section'
			// element.
			expression = new StringBuffer(expression).append("section/page[@type='playlist']").toString();
		} else if (type.equals(SONGS_TYPE)) {
			sectionPage = getSectionPage(LIBRARY_SECTION_ID);
			// This will look at data in the 'packageList' element
			if (!expression.trim().equals(EMPTY_STR)) {
				expression = new StringBuffer("packageList/").append(expression).append(" & ").toString();
			}
			// This will look at data in the 'page' elements inside
			// 'packageList' element.
			expression = new StringBuffer(expression).append("packageList/page[@type='song']").toString();
		} else {
			throw new IllegalArgumentException("type must be one of the values defined by getTypes()");
		}

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer("expression: ").append(expression).toString());
		}
		Document pageData = sectionPage.getPageData();
		List ret = null;

		synchronized (pageData) {
			// Do the search on the section page's document
			List nodes = JDOMUtils.findNodes(sectionPage.getPageData(), expression);

			// Make a copy of each node (sub-tree) found in the search.
			ret = new ArrayList(nodes.size());
			Iterator nodeIter = nodes.iterator();
			while (nodeIter.hasNext()) {
				Content node = (Content) nodeIter.next();
				// Matches are cloned, so callers can change the returned nodes without touching
				// the section page data.
				ret.add(node.clone());
			}
		}
		return ret;
	}

	/**
	 * Returns an InputStream for the file of the given generic filespec.
	 * 
	 * @param filespec
	 *            The generic path of the file.
	 * @return InputStream The InputStream from which to obtain the file data,
	 *         or null if the file couldn't be opened.
	 */
	public InputStream getInputStream(String filespec) {
		InputStream ret = null;
		// A file that cannot be opened yields null, not an exception.
		String genericPath = fileMapper.genericToPlatform(filespec);
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer("filespec: ").append(filespec).append(", generic path: ").append(genericPath).toString());
		}
		try {
			ret = new FileInputStream(new File(genericPath));
		} catch (IOException e) {
			log.error(new StringBuffer("Couldn't create FileInputStream for generic path - ").append(genericPath).toString(), e);
		}

		return ret;
	}

	/**
	 * Creates a new page and populates it with initial data.
	 * 
	 * @param data
	 *            A File instance that contains the data in the form that was
	 *            uploaded from the originating client.
	 * @param metadata
	 *            A list of NameValue metadata originating from the sender;
	 *            the referer and origin values are read.
	 * @param pageListener
	 *            The listener to be notified when the page has been created.
	 * @throws Exception
	 *             Any error creating the page.
	 */
	public void createPage(Object data, List metadata, PageChangeListener pageListener) throws Exception {
		if (data == null) {
			throw new IllegalArgumentException("data must not be null");
		}

		File file = null;

		if (data instanceof File) {
			file = (File) data;
		}
		// Restricting the incoming type to File catches potential errors
		// early.
		else {
			throw new IllegalArgumentException("data must be a java.io.File");
		}
		String referer = null;
		String origin = null;

		NameValue nv = null;
		// metadata must not be null. Only the referer and origin entries are read, and a later
		// duplicate overrides an earlier one.
		for (int i = 0; i < metadata.size(); i++) {
			nv = (NameValue) metadata.get(i);
			if (nv.getName().equals(METADATA_REFERER)) {
				referer = (String) nv.getValue();
			} else if (nv.getName().equals(METADATA_ORIGIN)) {
				origin = (String) nv.getValue();
			}
		}

		List types = getSupportedFileTypes();
		int size = types.size();
		String type = null;
		boolean isMusicFile = false;
		for (int i = 0; i < size; i++) {
			type = (String) types.get(i);
			// Extensions are matched case-sensitively with a leading dot. Type "mp3" accepts
			// "a.mp3" but not "a.MP3".
			if (file.getName().endsWith(new StringBuffer(".").append(type).toString())) {
				isMusicFile = true;
				break;
			}
		}
		if (!isMusicFile) {
			// Not a music file; try reading it as a playlist.
			String pageID = null;
			try {
				// A file without a supported extension is read as a playlist. A playlist with no
				// songs is reported as an invalid file.
				List songList = NetPlaylist.extractSongList(file);
				if (songList == null || songList.size() <= 0) {
					// Neither a music file nor a playlist.
					JOptionPane.showMessageDialog(getMainFrame(), getMessage(INVALID_FILE_KEY), getMessage(INVALID_FILE_TITLE_KEY), JOptionPane.ERROR_MESSAGE);
					if (pageListener != null)
						pageListener.errorOccurred(new Exception(getMessage(INVALID_FILE_KEY)));
					return;
				}

				Media media = (Media) songList.get(0);

				// The playlist page is created only when the first song has a URL. Otherwise the
				// method returns without a message or listener call.
				if (media != null && media.toURL() != null) {

					PageChangeEvent pce = null;

					// Get the playlist title from one of the songs. Will use a
					// generic title if none can be found.
					String title = null;
					int listSize = songList.size();
					for (int i = 0; i < listSize; i++) {
						title = ((Media) songList.get(i)).getTitle();

						if (title == null || title.trim().equals(EMPTY_STR)) {
							continue;
						} else {
							break;
						}
					}

					if (title == null || title.trim().equals(EMPTY_STR)) {
						URL url = null;
						for (int i = 0; i < listSize; i++) {
							url = ((Media) songList.get(i)).getStreamURL();
							if (url != null) {
								title = url.toString();
								if (title != null && !title.trim().equals(EMPTY_STR)) {
									break;
								}
							}
						}
					}

					// Create a page in the Playlist section for the current
					// entry.
					String pageTypeId = PLAYLISTS_SECTION_ID;
					String pageType = PLAYLIST_TYPE;
					Page thePage = null;

					pageID = conjurePageID(pageType);

					// Make sure that page changes were saved before the page
					// gets wiped out with the previous card's content
					if (!saveDataHandleErrors()) {
						log.error("Couldn't save current page.");
					}

					pce = new PageChangeEvent(this, pageID, pageTypeId);
					try {
						thePage = createNewPage(pageTypeId, pageID, title == null ? "Playlist" : title, pageType, null, false);

						// Each playlist created this way uses up one of the new-page allowance.
						incrementNewPagesLeft(-1);
					} catch (Exception e) {
						log.error(new StringBuffer("Couldn't create new page - ").append(pageID).toString(), e);
						if (pageListener != null) {
							pageListener.errorOccurred(e);
							pce = null;
						}
						throw e;
					}

					for (int i = 0; i < listSize; i++) {
						media = (Media) songList.get(i);

						// Add the song to it.
						if (media != null) {
							// The id has the form index + NET_SONG_PREFIX + page id. For example,
							// the fourth song of "data/playlist123" gets
							// "3-netsong-data/playlist123". setPlaying strips everything up to the
							// prefix to find the playlist page again, and the index keeps ids
							// unique within the page.
							media.setID(new StringBuffer().append(i).append(NET_SONG_PREFIX).append(pageID).toString());
							addMediaToSonglistPage(media, thePage, media.getID(), true);
						}
					}

					writeStatus(getMessage(PLAYLIST_PAGE_COMPLETE_KEY));
					if (pageListener != null && pce != null)
						pageListener.pageCreated(pce);
					return;
				}
				return;
			} catch (Exception e) {
				log.error(new StringBuffer("Couldn't create new page - ").append(pageID).toString(), e);
				JOptionPane.showMessageDialog(getMainFrame(), getMessage(ADD_MUSIC_ERROR_KEY), getMessage(ADD_MUSIC_ERROR_TITLE_KEY), JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		writeStatus(getMessage(SONG_PAGE_COMPLETE_KEY));

		File[] files = { file };
		// Start up a progress monitor and the necessary thread to
		// actually perform the file copie(s).
		MusicAdder adder = new MusicAdder(SONG_TYPE, files, origin);
		adder.setFromDownload(true);
		// Make sure that the page listener is notified after page creation is completed.
		adder.setPageListener(pageListener);

		getGSP().setProgressBarMax(files.length);
		CancellableThread thread = getGSP().showProgressBar(adder, null, false);
		thread.setThreadCompletedText(getMessage("Download.status.complete", getPackageTitle()));

	}
} // end of class MusicLibrary
