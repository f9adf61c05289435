/*
 * Shows a modal dialog that collects privacy and resize choices and then hands the given photo
 * list to the library's FlickrService for upload. The constructor creates both action listeners
 * first, because the builder methods attach those listener fields to buttons. It then builds the
 * message label, privacy panel, resize panel and button row. The controls stored in fields by the
 * builders are read later, when Upload is clicked, to fill the upload metadata and pick a resize
 * width. Cancel, Escape and, on macOS, Command-Period all close and dispose the dialog without
 * uploading.
 */
package com.pelnono.programs.photolibrary;

import com.aetrion.flickr.uploader.UploadMetaData;
import com.pelnono.platform.util.Env;
import com.pelnono.programs.photolibrary.flickr.FlickrService;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Modal, because the JDialog constructor is called with true, so showing it blocks input to the
 * owner frame until it is disposed.
 */
public class UploadPhotosDialog extends JDialog {

	/**
	 * Resource keys, each resolved to display text through photoLibrary.getMessage.
	 */
	private final static String DIALOG_TITLE_KEY = "UploadPhotosDialog.Title";
	private final static String DIALOG_UPLOAD_KEY = "UploadPhotosDialog.Upload";
	private final static String DIALOG_CANCEL_KEY = "UploadPhotosDialog.Cancel";
	private final static String DIALOG_BODY_MULTI_KEY = "UploadPhotosDialog.Body.Multi";
	private final static String DIALOG_BODY_SINGLE_KEY = "UploadPhotosDialog.Body.Single";
	private final static String DIALOG_PRIVACY_PANEL_TITLE = "UploadPhotosDialog.PrivacyPanel.Title";
	private final static String DIALOG_PRIVACY_PANEL_PUBLIC = "UploadPhotosDialog.PrivacyPanel.Public";
	private final static String DIALOG_PRIVACY_PANEL_PRIVATE = "UploadPhotosDialog.PrivacyPanel.Private";
	private final static String DIALOG_PRIVACY_PANEL_FRIENDS = "UploadPhotosDialog.PrivacyPanel.Friends";
	private final static String DIALOG_PRIVACY_PANEL_FAMILY = "UploadPhotosDialog.PrivacyPanel.Family";
	private final static String DIALOG_RESIZE_PANEL_TITLE = "UploadPhotosDialog.ResizePanel.Title";
	private final static String DIALOG_RESIZE_PANEL_800_PIX = "UploadPhotosDialog.ResizePanel.800pix";
	private final static String DIALOG_RESIZE_PANEL_1280_PIX = "UploadPhotosDialog.ResizePanel.1280pix";
	private final static String DIALOG_RESIZE_PANEL_1600_PIX = "UploadPhotosDialog.ResizePanel.1600pix";
	private final static String DIALOG_RESIZE_PANEL_2048_PIX = "UploadPhotosDialog.ResizePanel.2048pix";
	private final static String DIALOG_RESIZE_PANEL_FULL_SIZE = "UploadPhotosDialog.ResizePanel.FullSize";
	/**
	 * Created by the panel builder methods during construction and read by the listeners
	 * afterwards.
	 */
	private JPanel mainPanel;
	private JPanel buttonPanel;
	private JPanel buttonWrapper;
	private JButton uploadButton;
	private JButton cancelButton;
	private JRadioButton publicRadioButton;
	private JRadioButton privateRadioButton;
	private JCheckBox friendsCheckBox;
	private JCheckBox familyCheckBox;
	private JRadioButton pix800RadioButton;
	private JRadioButton pix1280RadioButton;
	private JRadioButton pix1600RadioButton;
	private JRadioButton pix2048RadioButton;
	private JRadioButton fullSizeRadioButton;
	private ActionListener cancelActionListener;
	private ActionListener uploadActionListener;
	private PhotoLibrary photoLibrary;
	protected static Log log = LogFactory.getLog("com.pelnono.programs.photolibrary");

	public UploadPhotosDialog(final JFrame owner, final PhotoLibrary photoLibrary, final List photosToUpload) {
		super(owner, photoLibrary.getMessage(DIALOG_TITLE_KEY), true);
		this.photoLibrary = photoLibrary;
		final FlickrService flickrService = photoLibrary.getFlickrService();
		// Reads the controls when Upload is clicked, not when the dialog is built, so the metadata
		// reflects the user's final choices.
		uploadActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UploadMetaData uploadMetaData = new UploadMetaData();
				uploadMetaData.setPublicFlag(publicRadioButton.isSelected());
				uploadMetaData.setFriendFlag(friendsCheckBox.isSelected());
				uploadMetaData.setFamilyFlag(familyCheckBox.isSelected());
				// The call runs on the event thread before the dialog hides, so the dialog stays
				// on screen until uploadPhotos returns.
				flickrService.uploadPhotos(photosToUpload, uploadMetaData, getResizePixels());
				UploadPhotosDialog.this.setVisible(false);
				UploadPhotosDialog.this.dispose();
			}
		};
		cancelActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UploadPhotosDialog.this.setVisible(false);
				UploadPhotosDialog.this.dispose();
			}
		};

		// Escape triggers the same cancel action from whichever component inside the dialog has
		// focus.
		getRootPane().registerKeyboardAction(
				cancelActionListener,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Two entries, one per child added below: the main panel and the button wrapper.
		getContentPane().setLayout(new PartitionLayout(true, "p,p", 10));
		String mainPanelText;
		// The count chooses the wording: with 3 photos the multi-photo message gets "3" as its
		// argument, while 1 or an empty list gets the single-photo text.
		if (photosToUpload.size() > 1) {
			mainPanelText = photoLibrary.getMessage(DIALOG_BODY_MULTI_KEY, String.valueOf(photosToUpload.size()));
		} else {
			mainPanelText = photoLibrary.getMessage(DIALOG_BODY_SINGLE_KEY);
		}
		// Must run before getButtonPanel only in the sense of panel order; both depend on the
		// listener fields already assigned above.
		mainPanel = getMainPanel(mainPanelText, photosToUpload);
		buttonPanel = getButtonPanel();
		buttonWrapper = new JPanel();
		buttonWrapper.setLayout(new BorderLayout());
		// The EAST slot of a BorderLayout pushes the button row to the right edge of the dialog.
		buttonWrapper.add(buttonPanel, BorderLayout.EAST);
		getContentPane().add(mainPanel);
		getContentPane().add(buttonWrapper);
		// The dialog is packed before it is positioned, so setLocationRelativeTo centres the final
		// size over the owner.
		pack();
		setLocationRelativeTo(owner);
	}
	
	private JPanel getMainPanel(final String mainPanelText, final List photosToUpload) {
		int numPhotosToUpload = photosToUpload.size();
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new PartitionLayout(true, "p,p,p", 3));
		JLabel mainLabel = new JLabel(mainPanelText);
		// Adds 8 pixels below the label to separate it from the privacy panel.
		mainLabel.setBorder(new EmptyBorder(0, 0, 8, 0));
		mainPanel.add(mainLabel);
		JPanel privacyPanel = getPrivacyPanel();
		mainPanel.add(privacyPanel);
		JPanel resizePhotosPanel = getResizePhotosPanel();
		mainPanel.add(resizePhotosPanel);
		return mainPanel;
	}
	
	private JPanel getPrivacyPanel() {
		JPanel privacyPanel = new JPanel();
		privacyPanel.setLayout(new PartitionLayout(true, "p,p,p", 2));
		privacyPanel.setBorder(new TitledBorder(photoLibrary.getMessage(DIALOG_PRIVACY_PANEL_TITLE)));
		ButtonGroup privacyRadioGroup = new ButtonGroup();
		// Public starts selected, which is why the friends and family boxes start disabled just
		// below.
		publicRadioButton = new JRadioButton(photoLibrary.getMessage(DIALOG_PRIVACY_PANEL_PUBLIC), true);
		privateRadioButton = new JRadioButton(photoLibrary.getMessage(DIALOG_PRIVACY_PANEL_PRIVATE), false);
		privacyRadioGroup.add(publicRadioButton);
		privacyRadioGroup.add(privateRadioButton);
		friendsCheckBox = new JCheckBox(photoLibrary.getMessage(DIALOG_PRIVACY_PANEL_FRIENDS));
		familyCheckBox = new JCheckBox(photoLibrary.getMessage(DIALOG_PRIVACY_PANEL_FAMILY));
		friendsCheckBox.setEnabled(false);
		familyCheckBox.setEnabled(false);
		// friends/family options only apply to private uploads
		privateRadioButton.addChangeListener(new ChangeListener() {
			// Fires on every state change of the private button, including a deselection caused by
			// picking Public in the shared group, so the boxes are re-enabled or disabled to
			// match.
			public void stateChanged(ChangeEvent event) {
				friendsCheckBox.setEnabled(privateRadioButton.isSelected());
				familyCheckBox.setEnabled(privateRadioButton.isSelected());
			}
		});
		JPanel friendsFamilySubpanel = new JPanel();
		friendsFamilySubpanel.setLayout(new PartitionLayout(true, "p,p", 2));
		// A 20-pixel left inset indents the checkboxes under the Private choice.
		friendsFamilySubpanel.setBorder(new EmptyBorder(0, 20, 0, 0));
		friendsFamilySubpanel.add(friendsCheckBox);
		friendsFamilySubpanel.add(familyCheckBox);
		privacyPanel.add(publicRadioButton);
		privacyPanel.add(privateRadioButton);
		privacyPanel.add(friendsFamilySubpanel);
		return privacyPanel;
	}

	private JPanel getResizePhotosPanel() {
		JPanel resizePhotosPanel = new JPanel();
		resizePhotosPanel.setLayout(new PartitionLayout(true, "p,p,p,p,p", 2));
		resizePhotosPanel.setBorder(new TitledBorder(photoLibrary.getMessage(DIALOG_RESIZE_PANEL_TITLE)));
		ButtonGroup resizeRadioGroup = new ButtonGroup();
		pix800RadioButton = new JRadioButton(photoLibrary.getMessage(DIALOG_RESIZE_PANEL_800_PIX), false);
		// 1280 pixels is the preselected size; the group keeps exactly one of the five sizes
		// selected.
		pix1280RadioButton = new JRadioButton(photoLibrary.getMessage(DIALOG_RESIZE_PANEL_1280_PIX), true);
		pix1600RadioButton = new JRadioButton(photoLibrary.getMessage(DIALOG_RESIZE_PANEL_1600_PIX), false);
		pix2048RadioButton = new JRadioButton(photoLibrary.getMessage(DIALOG_RESIZE_PANEL_2048_PIX), false);
		fullSizeRadioButton = new JRadioButton(photoLibrary.getMessage(DIALOG_RESIZE_PANEL_FULL_SIZE), false);
		resizeRadioGroup.add(pix800RadioButton);
		resizeRadioGroup.add(pix1280RadioButton);
		resizeRadioGroup.add(pix1600RadioButton);
		resizeRadioGroup.add(pix2048RadioButton);
		resizeRadioGroup.add(fullSizeRadioButton);
		resizePhotosPanel.add(pix800RadioButton);
		resizePhotosPanel.add(pix1280RadioButton);
		resizePhotosPanel.add(pix1600RadioButton);
		resizePhotosPanel.add(pix2048RadioButton);
		resizePhotosPanel.add(fullSizeRadioButton);
		return resizePhotosPanel;
	}

	private JPanel getButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new PartitionLayout(false, "p,p", 2));
		cancelButton = new JButton(photoLibrary.getMessage(DIALOG_CANCEL_KEY));
		cancelButton.addActionListener(cancelActionListener);
		// On macOS, Command-Period also cancels, registered for the whole focused window rather
		// than only for the button.
		if (Env.isMacOS()) {
			cancelButton.registerKeyboardAction(
					cancelActionListener,
					KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, InputEvent.META_MASK),
					JComponent.WHEN_IN_FOCUSED_WINDOW);
		}
		uploadButton = new JButton(photoLibrary.getMessage(DIALOG_UPLOAD_KEY));
		// Makes Enter trigger Upload as the dialog's default button.
		getRootPane().setDefaultButton(uploadButton);
		uploadButton.addActionListener(uploadActionListener);
		// Upload is added before Cancel, so it appears first in the row.
		buttonPanel.add(uploadButton);
		buttonPanel.add(cancelButton);
		return buttonPanel;
	}

	// 0 means upload at full size
	private int getResizePixels() {
		// The checks run in order and the first selected button wins; for example, choosing 1600
		// returns 1600, and choosing the full-size option falls through every check to 0.
		if (pix800RadioButton.isSelected()) return 800;
		if (pix1280RadioButton.isSelected()) return 1280;
		if (pix1600RadioButton.isSelected()) return 1600;
		if (pix2048RadioButton.isSelected()) return 2048;
		return 0;
	}

}
