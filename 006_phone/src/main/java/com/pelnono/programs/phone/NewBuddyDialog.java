package com.pelnono.programs.phone;

import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.StringUtils;

import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import modelobjects.layout.PartitionLayout;

/**
 * This dialog is used to add new AIM or SIP buddies.
 */
public class NewBuddyDialog
        extends JDialog
{
    /**
     * Message catalog keys for labels and buttons. The label texts are looked up when the panel is
     * built. The buddy name label is looked up again each time the SIP layout is switched.
     */
    private static final String CHAT_TYPE_AIM_KEY = "IM.Label.ChatTypeAIM";
    private static final String CHAT_TYPE_SIP_KEY = "IM.Label.ChatTypeSIP";
    private static final String BUDDY_TYPE_KEY = "IM.Label.BuddyType";
    private static final String GROUP_NAME_KEY = "IM.Label.GroupName";
    private static final String BUDDY_NAME_KEY = "IM.Label.BuddyName";
    private static final String BUDDY_NAME_SIP_KEY = "IM.Label.BuddyNameSIP";
    private static final String BUDDY_DISPLAY_NAME="IM.Label.BuddyDisplayName";
    private static final String OK_KEY = "IM.OK";
    private static final String CANCEL_KEY = "IM.Cancel";

    /**
     * Created in init. All getters and setters below delegate to it, so none of them may be called
     * before the constructor finishes.
     */
    private NewBuddyPanel newBuddyPanel = null;
    /**
     * Starts true, so closing the window counts as a cancel. CancelAction sets it to true and
     * OKAction sets it to false just before the dialog closes.
     */
    private boolean cancelled = true;
    private MessageCatalog catalog = null;

    /**
     * Create an instance of the new buddy dialog.
     *
     * @param types - the type of buddies that can be added
     * @param groups - the groups for each of the buddy types
     * @param owner - the parent.
     * @param title - the dialog title
     * @param modal - modal
     * @param catalog - resource strings
     */
    public NewBuddyDialog(final ChatServiceType[] types, final Vector[] groups, final Frame owner, final String title,
                          final boolean modal, final MessageCatalog catalog)
    {
        // When modal is true, show() blocks the caller until an action hides the dialog. The
        // caller can then read the fields directly.
        super(owner, title, modal);
        // Must be assigned before init, because the panel and each ComboObject read dialog.catalog
        // while they are being built.
        this.catalog = catalog;

        init(types, groups);
    }

    /**
     * Initialize the dialog and its UI.
     *
     * @param types - the type of buddies that can be added
     * @param groups - the groups for each of the buddy types
     */
    private void init(final ChatServiceType[] types, final Vector[] groups)
    {
        // Panel container
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // types and groups are parallel arrays: groups[i] holds the group names for types[i]. Both
        // must have at least one entry, since the panel reads types[0] and groups[0] at once.
        newBuddyPanel = new NewBuddyPanel(this, types, groups);
        getContentPane().add(newBuddyPanel);
        // Pressing Enter runs OKAction, including its SIP checks.
        getRootPane().setDefaultButton(newBuddyPanel.getOKButton());
    }

    /**
     * Did the user click OK or close the dialog.
     *
     * @return true if Cancel or Close pressed.
     */
    public boolean wasCancelled()
    {
        // Meaningful only after the dialog has been hidden by OK or Cancel.
        return cancelled;
    }

    /**
     * Set cancel state.
     *
     * @param state - cancelled state.
     */
    void setCancelled(final boolean state)
    {
        cancelled = state;
    }

    /**
     * Retrieve the group name.
     */
    public String getGroupName()
    {
        return newBuddyPanel.getGroupName();
    }

    /**
     * Retrieve the buddy name.
     */
    public String getBuddyName()
    {
        return newBuddyPanel.getBuddyName();
    }

    /**
     * Set the buddy name.
     */
    public void setBuddyName(final String name)
    {
        newBuddyPanel.setBuddyName(name);
    }

    /**
     * The display name field is shown only while SIP is selected. For other types this returns
     * whatever the hidden field holds.
     */
    public String getDisplayName()
    {
        return newBuddyPanel.getDisplayName();
    }

    /**
     * Set the display name.
     */
    public void setDisplayName(final String name)
    {
        newBuddyPanel.setDisplayName(name);
    }

    /**
     * Set the chat type.
     */
    public void setChatType(final ChatServiceType type)
    {
        // If type is not among the offered types, the selection and layout stay unchanged.
        newBuddyPanel.setChatType(type);
    }

    /**
     * Retrieve the chat type.
     */
    public ChatServiceType getChatType()
    {
        return newBuddyPanel.getChatType();
    }


    /**
     * Inner class to create a specific buddy panel.
     */
    static class NewBuddyPanel
            extends JPanel
    {
        JComboBox chatTypeField;
        private JComboBox groupNameField;         //For buddy group name
        private JLabel groupNameLabel;
        private JTextField buddyNameField;        //For buddy name
        private JLabel buddyNameLabel;
        private JTextField displayNameField;
        private JLabel displayNameLabel;
        private JButton okButton;
        private ChatServiceType[] types = null;
        private Vector[] groups = null;
        private boolean inited = false;
        private final NewBuddyDialog dialog;

        /**
         * Constructor. Create the buddy panel
         *
         * @param dialog - view
         * @param types - the type of buddies that can be added
         * @param groups - the groups for each of the buddy types
         */
        public NewBuddyPanel(NewBuddyDialog dialog, final ChatServiceType[] types, final Vector[] groups)
        {
            this.types = null;
            this.groups = null;
            this.inited = true;
            this.dialog=dialog;
            this.types = types;
            this.groups = groups;
            initUI();
        }

        /**
         * true shows the display name row and hides the group row, and switches the buddy name
         * label to its SIP text. false does the reverse.
         */
        private void showSIPFields(final boolean state)
        {
            // The panel is hidden while rows are swapped and validated, then shown again. pack()
            // then resizes the dialog to fit the new set of visible rows.
            setVisible(false);
            groupNameLabel.setVisible(!state);
            groupNameField.setVisible(!state);
            displayNameLabel.setVisible(state);
            displayNameField.setVisible(state);

            if (state)
            {
                buddyNameLabel.setText(dialog.catalog.getString(BUDDY_NAME_SIP_KEY));
            } else
            {
                buddyNameLabel.setText(dialog.catalog.getString(BUDDY_NAME_KEY));
            }

            invalidate();
            validate();

            setVisible(true);
            dialog.pack();
        }


        /**
         * Initialize panel's UI.
         */
        private void initUI()
        {
            this.setLayout(new PartitionLayout(true, "p,p", 2));

            // Main panel to hold labels and text fields.
            final JPanel mainPanel = new JPanel();
            // Label and field are added in pairs, so the order of the adds below decides which
            // label sits beside which field.
            mainPanel.setLayout(new PartitionLayout(false, "p,r", 2));

            //Create buddy group field
            groupNameField = new JComboBox(groups[0]);
            // Editable so a new group name can be typed for non-SIP types. handleChatTypeChange
            // turns this off for SIP.
            groupNameField.setEditable(true);

            //Create chat type combo box
            Vector model = new Vector(types.length);
            // One ComboObject per type, in the same order, so a combo index i also picks
            // groups[i].
            for (int i = 0; i < types.length; i++)
            {
                // ComboObject is an inner class of the dialog, because it needs the dialog's
                // catalog for its label.
                model.add(dialog.new ComboObject(types[i]));
            }
            chatTypeField = new JComboBox(model);
            chatTypeField.setEditable(false);
            chatTypeField.addActionListener(new ActionListener()
            {
                public void actionPerformed(final java.awt.event.ActionEvent event)
                {
                    // The combo is not editable, so the selected item is always one of the
                    // ComboObjects added above.
                    ChatServiceType type = ((ComboObject) chatTypeField.getSelectedItem()).getType();
                    final int index = chatTypeField.getSelectedIndex();
                    handleChatTypeChange(type, index);
                }
            });

            //Create display name field
            displayNameField = new JTextField(25);
            // The panel starts in the non-SIP layout: the display name row stays hidden until SIP
            // is chosen.
            displayNameField.setVisible(false);

            displayNameLabel = new JLabel(dialog.catalog.getString(BUDDY_DISPLAY_NAME));
            displayNameLabel.setVisible(false);

            //Create buddy name field
            buddyNameField = new JTextField(25);
            // showSIPFields swaps this text between BUDDY_NAME_KEY and BUDDY_NAME_SIP_KEY.
            buddyNameLabel = new JLabel(dialog.catalog.getString(BUDDY_NAME_KEY));

            //Add components to main panel
            mainPanel.add(new JLabel(dialog.catalog.getString(BUDDY_TYPE_KEY)));
            mainPanel.add(chatTypeField);
            groupNameLabel = new JLabel(dialog.catalog.getString(GROUP_NAME_KEY));
            mainPanel.add(groupNameLabel);
            mainPanel.add(groupNameField);
            mainPanel.add(displayNameLabel);
            mainPanel.add(displayNameField);
            mainPanel.add(buddyNameLabel);
            mainPanel.add(buddyNameField);

            //Create a panel to hold button components
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            // Kept in a field so the dialog can make it the root pane's default button.
            okButton = new JButton(new OKAction(dialog, dialog.catalog.getString(OK_KEY)));

            //Create Cancel button
            CancelAction cancelAction = new CancelAction(dialog, dialog.catalog.getString(CANCEL_KEY));
            JButton cancelButton = new JButton(cancelAction);

            //Add to buttons to panel
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);

            // Escape cancels while focus is anywhere inside this panel.
            registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            // On macOS, Command-period also cancels. It is bound as WHEN_IN_FOCUSED_WINDOW, so it
            // works whichever component has focus.
            if (Env.isMacOS())
            {
                //Map Command-period key stroke to WHEN_IN_FOCUSED_WINDOW
                cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, Event.META_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
            }

            //Add components to this panel
            this.add(mainPanel);

            //Add button panel
            this.add(buttonPanel);

            inited = true;
        }


        /**
         * index must match the combo position, so that groups[index] belongs to type. Replacing
         * the model drops any group name the user had typed.
         */
        final void handleChatTypeChange(final ChatServiceType type, final int index)
        {
            groupNameField.setModel(new DefaultComboBoxModel(groups[index]));
            if (type == ChatServiceType.SIP)
            {
                // SIP buddies can only go into one of the listed groups. A new name cannot be
                // typed.
                groupNameField.setEditable(false);
            } else
            {
                groupNameField.setEditable(true);
            }

            if (inited)
            {
                showSIPFields(type == ChatServiceType.SIP);
            }
        }


        /**
         * Retrieve the buddy type to add.
         *
         * @return the selected chat service type
         */
        public ChatServiceType getChatType()
        {
            final ChatServiceType type = ((ComboObject) chatTypeField.getSelectedItem()).getType();
            return type;
        }

        /**
         * Types are compared by identity. handleChatTypeChange is called directly so the groups
         * and layout follow the new selection.
         */
        public void setChatType(final ChatServiceType type)
        {
            int count = chatTypeField.getItemCount();
            ChatServiceType theType = null;
            for (int i = 0; i < count; i++)
            {
                theType = ((ComboObject) chatTypeField.getItemAt(i)).getType();
                if (theType == type)
                {
                    chatTypeField.setSelectedIndex(i);
                    handleChatTypeChange(type, i);
                    break;
                }
            }
        }

        /**
         * Get the OK button of this panel
         */
        public JButton getOKButton()
        {
            return okButton;
        }


        /**
         * Get the group name that this buddy belongs to
         *
         * @return The group name of this buddy
         */
        public String getGroupName()
        {
            // Returns the selected or typed group. The cast assumes the group Vectors hold
            // Strings.
            return (String) groupNameField.getSelectedItem();
        }

        /**
         * Get the buddy name that this user wants to add
         *
         * @return The buddy name
         */
        public String getBuddyName()
        {
            return buddyNameField.getText();
        }

        /**
         * Set the buddy name
         *
         * @param name - the buddy name.
         */
        public void setBuddyName(final String name)
        {
            buddyNameField.setText(name);
        }

        public String getDisplayName()
        {
            return displayNameField.getText();

        }

        public void setDisplayName(final String name)
        {
            displayNameField.setText(name);
        }

    }


    /**
     * Define the action to perform when the OK button pressed
     */
    static class OKAction
            extends AbstractAction
    {
        private final NewBuddyDialog dialog;

        public OKAction(NewBuddyDialog dialog, String name)
        {
            super(name);
            this.dialog = dialog;
        }

        /**
         * Only SIP input is checked. Other types close the dialog at once. On a failed check a
         * status message is written and the dialog stays open.
         */
        public void actionPerformed(ActionEvent event)
        {

            if(dialog.getChatType() == ChatServiceType.SIP)
            {
                String phoneNum=dialog.getBuddyName();
                String displayName = dialog.getDisplayName();

                if( StringUtils.isBlank(phoneNum) || StringUtils.isBlank(displayName))
                {
                    ClientManager.getInstance().getCurrentProgram().getGSP().writeStatus("required information is missing");
                    return;
                }

                // The prefix test is case-sensitive. Anything else must be all digits once '-',
                // '+' and spaces are removed: "+1 555-0100" becomes "15550100" and passes. Input
                // such as "- -" strips to "" and fails, as does any number longer than a long can
                // hold.
                if(!phoneNum.startsWith("sip:") && !phoneNum.startsWith("sips:"))
                {
                    String theNum = StringUtils.replace(phoneNum,"-","");
                    theNum = StringUtils.replace(theNum,"+","");
                    theNum = StringUtils.replace(theNum," ","");

                    try
                    {
                            Long.parseLong(theNum); //only checks that the number parses
                    } catch (NumberFormatException e)
                    {
                         ClientManager.getInstance().getCurrentProgram().getGSP().writeStatus("You must enter a valid phone number or sip url");
                         return;
                    }


                }

            }

            // Hiding the dialog returns control from show() in a modal caller.
            dialog.setCancelled(false);
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    /**
     * Define the action to perform when the Cancel button pressed
     */
    static class CancelAction
            extends AbstractAction
    {
        private final NewBuddyDialog dialog;

        public CancelAction(NewBuddyDialog dialog, String name)
        {
            super(name);
            this.dialog = dialog;
        }

        public void actionPerformed(ActionEvent event)
        {
            // Marks the dialog cancelled before hiding it, so the caller sees the flag once show()
            // returns.
            dialog.setCancelled(true);
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    /**
     * Chat type entry shown in the chat type combo box.
     */
    class ComboObject
    {
        private ChatServiceType type = null;
        private String displayName = null;

        public ComboObject(ChatServiceType type)
        {
            this.type = type;

            // Only AOL and SIP get a label. Any other type leaves displayName null.
            if (this.type == ChatServiceType.AOL)
            {
                displayName = catalog.getString("ContactDialog.AimType");
            } else if (this.type == ChatServiceType.SIP)
            {
                displayName = catalog.getString("ContactDialog.SipType");
            }

        }

        public ChatServiceType getType()
        {
            return type;
        }

        public String toString()
        {
            return displayName;
        }
    }

}
