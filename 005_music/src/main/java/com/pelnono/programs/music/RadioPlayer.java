package com.pelnono.programs.music;

import com.pelnono.platform.media.Media;
import com.pelnono.platform.media.MediaException;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.NetPlaylist;
import com.pelnono.platform.program.PageChangeEvent;
import com.pelnono.platform.program.PageChangeListener;
import com.pelnono.platform.program.PageList;
import com.pelnono.platform.program.PepperProgramConfig;
import com.pelnono.platform.program.PepperProgramException;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.NameValue;
import com.pelnono.platform.util.URLUtils;
import com.pelnono.platform.wifi.WiFiConnectionListener;
import com.pelnono.platform.wifi.WiFiControl;
import com.pelnono.platform.wifi.WiFiEvent;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Internet radio player program.
 *
 */
public class RadioPlayer extends MusicLibrary {

    ///////////////////////////////////////////
    //
    // Constants
    //
    ///////////////////////////////////////////

    private static final String STATION_TYPE = "station";

    /**
     * Every station page created by createPage goes under this section.
     */
    private final static String MAIN_SECTION_ID = "data/main";
    
    private final static String LOG_NAME = "com.pelnono.programs.music";

    //////////////////////////////////////////////////
    //
    // instance vars
    //
    ///////////////////////////////////////////////////////

    private Log log = LogFactory.getLog(LOG_NAME);

    /**
     * Resource keys looked up through getMessage for the error dialog and status line.
     */
    private final static String CREATE_RADIO_ERR_KEY =
        "MessageDialog.CreateRadioError";

    private final static String CREATE_RADIO_ERR_TITLE_KEY = 
        "MessageDialog.Title.CreateRadioError";

    private final static String CREATE_PAGE_RADIO_COMPLETE =
        "Status.AddRadioComplete";
    

    /**
     * Registered only on the pad OS; cleanup removes it under the same check.
     */
    private WiFiConnectionListener netListener = null;

    /////////////////////////////////////////////
    //
    // Constructors
    //
    //////////////////////////////////////////////

    /** 
     * Constructor
     * 
     * @param programID the id of the program
     * @see com.pelnono.programs.music.MusicLibrary
     *
     */
    public RadioPlayer(Integer programID) {
        
        super(programID);

	/*
	 * net listener...=> add listener
	 */	
	netListener = new NetworkListener();
	
	if(Env.isPadOS())
	    WiFiControl.getInstance().addWiFiListener(netListener);

    }

    // Override in subclasses as needed.

    /** Returns whether this program supports 
     * pause/stop/skip for previous/next tabs.
     * 
     *  @return true if pause/stop and skip are supported,
     *  false otherwise.
     */
    public boolean enableTabControls() {
        return true;
    }

    /** Cleans up this program before exiting. */
    void cleanup() throws Exception {
    	
    	// Must match the condition used when the listener was added in the constructor.
    	if(Env.isPadOS())
    	    WiFiControl.getInstance().removeWiFiListener(netListener);

        super.cleanup();
    }
    
    /////////////////////////////////////////////
    //
    // Lifecycle methods
    //
    //////////////////////////////////////////////

    /** Called during program initialization to initialize this program. */
    public void init(PepperProgramConfig pConfig) throws PepperProgramException
    {

        // The parent is initialised first, then sharing is forced on whatever the config says.
        super.init(pConfig);

        // always allow sharing for radio
        setAllowSharing(true);

        
        // register custom page actions
        registerAction("NewStreamURL", new NewStreamURLAction(this));
        

    }

    // override in subclass, if supported
    public boolean supportsShuffleMode() {
        // Radio offers neither shuffle nor continuous play.
        return false;
    }

    // override in subclass, if supported
    boolean supportsContinuousMode() {
        return false;
    }

    /**
     * Intentionally empty; radio does not select the current song in a list.
     */
    void selectCurrentSong(Media media) {
        // not supported.
    }
    

    /** Override of get song to support having currently 
     * playing selected to one-or-more top-level groupings
     * (e.g., album, artist, etc...), rather than assuming
     * that we are always somewhere in a flat list of songs.
     *
     * @param mediaId the id of the song, or null if this is the version
     * of the first call. If the latter, the first song returned
     * will be the first song in the currently playing page.
     *
     * @param direction the direction to wrap around if the first
     * or last page.
     */
    Media getSongToPlay(String mediaId, final int direction) {
        
        Media media = null;

        // With nothing playing, navigation starts from the page currently shown.
        if (playingPage == null) {
            playingPage = getCurrentPage();
        }

        String type = playingPage.getType();

        // A selection id found for the playing page replaces the id passed in.
        String origId = getSelectedId(playingPage, mediaId, direction);

        if (origId != null) {
            mediaId = origId;
        }

        // if this is a station page, this should be referencing
        // the overall radio list (as opposed to particular 
        // lists)

        if (type.equals(STATION_TYPE)) {

            // if this is a station page, the navigation is the entire list
            Section parentSection = 
		getPageMgr().getPageIndex().getParentSection(playingPage);
            

            // try to get the first song in the next station page
            PageList pages = parentSection.getPages();
            // On a station page, navigation walks the sibling pages of the parent section, one
            // step per direction, until some page yields a song.
            int idx = pages.getPageIndex(playingPage.getId());
            
            Page targetPage = null;

            while (media == null) {

                idx += direction;
                
                try {

                    targetPage = (Page)pages.get(idx);

                    // load first if necessary
                    try {
                        // A page that fails to load is still asked for a song.
                        targetPage.load();
                    } catch(Exception ee) {
                        log.error("Couldn't load song page; index - " 
                                  + idx + "; sectionId - " 
                                  + parentSection.getId(), ee);
                    }

                    media = getSong(targetPage, null, direction);

                } catch(IndexOutOfBoundsException iae) {
                    // Running off either end of the page list ends the search; there is no
                    // wrap-around.
                    break;
                }

                // Direction 0 stays on the same page, so one look is all there is.
                if (direction == DIRECTION_CURRENT) {
                    break;
                }

            }

            if (media != null) {
                playingPage = targetPage;
                selectCurrentTarget(parentSection.getId(), targetPage.getId());
            } else {
                // Cleared when no station yields a song, so the next call starts again from the
                // current page.
                playingPage = null;
            }

        } else {

            // A section page groups song-list pages. The matching list page becomes the playing
            // page, and playback starts at its first song.
            if (playingPage instanceof SectionPage) {

                // this is a top-level artist/album/etc...
                // just set the playing page to the page
            
                List sectionPagesList = ((SectionPage)playingPage).getPageList();
            
                if (sectionPagesList == null || sectionPagesList.size() == 0) {
                    // An empty section page yields no song, and playingPage is left unchanged.
                    return null;
                }
            
                playingPage = findSonglistPageByID(mediaId, 0, 
                    ((SectionPage)playingPage).getId(), sectionPagesList);
                if (playingPage != null) {
                    mediaId = null;
                }            
            }

            media = getSong(playingPage, mediaId, direction);
            
        }

        if (media != null) {
            // Records which page the song came from.
            media.setAppContext(playingPage);
        }

        return media;
    }
    
    /** Creates a new page.
     * @param data the data to create the page with; must be a playlist file.
     * @param metaList a list of NameValue objects containing content-specific stream metadata.
     * @param callback the callback object; will notify the browser program when the event
     * is complete.
     */
    public void createPage(Object data, List metaList, 
                           PageChangeListener callback) throws Exception {
    
        if (data == null) {
            throw new IllegalArgumentException("data must not be null");
        }

        // Only a playlist file is accepted; any other data type is rejected before anything is
        // read.
        if (!(data instanceof File)) {
            throw new IllegalArgumentException("data must be a java.io.File");
        }

        File playlist = (File)data;

        // Assume dispatch action has set the proper referer/origin

        String referer = null;
        String origin  = null;

        // metaList must not be null; its size is read without a check.
        for (int i = 0; i < metaList.size(); i++) {
            
            NameValue nv = (NameValue)metaList.get(i);

            if (nv.getName().equals("referer")) {
                referer = (String)nv.getValue();
            } else if (nv.getName().equals("origin")) {
                origin = (String)nv.getValue();
            }
        }

        String station = null;

        try {

            List songsList = NetPlaylist.extractSongList(playlist);

            if (songsList == null || songsList.size() <= 0) {
                // An empty or unreadable playlist returns silently, and the callback is not
                // notified.
                return;
            }

            // Just use the location of the first song...

            Media song = (Media)songsList.get(0);

            if (song == null || song.toURL() == null) {
                return;
            }

            // check for extension... should not be any

            String ext = URLUtils.getExtension(song.toURL()); 

            // A stream URL is expected to have no file extension; anything with one is rejected,
            // and the rejection is reported through the callback.
            if (ext != null && ext.length() > 0) {
                String msg = "Trying to save non radio stream in RadioPlayer.";
                log.error(msg);
                if (callback != null) {
                    callback.errorOccurred(new Exception(msg));
                }
                return;
            }


            // parent section ID will be the main station page for now...

            String parentSectionId = MAIN_SECTION_ID;

            String pageType = STATION_TYPE;

            
            // Give it a default ID;
            
            station = conjurePageID(pageType);
            Page page = null;

            // make sure any existing page data is saved
            
            if (!saveDataHandleErrors()) {
                // A failed save is only logged; the station page is still created.
                log.error("Couldn't save current page.");
            }


            PageChangeEvent evt = 
                new PageChangeEvent(this, station, parentSectionId);


            // Create a page for the station

            try {
                page = createNewPage(parentSectionId, station,  
                                     song.getTitle(), pageType, null, false);
                // The new-page count is reduced only when page creation succeeds.
                incrementNewPagesLeft(-1);
            } catch (Exception e) {
                log.error("Couldn't create page - " + station, e);
                throw e;
            }
            
            // now add the link list to the station page

            int vSize = songsList.size();

            for (int i = 0; i < vSize; i++) {
                
                song = (Media)songsList.get(i);

                if (song != null) {

                    // id needs to be unique - it's going to be shared across 
                    // the station page (this variable)...
                    song.setID(i + "-netsong-" + station);
                    // Each id combines the list index with the station id, so ids stay unique
                    // within the page. For example, index 2 gives "2-netsong-" followed by the
                    // station id.
                    addMediaToSonglistPage(song, page, song.getID(), false);
                }
            }

	    // Runs after all stream entries are added. It drops the page's first song element and
	    // saves the page.
	    removeEmptyStation(page);

            writeStatus(getMessage(CREATE_PAGE_RADIO_COMPLETE));

            if (callback != null && evt != null) {
                callback.pageCreated(evt);
            }           

        } catch (Exception ce) {
            String msg = "Couldn't create new radio station page - " + station;
            // Failures are logged, sent to the callback, and shown in a modal dialog.
            log.error(msg, ce);
            if (callback != null) {
                callback.errorOccurred(new Exception(msg));
            }

            JOptionPane.showMessageDialog(getMainFrame(), 
                                          getMessage(CREATE_RADIO_ERR_KEY),
                                          getMessage(CREATE_RADIO_ERR_TITLE_KEY), 
                                          JOptionPane.ERROR_MESSAGE);

        }
    }

    ////////////////////////////////////////////////////
    //
    // Menu Actions
    //
    ////////////////////////////////////////////////////

    /** Creates a new stream URL entry in the current page. */
    private static class NewStreamURLAction extends ProgramAbstractAction {

        /**
         * Matches the name this action is registered under in init.
         */
        public static final String ACTION_CMD = "NewStreamURL";

        private final RadioPlayer radioPlayer;

        /////////////////////////////////////////
        //
        // Constructor
        //
        /////////////////////////////////////////////

        public NewStreamURLAction(RadioPlayer radioPlayer) {

            this.radioPlayer = radioPlayer;
        }

        ///////////////////////////////////////////
        //
        // Event code
        //
        ////////////////////////////////////////////////////////

        public void actionPerformed(ActionEvent ae) {

            // Add a link to the current page
            

            AbstractPepperProgram theProg = radioPlayer;

            // get the page and ensure that any changes are saved
            Page thePage = theProg.getCurrentPage();

            try {
                // Pending edits are saved before the document is changed directly. If the save
                // fails, no entry is added.
                thePage.save();
            } catch(Exception e) {
                radioPlayer.log.error("Could't save current page - " + thePage.getId(), e);
                return;
            }

            Document theDoc = thePage.getPageData();

            synchronized (theDoc) {
                    
                // get the top-level package
                Element rootEl = theDoc.getRootElement();

                if (rootEl == null) {
                    return;
                }
                    
                List children = rootEl.getChildren("song");
                    
                // create the element
                    
                Element newEl = new Element("song");
                    
                // The id is based on the current number of song elements; with three songs it is
                // "link3", or the next number that no song element holds yet.
                int n = children.size();
                for (int i = 0; i < children.size(); i++) {
                    if (("link" + n).equals(((Element) children.get(i)).getAttributeValue("id"))) {
                        n++;
                        i = -1;
                    }
                }
                String id = "link" + n;
                    
                newEl.setAttribute("id", id);
                    
                // Add the <title> and <streamURL> elements
                    
                Vector contentEls = new Vector();
                    
                // Title and stream URL start empty, to be filled in on the page.
                Element titleEl = new Element("title");
                contentEls.add(titleEl);
                    
                Element locEl = new Element("streamURL");
                contentEls.add(locEl);
                    
                newEl.setContent(contentEls);
                    
                // getChildren returns JDOM's live list, so adding to it appends the element to the
                // root.
                children.add(newEl);

            }
    
            // save the page

            try {
                // Saved after the lock is released, then the page is redrawn.
                thePage.save();
            } catch(Exception e) {
                radioPlayer.log.error("Couldn't save current page - " + thePage.getId(), e);
                return;
            }
            
            // refresh the page
            theProg.refreshCurrentPage();

        }
    }

    ////////////////////////////////////////////
    //
    // Helper methods
    //
    //////////////////////////////////////////////////

    /**
     * Removes the first song element from the station
     * page and saves the page.
     * @param station the page reference.
     */
    private void removeEmptyStation(Page station) {
	try {
	
	    Document theDoc = station.getPageData();
	    synchronized (theDoc) {
		// get the top-level package
		Element rootEl = theDoc.getRootElement();
                    
		// JDOM removes only the first child with this name.
		rootEl.removeChild("song");
		station.save();
	    }
	}
	catch (Exception e) {
	    // Errors are logged, not passed to the caller, so createPage still reports success.
	    log.error("Couldn't save station page - " + station.getId(), e);	
	}
    }

    ////////////////////////////////////////////
    //
    // Inner classes
    //
    //////////////////////////////////////////////////

    /**
     * Listener responsible for the WiFi connection status
     * if something happens we could need to shut down
     * the radio player. Lets get rid of istream here if the
     * a network problem occurs. We dont want the next() operation
     * to select a song at this point.
     */
    private class NetworkListener implements WiFiConnectionListener {

	/**
	 * This event occurs when the GSP is connected to WiFi,
	 * not important for radio.
	 */
	public void connect(WiFiEvent evt) {

	}

	/**
	 * This event occurs when the GSP failed to connect to
	 * an open access point.
	 */
	public void connectFailed(WiFiEvent evt) {
	    
	}

	/**
	 * This event occurs when the WiFi
	 * control is disconnected to a network.
	 */
	public void disconnect(WiFiEvent evt) {
	    
	    // stop now please

	    try {
		// Losing the network stops playback, so the stream-failure path does not move on to
		// another station.
		getPlayer().stop();
	    }
	    catch(MediaException me) {
		log.error("Error stoping player on a disconnect");
	    }
	}

	/**
	 * This event occurs when an explicit reset to the 
	 * WiFi hardware occurs.
	 */
	public void reset(WiFiEvent evt) {	    
	    
	    try {
		// A hardware reset is handled the same way as a disconnect.
		getPlayer().stop();
	    }
	    catch(MediaException me) {
		log.error("Error stoping player on a reset");
	    }	    
	}

	/**
	 * This event occurs when the WiFi hardware 
	 * "times out" during initialization. Otherwise
	 * know as a fatal error.
	 */
	public void timeout(WiFiEvent evt) {
	    
	}
    }

}
