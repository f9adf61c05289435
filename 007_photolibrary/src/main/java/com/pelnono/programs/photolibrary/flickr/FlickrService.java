/*
 * Connects the photo library to Flickr and uploads photos, either at full size or as temporary
 * downsampled copies. The constructor builds the Flickr API objects, and login() then either
 * validates an auth token stored in the library's settings page or starts a browser authorization
 * that leaves a frob pending. uploadPhotos runs a progress-bar task that calls uploadPhoto once
 * per photo. The first uploadPhoto after a browser authorization trades the pending frob for a
 * token and saves that token for later logins. The loggedIn and needToken flags carry this state
 * between the dialog code on the Swing thread and the upload thread.
 */
package com.pelnono.programs.photolibrary.flickr;

import com.aetrion.flickr.Flickr;
import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.RequestContext;
import com.aetrion.flickr.auth.Auth;
import com.aetrion.flickr.auth.AuthInterface;
import com.aetrion.flickr.auth.Permission;
import com.aetrion.flickr.people.User;
import com.aetrion.flickr.uploader.UploadMetaData;
import com.aetrion.flickr.uploader.Uploader;
import com.aetrion.flickr.util.IOUtilities;
import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.image.ImageProcessor;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.Env;
import com.pelnono.programs.photolibrary.Photo;
import com.pelnono.programs.photolibrary.PhotoLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.xml.sax.SAXException;

/**
 * Handles Flickr authorization, storing the auth token in the Photo Library
 * settings page, and uploading (optionally downsampled) photos to Flickr.
 */
public class FlickrService {
	
	/**
	 * Passing this resize value to uploadPhoto or uploadPhotos skips downsampling, so the original
	 * file is sent.
	 */
	public static final int FULL_SIZE = 0;
	
	private static final String FLICKR_API_KEY = "YOUR_FLICKR_API_KEY";
	private static final String FLICKR_API_SECRET = "YOUR_FLICKR_API_SECRET";
	private static final String FLICKR_HOST = "www.flickr.com";
	/**
	 * Each ID of a successful upload is appended to this prefix, separated by commas, to build the
	 * edit page that is shown after a batch upload.
	 */
	private static String UPLOAD_EDIT_URL_PREFIX = "http://www.flickr.com/tools/uploader_edit.gne?ids=";
	/**
	 * The same path is passed as both arguments to photoLibrary.getPage when the token is loaded
	 * or saved.
	 */
	private static final String SETTINGS_PAGE = "data/Settings";
	/**
	 * The token is stored in the settings document as a text child named by TOKEN_ELT_NAME, inside
	 * an element with this name directly under the root.
	 */
	private static final String FLICKR_ELT_NAME = "flickr";
	private static final String TOKEN_ELT_NAME = "token";
	
	/**
	 * This is inserted before the file extension to name the downsampled copy, so
	 * "/photos/beach.jpg" becomes "/photos/beach-FLICKR.jpg".
	 */
	private static final String  RESIZED_SUFFIX = "-FLICKR";
	
	/**
	 * uploadPhoto returns this value to tell uploadPhotos to abandon the rest of the batch, unlike
	 * "", which only marks one failed photo.
	 */
	private static final String UPLOAD_ERROR = "ERROR";
        
	private PhotoLibrary photoLibrary;
	
	private Flickr flickr = null;
	
	private Uploader uploader = null;
	
	private AuthInterface authInterface;
	
	private RequestContext requestContext;
	
	private User user;
	
	private ImageIcon flickrIcon;
	
	/**
	 * This is set true once a stored token checks out, and also as soon as the authorization page
	 * is shown, before the user has finished authorizing there.
	 */
	private boolean loggedIn = false;
	
	/**
	 * When true, the next uploadPhoto must first exchange frob for a token. It is cleared after
	 * that exchange, whether it succeeds or fails.
	 */
	private boolean needToken = false;
	
	/**
	 * This holds the frob from the last browser authorization. It is read only when needToken is
	 * set.
	 */
	private String frob;
	
	protected static Log log = LogFactory.getLog("com.pelnono.platform.util");
		
	public FlickrService(PhotoLibrary photoLibrary)
	{
		// Turn on the Flickr internal debugging stream when debug
		// logging is enabled
		if (log.isDebugEnabled())
		{
			log.debug("Enabling Flickr debug stream to log");
			Flickr.debugStream = true;
		}
		else
		{
			Flickr.debugStream = false;
		}
		
		this.photoLibrary = photoLibrary;
		
		try
		{
			// Initialize the REST classes
			REST uploaderTransport = new REST();
			uploaderTransport.setHost(FLICKR_HOST);
			
			REST rest = new REST();
			rest.setHost(FLICKR_HOST);
			
	        // Initialize Uploader API
			this.uploader = new Uploader(FLICKR_API_KEY, FLICKR_API_SECRET);
	        // Initialize Flickr API, for use to get token
			this.flickr = new Flickr(FLICKR_API_KEY, rest);
			
			// The context obtained here belongs to the thread that builds the service. Its auth is
			// copied into the current thread's context before each upload.
			this.requestContext = RequestContext.getRequestContext();
	        this.requestContext.setSharedSecret(FLICKR_API_SECRET);
	        
	        // If the parser setup above fails, authInterface stays null, and login() and
	        // loginAtFlickr() would then fail on their first call through it.
	        this.authInterface = this.flickr.getAuthInterface();
		}
		catch (ParserConfigurationException pce)
		{
			log.error("ParserConfigurationException while initializing the " +
					"FlickrService, " +
					pce.getMessage());
		}
		
		try
		{
			// A missing icon is tolerated: the option dialogs take flickrIcon directly, and null
			// just leaves the custom icon out.
			this.flickrIcon = new ImageIcon(Env.makeThePepperURL(
				"design/images/flickrlogo.png", 
				null, 
				photoLibrary.getPackageId(),
				false));
		}
		catch (MalformedURLException mue)
		{
			log.error("MalformedURLException while loading Flickr icon: " +
					mue.getMessage());
			this.flickrIcon = null;
		}
	}
	
	
	/**
	 * Returns true only when a stored token exists and Flickr accepts it. Every other path returns
	 * false. On the paths that call loginAtFlickr, the interactive login is only queued on the
	 * Swing thread, so it has not finished when this method returns.
	 */
	public boolean login()
	{
		log.debug("Logging in to Flickr");
		String storedToken = loadFlickrToken();
		
		// loadFlickrToken returns null when the flickr element is missing and "" when the page
		// fails to load or the token was reset, and both skip the check.
		if (storedToken != null && !storedToken.equals(""))
		{
			// Verify the stored token before using it for uploads
			log.debug("Checking stored token");
			try
			{
				Auth auth = authInterface.checkToken(storedToken);
				requestContext.setAuth(auth);
				setLoggedIn(true);
				needToken = false;
				return true;
			}
			catch (FlickrException fe)
			{
				log.error("FlickrException while checking token for upload to the " + 
						"FlickrService, " +
						fe.getMessage());
				// Flickr rejected the token, so it is cleared, and the next login goes straight to
				// browser authorization instead of checking it again.
				resetFlickrToken();
				loginAtFlickr();
				return false;
			}
			catch (IOException ioe)
			{
				log.warn("IOException while checking token for upload to the " + 
						"FlickrService, " +
						ioe.getMessage());
				// A network failure keeps the stored token, so a later login can retry the check
				// once the connection is back.
				showCouldNotConnectDialog();
				return false;
			}
			catch (SAXException se)
			{
				log.error("SAXException while checking token for upload to the " + 
						"FlickrService, " +
						se.getMessage());
				loginAtFlickr();
				return false;
			}
		}
		log.info("Stored Flickr token not initialized.  " +
				"Must log in via Flickr login page.");
		loginAtFlickr();
		return false;
	}
	
	
	/**
	 * Shows two dialogs on the Swing event thread. Index 0 of the first dialog opens the sign-up
	 * page, index 1 continues to authorization, and Cancel or closing the dialog does nothing.
	 * Choosing "Go to Flickr" in the second dialog requests a frob and opens the WRITE-permission
	 * authorization URL in the Flickr section.
	 */
	private void loginAtFlickr()
	{
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
		
				final GuiServicesProvider gsp = 
					ClientManager.getInstance().getGuiServicesProvider();
		
				String[] optionsText = {"Get a Flickr Account", 
										 "Continue", 
										 "Cancel"};
		
				int newAccountDialogReturn =
					JOptionPane.showOptionDialog(
						((AbstractPepperProgram)gsp).getMainFrame(), 
						"<html>" +
						"Tap the \"Get a Flickr Account\" button to sign up for your new " +
						"account<br>at Flickr.com.  If you already have a Flickr account, " +
						"tap \"Continue\"<br>." +
						"</html>",
						"Get a Flickr Account",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.INFORMATION_MESSAGE,
						flickrIcon,
						optionsText,
						optionsText[0]);
						
				if (newAccountDialogReturn == 0)
				{
					photoLibrary.showFlickrSection(
							"http://www.flickr.com/r/pepperpad");
				}
				else if (newAccountDialogReturn == 1)
				{
		
					String[] authOptionsText = {"Go to Flickr", "Cancel"};
		
					int authDialogReturn =
						JOptionPane.showOptionDialog(
							((AbstractPepperProgram)gsp).getMainFrame(), 
							"<html>" +
							"Before you can share your photos online with Flickr," +
							"<br> you must go to Flickr.com to authorize the Pepper" +
							"<br> Photo Library to upload photos.<br><br>" +
							"  Authorization is a simple process that takes place in the " +
							"<br>Flickr tab.  Once you have completed" +
							"<br> authorization, please return to the Library tab" +
							"<br> where you can begin uploading your photos.<br>" +
							"</html>",
							"Flickr Authorization",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.INFORMATION_MESSAGE,
							flickrIcon,
							authOptionsText,
							authOptionsText[0]);
		
					if (authDialogReturn == 0)
					{
					
						try
						{
				        	frob = authInterface.getFrob();
				        	URL url = authInterface.buildAuthenticationUrl(Permission.WRITE, frob);
				        
							photoLibrary.showFlickrSection(url.toString());
							
							// The token itself can only be fetched after the user approves in the
							// browser, so this flag pair defers the getToken call to uploadPhoto.
							setLoggedIn(true);
							
							// The token is fetched from the frob before
							// the next upload
							needToken = true;
						}
						catch (FlickrException fe)
						{
							log.error("FlickrException while logging in to the " +
									"FlickrService, " + fe.getMessage());
							setLoggedIn(false);
						}
						catch (MalformedURLException mue)
						{
							log.error("MalformedURLException while logging in to the " + 
									"FlickrService, " +
									mue.getMessage());
							setLoggedIn(false);
						}
						catch (IOException ioe)
						{
							log.warn("IOException while logging in to the " + 
									"FlickrService, " +
									ioe.getMessage());
							setLoggedIn(false);
						}
						catch (SAXException se)
						{
							log.error("SAXException while logging in to the " + 
									"FlickrService, " +
									se.getMessage());
							setLoggedIn(false);
						}
					}
				}
			}
		});
	}

	/**
	 * @return Returns the loggedIn.
	 */
	public boolean isLoggedIn() {
		return loggedIn;
	}
	
	/**
	 * Runs the batch inside the GUI's progress-bar task. Photos are uploaded in list order, and
	 * the batch stops at the first UPLOAD_ERROR. IDs of successful uploads are collected into an
	 * edit-page URL, and summary dialogs are posted to the Swing event thread with invokeLater.
	 */
	public void uploadPhotos(
		final List			photosToUpload,
		final UploadMetaData	uploadMetaData,
        final int               resizePixels)
	{
		final GuiServicesProvider gsp = 
				ClientManager.getInstance().getGuiServicesProvider();
		
		gsp.showProgressBar(
			new Runnable()
			{
				public void run()
				{
					gsp.writeStatus("Uploading photos to Flickr");
		
					List photoIdList = new ArrayList();
					
					int totalPhotos = photosToUpload.size();
					
					Iterator iter = photosToUpload.iterator();
					
					int uploadIndex = 1;
					
					File photoFile = null;
                    
					while (iter.hasNext())
					{
						Photo photoToUpload = (Photo)iter.next();
						
						photoFile = photoToUpload.getPhotoFile();
						
						log.debug("Uploading photo: " + photoFile.getAbsolutePath());
		
						gsp.writeStatus("Uploading photo: " + uploadIndex + 
								" of " + totalPhotos, true, false);
						
						// A "" result means that photo failed for a recoverable reason. It is
						// still added to photoIdList and filtered out below, so the batch
						// continues.
						String photoId = uploadPhoto(photoToUpload, uploadMetaData, resizePixels);
						
						if (photoId.equals(UPLOAD_ERROR))
						{
							log.error("Upload error detected, skipping any additional uploads");
							// Stopping here skips the remaining photos and the summary dialogs;
							// the failing step (upload or login) has already shown its own dialog.
							return;
						}
																
						log.debug("Photo successfully uploaded with photoId: " + photoId);
		
						photoIdList.add(photoId);
						
						uploadIndex++;
					}
					
					gsp.writeStatus("Photos uploaded successfully");
					
					StringBuffer photoIdBuffer = new StringBuffer();
					
					// Add each of the photo IDs of the successful uploads
					// to the URL.  At the same time, count the number of valid 
					// photo IDs.
					//
					Iterator photoIdIter = photoIdList.iterator();
					int successfulUploadCount = 0;
					while (photoIdIter.hasNext())
					{
						String id = (String)photoIdIter.next();
						// This skips the "" results of failed photos. For results "123", "",
						// "456", the buffer becomes "123,456," and the count is 2.
						if (id != null && !id.equals(""))
						{
							photoIdBuffer.append(id).append(",");
							successfulUploadCount++;
						}
					}
					
					gsp.writeStatus("");
					gsp.setProgressBarIndeterminate(false);
					
					// A count of zero means every photo returned "", since an UPLOAD_ERROR would
					// already have returned above. An empty list also lands here.
					if (successfulUploadCount == 0)
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								JOptionPane.showMessageDialog(
									((AbstractPepperProgram)gsp).getMainFrame(), 
									"<html>" +
									"A problem was encountered while uploading " +
									"<br> your photos to Flickr.  Please check your Internet" +
									"<br> connection and try again.  If this problem" +
									"<br>persists, please contact Pepper Support" + 	
									"</html>");
							
							}
						});
					}
					else
					{
						//
						// Show a final dialog that allows the user to visit
						// Flickr and edit the uploaded photos.
						//
						// Strip the last "," from the string of comma-separated 
						// photo IDs.
						//
						photoIdBuffer.deleteCharAt(photoIdBuffer.length()-1);

						final String editUrl = UPLOAD_EDIT_URL_PREFIX +
						photoIdBuffer.toString();
		
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{			
								String[] optionsText = {"Go to Flickr", "Done"};
					
								int dialogReturn = 
									JOptionPane.showOptionDialog(
										((AbstractPepperProgram)gsp).getMainFrame(),

										"<html>" +
										"Your upload was successful.  Go to Flickr.com to view" +
										"<br>and edit your uploaded photos." +
										"<br></html>",
										"Photos Uploaded",
										JOptionPane.YES_NO_OPTION,
										JOptionPane.INFORMATION_MESSAGE,
										null,
										optionsText,
										optionsText[0]);
					
								if (dialogReturn == 0)
								{
									log.debug("Showing photo upload edit page at " + 
											"URL: " + editUrl);
	
									photoLibrary.showFlickrSection(editUrl);
								}
							}
						});
					}
				}
			},
			null,
			true);
		
	}
	
	
	/**
	 * Returns the Flickr photo ID on success, UPLOAD_ERROR after a FlickrException during upload
	 * or when not logged in and login does not succeed, and "" for any other failure. A
	 * resizePixels of FULL_SIZE (0) uploads the original file.
	 */
	public String uploadPhoto(
									Photo		photoToUpload, 
									UploadMetaData	uploadMetaData,
                                    int             resizePixels)
	{
		File photoFile = photoToUpload.getPhotoFile();
		
		log.debug("Uploading photo to Flickr: " + photoFile.getAbsolutePath());
		
		if (loggedIn)
		{
			if (needToken)
			{
				// We just logged in, get a new token and save it for
				// later logins
				log.info("Requesting new token from Flickr");
				try
				{
		        	Auth auth = authInterface.getToken(frob);
		        	
		    		String token = auth.getToken();
		    		
		    		saveFlickrToken(token);
		    		
		    		// Set the requestContext with the new auth token
		    		requestContext.setAuth(auth);
		    		
					needToken = false;
				}
				catch (FlickrException fe)
				{
					log.error("FlickrException while getting token for upload to the " + 
							"FlickrService, " +
							fe.getMessage());
					setLoggedIn(false);
					needToken = false;
					return "";
				}
				catch (IOException ioe)
				{
					log.warn("IOException while getting token for upload to the " + 
							"FlickrService, " +
							ioe.getMessage());
					setLoggedIn(false);
					needToken = false;
					return "";
				}
				catch (SAXException se)
				{
					log.error("SAXException while getting token for upload to the " + 
							"FlickrService, " +
							se.getMessage());
					setLoggedIn(false);
					needToken = false;
					return "";
				}
			}
	
			boolean photoResized = false;
			File resizedPhotoFile = null;
			// The copy is written next to the original. Any stale copy from an earlier upload is
			// deleted first, so the downsample writes a fresh file.
			if (resizePixels != FULL_SIZE)
			{
				// Resize the photo ahead of upload
				String fullPhotoPath = photoFile.getAbsolutePath();
				String resizedPhotoPath = "";
	                    
				int extIndex = fullPhotoPath.lastIndexOf(".");
				// Without a dot the suffix is simply appended, so "/photos/beach" becomes
				// "/photos/beach-FLICKR".
				if (extIndex != -1)
				{
					String imgExt = fullPhotoPath.substring(extIndex);
					String imgPrefix = fullPhotoPath.substring(0,extIndex);
					
					resizedPhotoPath = imgPrefix + RESIZED_SUFFIX + imgExt;
				}
				else
				{
					resizedPhotoPath = fullPhotoPath + RESIZED_SUFFIX;
				}
		
				// Delete the old photo size file if it exists already
				resizedPhotoFile = new File(resizedPhotoPath);
				if (resizedPhotoFile.exists())
				{
					log.debug("Old scaled photo file found, delete it before making new one");
					resizedPhotoFile.delete();
				}
					  
				ImageProcessor.getInstance().downsample(
					fullPhotoPath, 
					resizedPhotoPath,  
					resizePixels);
				photoResized = true;
			}
	
		    InputStream in = null;
				    
		    String photoId = "";
			
	        // Upload a photo
	        try
	        {
	        	if (photoResized)
	        	{
	        		in = new FileInputStream(resizedPhotoFile);
	        	}
	        	else
	        	{
	        		in = new FileInputStream(photoFile);
	        	}
	        	        	
	        	// The replacement metadata is local to this call, so a null from uploadPhotos
	        	// builds new family-and-friends metadata for every photo.
	        	if (uploadMetaData == null)
	        	{
	        		uploadMetaData = new UploadMetaData();
	        		uploadMetaData.setFamilyFlag(true);
	   				uploadMetaData.setFriendFlag(true);
	        	}
	        	
	        	// When the caller supplies metadata, the same object is shared across the batch,
	        	// and its title is overwritten here with each photo's title.
	        	uploadMetaData.setTitle(photoToUpload.getTitle());
	        	// The upload signs and sends the auth token of this (worker) thread's context.
	        	RequestContext.getRequestContext().setAuth(requestContext.getAuth());
	        	
	            photoId = this.uploader.upload(in, uploadMetaData);
	        }
	        catch (FlickrException fe)
	        {
	        	log.error("FlickrException while uploading photo file: " + 
	        		photoFile.getAbsolutePath() +
	        		", " + fe.getMessage());
	        	        	
	        	// Only a FlickrException yields the batch-stopping value, and its dialog is shown
	        	// by handleUploadFlickrException. File, network and parse errors leave photoId as
	        	// "", so only that photo is skipped.
	        	handleUploadFlickrException(fe);
	        	
	        	photoId = "ERROR";
	        }
			catch (FileNotFoundException fnfe)
			{
				log.error("FileNotFoundException while uploading photo file: " + 
	        		photoFile.getAbsolutePath() +
	        		", " + fnfe.getMessage());
			}
			catch (IOException ioe)
			{
				log.error("IOException while uploading photo file: " + 
		        	photoFile.getAbsolutePath() +
		        	", " + ioe.getMessage());
			}
			catch (SAXException se)
			{
				log.error("SAXException while uploading photo file: " + 
		        	photoFile.getAbsolutePath() +
		        	", " + se.getMessage());
			}
            catch (Exception ex)
            {
                log.error("Exception while uploading photo file: " + 
                    photoFile.getAbsolutePath() +
                    ", " + ex.getMessage());        
                log.info("Exception is: " + ex.getClass());
                ex.printStackTrace();
            }
	        finally 
	        {
	            // This runs on every path, so the stream is closed before the temporary copy is
	            // deleted below.
	            IOUtilities.close(in);
	        }
	        
	        if (photoResized)
	        {
		        if (resizedPhotoFile != null)
		        {
					// If the copy cannot be deleted now, for example while it is still held open,
					// deletion is deferred until the JVM exits.
					if(resizedPhotoFile.exists() && !resizedPhotoFile.delete())
					{
						resizedPhotoFile.deleteOnExit();
					}
				}
	        }
	        
	        return photoId;
		}
		else
		{
			// Start the login procedure
			if (login())
			{
				// login() returned true, which means it has already set loggedIn, so this call
				// takes the logged-in branch and cannot recurse again.
				return uploadPhoto(photoToUpload, uploadMetaData, resizePixels);
			}
			
			return UPLOAD_ERROR;
		}
	}

	/**
	 * @param loggedIn The loggedIn to set.
	 */
	private void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}
	
	
	/**
	 * Loads the settings page if needed, creates the flickr and token elements when they are
	 * absent, sets the token text, and saves the page. Load and save failures are only logged.
	 */
	private void saveFlickrToken(String token)
	{
		log.info("Storing Flickr token");
		
		Page settingsPage = null;
		try
		{
    		settingsPage = photoLibrary.getPage(SETTINGS_PAGE, SETTINGS_PAGE);
    		if (!settingsPage.isLoaded())
    		{
    			settingsPage.load();
    		}
    	}
    	catch (Exception ex)
    	{
    		log.error("Exception while loading Photo Library settings page: " + ex);
    	}
	
		Document doc = settingsPage.getPageData();
		
		// The page document is locked during the read-modify of its elements, and loadFlickrToken
		// reads under the same lock.
		synchronized (doc)
		{
			Element rootEl = doc.getRootElement();
			
			Element flickrEl = rootEl.getChild(FLICKR_ELT_NAME);
			
			if (flickrEl == null)
			{
				log.debug("Flickr settings elements not found on page, creating " +
						"and adding");
				flickrEl = new Element(FLICKR_ELT_NAME);
					
				Element newTokenEl = new Element(TOKEN_ELT_NAME);
				flickrEl.addContent(newTokenEl);
			
				rootEl.addContent(flickrEl);
			}
			
			Element tokenEl = flickrEl.getChild(TOKEN_ELT_NAME);
			
			tokenEl.setText(token);
		}
		
		try
    	{
    		settingsPage.save();
    	}
    	catch (Exception ex)
    	{
    		log.error("Exception while saving Photo Library settings page: " + ex);
    	}
	}	
	
	
	/**
	 * An empty token is stored rather than removing the element, and login() treats "" the same as
	 * no token.
	 */
	private void resetFlickrToken()
	{
		saveFlickrToken("");
	}
		
	
	/**
	 * Returns "" if the page cannot be loaded and null if the flickr element is absent. Otherwise
	 * it returns the text of its token child.
	 */
	private String loadFlickrToken()
	{
		Page settingsPage = null;
		try
		{
    		settingsPage = photoLibrary.getPage(SETTINGS_PAGE, SETTINGS_PAGE);
    		if (!settingsPage.isLoaded())
    		{
    			settingsPage.load();
    		}
    	}
    	catch (Exception ex)
    	{
    		log.error("Exception while loading Photo Library settings page: " + ex);
    		return "";
    	}
	
		Document doc = settingsPage.getPageData();
		
		String storedToken = "";
		
		synchronized (doc)
		{
			Element rootEl = doc.getRootElement();
		
			Element flickrEl = rootEl.getChild(FLICKR_ELT_NAME);
		
			if (flickrEl == null)
			{
				log.warn("Tried loading token, but Flickr settings not " +
						"found on page");
				return null;
			}
			
			storedToken = flickrEl.getChild(TOKEN_ELT_NAME).getText();
		
			return storedToken;
		}
	}
	
	
	private void showCouldNotConnectDialog()
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run()
			{
				final GuiServicesProvider gsp = 
					ClientManager.getInstance().getGuiServicesProvider();
		
				JOptionPane.showMessageDialog(
					((AbstractPepperProgram)gsp).getMainFrame(), 
					"<html>" +
					"Could not connect to Flickr.com.  Please check your" +
					"<br>Internet connection and try again.<br>" +
					"</html>");
			}
		});
	}
	
	
	/**
	 * Both branches post their dialog to the Swing event thread. Error code "6" gets the
	 * upload-limit dialog with a link to the upgrade page, and any other code gets a generic
	 * message that includes the exception text.
	 */
	private void handleUploadFlickrException(final FlickrException fe)
	{
		String errorCode = fe.getErrorCode();
		
		log.error("Flickr upload error code: " + errorCode);
		
		final GuiServicesProvider gsp = 
				ClientManager.getInstance().getGuiServicesProvider();
		
		if (errorCode.equals("6"))
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					String[] optionsText = {"Go to Flickr", "Done"};
		
					int dialogReturn = 
						JOptionPane.showOptionDialog(
							((AbstractPepperProgram)gsp).getMainFrame(),
							"<html>" +
							"You have reached your monthly Flickr upload limit." +
							"<br>If you have a free Flickr account, upgrading to a " +
							"<br>Flickr Pro account will increase your upload limit" +
							"<br>to 2GB per month." +
							"<br></html>",

							"Upload Limit Reached",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.INFORMATION_MESSAGE,
							null,
							optionsText,
							optionsText[0]);
		
					if (dialogReturn == 0)
					{
						log.debug("Going to Flickr upgrade page");
				
						photoLibrary.showFlickrSection(
							"http://www.flickr.com/upgrade/");
					}
				}
			});
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					JOptionPane.showMessageDialog(
						((AbstractPepperProgram)gsp).getMainFrame(), 
						"<html>" +
						"A problem was encountered while uploading your" +
						"<br>photos to Flickr.  If this problem persists, please" +
						"<br>contact Pepper Support.<br><br>" +
						"    Error: " + fe.getMessage() +
						"<br></html>");
				}
			});
		}
	}
}
