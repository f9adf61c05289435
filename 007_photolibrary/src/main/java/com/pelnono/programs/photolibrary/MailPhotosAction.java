/*
 * Mails the photos selected in the photo library. actionPerformed reads the selection, and for a
 * non-empty one mailPhotos reloads the mail account settings, checks the sender address and shows
 * a modal dialog for recipients, subject, text and size. It then hands a Runnable to the program's
 * progress bar. The Runnable either attaches the originals or downsamples each photo into a
 * "-SCALED" sibling file, sends everything with sendPhotosAsAttachments, writes status lines, and
 * deletes the scaled copies afterwards. The photoLibrary field is set anew on each action and is
 * shared with that Runnable.
 */
package com.pelnono.programs.photolibrary;

import com.pelnono.guiutils.MailImageDialog;
import com.pelnono.platform.image.ImageProcessor;
import com.pelnono.platform.mail.MailAccounts;
import com.pelnono.platform.mail.MailUtils;
import com.pelnono.platform.program.actions.ProgramAbstractAction;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailPhotosAction extends ProgramAbstractAction
{

	
	private static final String DIALOG_TITLE_NO_MAIL_ADDRESS_KEY		= "Mail.Title.NoAddress";
    private static final String DIALOG_BODY_NO_MAIL_ADDRESS_KEY		= "Mail.Message.NoAddress";

	private static final String DIALOG_TITLE_MAIL_PICTURES_KEY = "MessageDialog.Title.MailPictures";
	private static final String DIALOG_TITLE_MAIL_PICTURE_KEY = "MessageDialog.Title.MailPicture";

	private static final String STATUS_SCALING_PICTURES_KEY = "Status.ScalingPictures";
	private static final String STATUS_MAILING_PICTURES_KEY = "Status.MailingPictures";
	private static final String STATUS_MAILING_PICTURE_KEY = "Status.MailingPicture";
	
	private static final String STATUS_MAILED_PICTURES_TO = "Status.MailedPictures";
	private static final String STATUS_MAILED_PICTURE_TO = "Status.MailedPicture";
	
	private static final String STATUS_ERROR_MAILING_PICTURE_KEY = "Status.ErrorMailingPicture";
	private static final String SCALED_SUFFIX = "-SCALED";
	
	/**
	 * Assigned at the start of every actionPerformed, so mailPhotos and its Runnable depend on
	 * actionPerformed having run first.
	 */
	private PhotoLibrary photoLibrary;
	
		
	static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");
	
	public MailPhotosAction(String packageId)
	{
		super(packageId);
	}
	
	public void actionPerformed(ActionEvent event)
	{		
		photoLibrary = (PhotoLibrary) getProgram();
		
		List photosToSend = photoLibrary.getSelectedPhotos();
		
		
		// An empty selection does nothing: no settings reload and no dialog.
		if (photosToSend.size() > 0)
		{
			mailPhotos(photosToSend);
		}
	}
	
	private void mailPhotos(final List photosToSend)
	{
		// Get the defaultLocalAddress, create an internet address
        // We'll pass it around through the mail operation.
        
        // Just always load it new
		MailAccounts.reload(); 
		
        // Read only after the reload above, so edits to the account settings apply to this mail.
        final String fromName = MailAccounts.getLocalName(); 
		final String fromAddress = MailAccounts.getDefaultLocalAddress();

		final InternetAddress fromInetAddress;
		// Any exception, from validation or from building the address, shows the no-address dialog
		// and ends the action before the mail dialog opens.
		try
		{
			MailUtils.validateAddress(fromAddress);
			fromInetAddress = new InternetAddress(fromAddress, fromName);
		}
		catch (Exception e)
		{
            JOptionPane.showMessageDialog(
                     photoLibrary.getMainFrame(),
                     getProgram().getMessage(DIALOG_BODY_NO_MAIL_ADDRESS_KEY),
                     getProgram().getMessage(DIALOG_TITLE_NO_MAIL_ADDRESS_KEY),
                     JOptionPane.PLAIN_MESSAGE
               );
            return;
		}
		
		// The title of the dialog depends upon how many pictures
		// we're going to send.
		int photoCount = photosToSend.size();
		String dialogTitle = null;
		// Only counts of one or more reach here. A plural title takes the count as a message
		// parameter, while a single photo uses a fixed title.
		if (photoCount > 1)
		{
			dialogTitle = getProgram().getMessageCatalog().getMessage(DIALOG_TITLE_MAIL_PICTURES_KEY, photoCount);	
		}
		else
		{
			dialogTitle = getProgram().getMessage(DIALOG_TITLE_MAIL_PICTURE_KEY);
		}
		
		
		// Modal dialog 
		MailImageDialog dialog = new MailImageDialog(
									fromInetAddress,
									"",
									photoLibrary.getMainFrame(),
									dialogTitle,
									photoCount,
									true,
									photoLibrary.getMessageCatalog()
		);
		dialog.pack();
		dialog.setLocationRelativeTo(photoLibrary.getMainFrame());
		dialog.show();
			
		// Checked after show() returns, which for this modal dialog is once it has been closed.
		if (dialog.wasCancelled()) 
		{
			return;
		}
		
	    
		final InternetAddress[] recipients = dialog.getTo();
		final String subject = dialog.getSubject();
		final String theMessage = dialog.getMessage();
		final boolean fullSize = dialog.getFullSize();
		final Dimension photoRes = dialog.getResolution();
		// Final copies of the dialog results let the anonymous Runnable read them.
		final InternetAddress sendersAddress = fromInetAddress;
		
		// Now, create the mail attachments.
		
		photoLibrary.getGSP().showProgressBar(new Runnable()
		{
			public void run()
			{
				// Holds either the original files or the scaled copies, never both. The finally
				// block deletes its contents when fullSize is false, so originals must not be
				// added in that mode.
				List photoFilesToSend = new ArrayList();
				
				try
				{					
					Iterator photosToSendIter = photosToSend.iterator();
					int i = 0;
					while (photosToSendIter.hasNext())
					{
						Photo photoToSend = (Photo) photosToSendIter.next();
						
						
						String fullPhotoPath = photoToSend.getPhotoFile().getAbsolutePath();
						
						if (fullSize)
						{
							photoFilesToSend.add(photoToSend.getPhotoFile());
						}
						else
						{
							// Scale the picture.
							photoLibrary.writeStatus(photoLibrary.getMessageCatalog().getMessage(STATUS_SCALING_PICTURES_KEY, i+1, photoCount));
							// The suffix goes before the last dot of the path, for example
							// /pics/beach.jpg becomes /pics/beach-SCALED.jpg. A path with no dot
							// just gets the suffix appended.
							int extIndex = fullPhotoPath.lastIndexOf(".");					
							String fullScaledPath = null;
							
							if (extIndex != -1)
							{							
								String imgExt = fullPhotoPath.substring(extIndex);
								String imgPrefix = fullPhotoPath.substring(0, extIndex);
								
								fullScaledPath = imgPrefix + SCALED_SUFFIX + imgExt;
							}
							else
							{
								fullScaledPath = fullPhotoPath + SCALED_SUFFIX;
							}
							
							
							log.debug("Generating scaled photo file: " + fullScaledPath);
							//now, scale & save it
							File scaledFile = new File(fullScaledPath);
							// A leftover scaled file is removed so that downsample writes a fresh
							// one.
							if (scaledFile.exists())
							{
								log.debug("Old scaled photo file found, delete it before making new one");
								scaledFile.delete();
							}
							
							
							// The larger side bounds the scaled image, for example 800 x 600 gives
							// maxDim 800.
							int maxDim = (photoRes.width > photoRes.height) ? photoRes.width : photoRes.height;
							ImageProcessor.getInstance().downsample(fullPhotoPath, fullScaledPath, maxDim);
		
							// Add cached file to a list.
							photoFilesToSend.add(scaledFile);
						}
						
						// Counts photos processed so the scaling status reads i+1 of photoCount.
						i++;
					}
					
					if (photoCount > 1)
	                {
	                    photoLibrary.writeStatus(photoLibrary.getMessageCatalog().getMessage(STATUS_MAILING_PICTURES_KEY, photoCount));
	                }
	                else
	                {
	                    photoLibrary.writeStatus(photoLibrary.getMessage(STATUS_MAILING_PICTURE_KEY));
	                }
					
					// Throws on any send failure, which skips the success status below and lands
					// in one of the catch blocks.
					sendPhotosAsAttachments(photoFilesToSend, sendersAddress, recipients, subject, theMessage);
					
					if (photoCount > 1)
	                {
	                    photoLibrary.writeStatus(photoLibrary.getMessageCatalog().getMessage(STATUS_MAILED_PICTURES_TO, new Integer(photoCount), InternetAddress.toString(recipients)));
	                }
	                else
	                {
	                    photoLibrary.writeStatus(photoLibrary.getMessageCatalog().getMessage(STATUS_MAILED_PICTURE_TO, InternetAddress.toString(recipients)));
	                }
				}
				catch (AuthenticationFailedException authException)
				{
					// Authentication failures get a settings hint instead of the raw exception
					// text.
					photoLibrary.getGSP().writeStatus(photoLibrary.getMessage("Status.Error.MailSettings"), false, false);
				}
				catch (Exception e)
                {
                    // getMessage may be null, so toString is used as the fallback in the status
                    // text.
                    String msg = e.getMessage();
                    
					photoLibrary.getGSP().writeStatus(photoLibrary.getMessage(STATUS_ERROR_MAILING_PICTURE_KEY) + 
							": " + (msg != null ? msg : e.toString()), false, false);
					                    
                    log.error("An error occurred mailing picture " + e.getMessage(), e);
                }
                finally
                {
                	// Delete all the scaled photos.
                	if (!fullSize)
                	{
    					try
    					{
    						Iterator scaledFilesIter = photoFilesToSend.iterator();
    						while (scaledFilesIter.hasNext())
    						{
    							File fileToDelete = (File) scaledFilesIter.next();
    							// A file that cannot be deleted now, for example one still open,
    							// is scheduled for removal when the JVM exits.
    							if (!fileToDelete.delete())
    							{
    								fileToDelete.deleteOnExit();
    							}
    						}

    					}
    					catch (Exception e)
    					{
    						log.error("An error occurred while deleting scaled photos after emailing " + e.getMessage(), e);
    					}
                	}
                }
			}
		}, null, true);		
	}
	
	
	private void sendPhotosAsAttachments(List photoFilesToSend, InternetAddress sendersAddress, InternetAddress [] recipients, String subject, String theMessage) throws Exception
	{
		 
		// Session built from the program's default SMTP settings. The same session is passed to
		// sendMessage at the end.
		Session session = MailUtils.createDefaultSMTPSession();

		MimeMessage message = new MimeMessage(session);

		message.setFrom(sendersAddress);

		// Every dialog recipient goes on the TO line. There is no CC or BCC here.
		for (int i = 0, size = recipients.length; i < size; i++)
		{						
			log.debug("adding recip: " + recipients[i]);
			message.addRecipient(Message.RecipientType.TO,recipients[i]);
		}
		
		message.setSubject(subject);
			
		// The first part carries the typed message text, and the photos follow as further parts.
		BodyPart messageBodyPart = new MimeBodyPart();
 		messageBodyPart.setText(theMessage);

		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(messageBodyPart);
		
		Iterator photoFilesIter = photoFilesToSend.iterator();
		
		while (photoFilesIter.hasNext())
		{
			messageBodyPart = new MimeBodyPart();
			File fileToSend = (File) photoFilesIter.next();
			DataSource source = new FileDataSource(fileToSend);
			messageBodyPart.setDataHandler(new DataHandler(source));
			// Strip out the "-SCALED" stuff.
			String fileName = fileToSend.getName();
			// Gives the attachment the original name, for example beach-SCALED.jpg becomes "beach"
			// plus ".jpg", which is beach.jpg. A scaled name with no dot keeps the suffix.
			int suffixIndex = fileName.indexOf(SCALED_SUFFIX);
			if (suffixIndex != -1)
			{		
				int extIndex = fileName.lastIndexOf(".");
				if (extIndex != -1)
				{
					String fileExt = fileName.substring(extIndex);
					String filePrefix = fileName.substring(0, suffixIndex);
					fileName = filePrefix + fileExt;
				}
			}
			messageBodyPart.setFileName(fileName);
			// Marked inline rather than attachment, so mail clients may show the photos in the
			// message body.
			messageBodyPart.setDisposition("inline");
			multipart.addBodyPart(messageBodyPart);
			
			
		}
		// Set only after every photo part is added, so the message holds the text plus one part
		// per file in list order.
		message.setContent(multipart);

		MailUtils.sendMessage(session, message);
	}

}
