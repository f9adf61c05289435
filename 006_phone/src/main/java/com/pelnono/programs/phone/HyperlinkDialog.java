package com.pelnono.programs.phone;

import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.util.Env;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import modelobjects.layout.PartitionLayout;

/*
 * Dialog for entering hyperlink text and URL.
 */
public class HyperlinkDialog extends JDialog
{
	/**
	 * Catalog keys for the labels and button captions; the text shown comes from the catalog
	 * passed to the constructor.
	 */
	private static final String HYPERLINK_TEXT_KEY = "IM.Label.HyperlinkText";
	private static final String HYPERLINK_URL_KEY = "IM.Label.HyperlinkURL";
	private static final String OK_KEY = "IM.OK";
	private static final String CANCEL_KEY = "IM.Cancel";

	private HyperlinkPanel hyperlinkPanel = null;
	private boolean cancelled = true;
	private MessageCatalog catalog;

	public HyperlinkDialog(Frame owner, String title, boolean modal, MessageCatalog catalog)
	{
		super(owner, title, modal);
		// The catalog must be set before init(), because the panel built there reads
		// dialog.catalog while it is being constructed.
		this.catalog = catalog;
		init();
	}

	private void init()
	{
		// if you don't set this to dispose the dialog won't go away when you cancel or OK!
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		hyperlinkPanel = new HyperlinkPanel(this);
		getContentPane().add(hyperlinkPanel);

		// Pressing Enter in either text field triggers OK. This must follow panel creation, since
		// getOKButton() returns null until initUI() has run.
		getRootPane().setDefaultButton(hyperlinkPanel.getOKButton());
	}

	/**
	 * True unless the OK action ran: Cancel (button, Esc, or cmd-. on the Mac) and closing the
	 * window both count as cancelled.
	 */
	public boolean wasCancelled()
	{
		return cancelled;
	}

	void setCancelled(boolean state)
	{
		cancelled = state;
	}

	/**
	 * Reads the text field at call time, so call it after a modal show returns; dispose() does not
	 * clear what was typed.
	 */
	public String getHyperlinkText()
	{
		return hyperlinkPanel.getHyperlinkText();
	}

	public String getHyperlinkURL()
	{
		return hyperlinkPanel.getHyperlinkURL();
	}

	// --------------------------------------------------------------------------------------------
	// <p>
	// Provides a panel for getting hyperlink text and URL from users.
	// </p>
	// --------------------------------------------------------------------------------------------
	static class HyperlinkPanel extends JPanel
	{
		private JTextField textField;
		private JTextField urlField;
		private JButton okButton;
		private final HyperlinkDialog dialog;

		public HyperlinkPanel(HyperlinkDialog dialog)
		{
			this.dialog = dialog;
			initUI();
		}

		// ----------------------------------------------------------------------------------------
		// <p>
		// Sets up the user interface.
		// </p>
		// ----------------------------------------------------------------------------------------
		private void initUI()
		{
			setLayout(new PartitionLayout(true, "p,p", 2));

			JPanel mainPanel = new JPanel();
			mainPanel.setLayout(new PartitionLayout(false, "p,r", 2));
			// 25 columns only sets the preferred width; longer input still scrolls inside the
			// field.
			textField = new JTextField(25);
			urlField = new JTextField(25);
			mainPanel.add(new JLabel(dialog.catalog.getString(HyperlinkDialog.HYPERLINK_TEXT_KEY)));
			mainPanel.add(textField);
			mainPanel.add(new JLabel(dialog.catalog.getString(HyperlinkDialog.HYPERLINK_URL_KEY)));
			mainPanel.add(urlField);

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			// The OK button is kept in a field so the dialog can make it the root pane's default
			// button.
			okButton = new JButton(new OKAction(dialog, dialog.catalog.getString(HyperlinkDialog.OK_KEY)));
			CancelAction cancelAction = new CancelAction(dialog, dialog.catalog.getString(HyperlinkDialog.CANCEL_KEY));
			JButton cancelButton = new JButton(cancelAction);
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);

			// Add bindings so that pressing Esc works to hide the dialog
			registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
			        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

			// Esc is bound on the panel and fires while focus is inside it. The cmd-. binding uses
			// WHEN_IN_FOCUSED_WINDOW, so it fires wherever focus is in the dialog.
			if (Env.isMacOS())
			{
				// On the Mac, cmd-. also closes a dialog so add that as a binding too
				cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD,
				        ActionEvent.META_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
			}

			// The adding order sets the vertical order: fields above buttons.
			add(mainPanel);
			add(buttonPanel);
		}

		public JButton getOKButton()
		{
			return okButton;
		}

		public String getHyperlinkText()
		{
			return textField.getText();
		}

		public String getHyperlinkURL()
		{
			return urlField.getText();
		}
	}

	// --------------------------------------------------------------------------------------------
	// <p>
	// Handles the OK button being pressed by the user.
	// </p>
	// --------------------------------------------------------------------------------------------
	static class OKAction extends AbstractAction
	{
		private final HyperlinkDialog dialog;

		public OKAction(HyperlinkDialog dialog, String name)
		{
			super(name);
			this.dialog = dialog;
		}

		public void actionPerformed(ActionEvent event)
		{
			// The flag is set before hiding because hiding a modal dialog lets the caller's
			// setVisible(true) return, and the caller then reads wasCancelled().
			dialog.setCancelled(false);
			dialog.setVisible(false);
			dialog.dispose();
		}
	}

	// --------------------------------------------------------------------------------------------
	// <p>
	// Handles the Cancel button being pressed by the user.
	// </p>
	// --------------------------------------------------------------------------------------------
	static class CancelAction extends AbstractAction
	{
		private final HyperlinkDialog dialog;

		public CancelAction(HyperlinkDialog dialog, String name)
		{
			super(name);
			this.dialog = dialog;
		}

		public void actionPerformed(ActionEvent event)
		{
			// Set before hiding, for the same reason as in OKAction.
			dialog.setCancelled(true);
			dialog.setVisible(false);
			dialog.dispose();
		}
	}
}
