/*
 * Builds a white grid of small icon buttons, one for each row of EMOTICON_INFO, for a ChatPanel to
 * show in a popup menu. Clicking a button hides the popup and inserts an HTML IMG tag for that
 * emoticon into the chat panel. In each row the first entry is the image file and the rest are the
 * typed shortcuts for it. createEmoticonMap turns the table into a map from shortcut to image,
 * which the one-argument makeImageTag uses. setPopupMenu must be called for a click to hide the
 * popup, and the buttons never take focus.
 */
package com.pelnono.programs.phone;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.html.HTML;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Panel shown in popup menu that shows the emoticon options.  These buttons are all JButtons
 * with icons.
 */
public class EmoticonPanel
extends JPanel {

    static Log log = LogFactory.getLog("com.pelnono.programs.binder.im");

    /**
     * Index 0 is the image file under ICON_PATH; index 1 is used as the button text when the image
     * is missing and as the alt text of the inserted tag; all entries from index 1 on map to the
     * image.
     */
    public static final String[] SMILING = new String[] {"smiling.gif", ":-)", ":)", ":)", "(-:", "(:"};
    public static final String[] FROWNING = new String[] {"frowning.gif", ":-(", ":("};
    public static final String[] WINKING = new String[] {"winking.gif", ";-)", ";)"};
    public static final String[] STICKING_OUT_TONGUE = new String[] {"sticking-out-tongue.gif", ":-P", ":P", ":-p", ":p"};
    public static final String[] SUPRISED = new String[] {"suprised.gif", "=-O", ":-O", ":-o", ":O"};
    public static final String[] KISSING = new String[] {"kissing.gif", ":-*", "=*", ":*"};
    public static final String[] YELLING = new String[] {"yelling.gif", ">:o", ">-@", "X-(", "x-(", "X(", "x("};
    public static final String[] COOL = new String[] {"cool.gif", "8-)", "B-)"};
    public static final String[] MONEY_MOUTH = new String[] {"money-mouth.gif", ":-$", "$-)", "$-D"};
    public static final String[] FOOT_IN_MOUTH = new String[] {"foot-in-mouth.gif", ":-!"};
    public static final String[] EMBARRASSED = new String[] {"embarrassed.gif", ":-[", ":\">"};
    public static final String[] INNOCENT = new String[] {"innocent.gif", "o:-)", "O:-)"};
    public static final String[] UNDECIDED = new String[] {"undecided.gif", ":-\\", ":-|", ":-I", ":|"};
    public static final String[] CRYING = new String[] {"crying.gif", ":'(", ":'-(", ":-((", ":(("};
    public static final String[] LIPS_ARE_SEALED = new String[] {"lips-are-sealed.gif", ":-X"};
    public static final String[] LAUGHING = new String[] {"laughing.gif", ":-D", ":D"};

    /**
     * The order of the rows sets the order of the buttons in the grid.
     */
    public static final String[][] EMOTICON_INFO = new String[][] {SMILING, FROWNING, WINKING, STICKING_OUT_TONGUE,
        SUPRISED, KISSING, YELLING, COOL, MONEY_MOUTH, FOOT_IN_MOUTH, EMBARRASSED, INNOCENT, UNDECIDED, CRYING, LIPS_ARE_SEALED, LAUGHING};

    /**
     * Used for loading each button's icon through the program's design resources and as the src
     * prefix of the generated tags.
     */
    public static final String ICON_PATH = "design/images/emoticons/";

    ChatPanel chatPanel = null;
    /**
     * Built once in the constructor from the static table; getEmoticonMap hands out this same map.
     */
    private HashMap emoticonMap = null;

    /**
     * Stays null until setPopupMenu is called, and then a click hides nothing.
     */
    JPopupMenu thePopup = null;

    public EmoticonPanel(ChatPanel panel) {
        this.chatPanel = panel;
        emoticonMap = createEmoticonMap();
        initUI();
    }

    public HashMap getEmoticonMap() {
        return emoticonMap;
    }

    public void setPopupMenu(JPopupMenu popup) {
        thePopup = popup;
    }

    /**
     * Static, so the map can be built without a panel; a shortcut listed again in a later row
     * would map to that later row's image. For example ":-P" maps to "sticking-out-tongue.gif".
     */
    public static HashMap createEmoticonMap() {
        HashMap theMap = new HashMap();
        for (int i=0; i < EMOTICON_INFO.length; i++) {
            String[] eInfo = EMOTICON_INFO[i];
            String imageName = eInfo[0];
            for (int j=1; j < eInfo.length; j++) {
                theMap.put(eInfo[j], imageName);
            }
        }
        return theMap;
    }

    private void initUI() {
        setLayout(new BorderLayout());
        setBackground(Color.white);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new PartitionLayout (true, "p,p,p,p", 2));
        mainPanel.setBackground(Color.white);

        // create all the buttons
        JButton button;
        // One listener serves every button because it only changes the colour of the event's
        // source.
        ButtonMouseListener mouseListener = new ButtonMouseListener(this);

        for (int i=0; i < EMOTICON_INFO.length; i++) {
            button = new NoFocusButton(this, new EmoticonAction(this, EMOTICON_INFO[i]));
            button.addMouseListener(mouseListener);
            mainPanel.add(button);
        }

        add(mainPanel);
    }

    // Create the HTML image tag from the smiley text
    public String makeImageTag(String asciiKey) {
        // asciiKey must be a shortcut from EMOTICON_INFO for the map to yield an image name.
        String imageName = (String) emoticonMap.get(asciiKey);
        return makeImageTag(asciiKey, imageName);
    }

    // Create the HTML image tag from the smiley text and image name
    public String makeImageTag(String asciiKey, String imageName) {
        // For example, ":-D" with "laughing.gif" gives <IMG
        // src="design/images/emoticons/laughing.gif" border="0" alt=":-D">.
        return "<IMG src=\"" + ICON_PATH + imageName + "\" border=\"0\" alt=\"" + asciiKey + "\">";
    }

    ///////// INNER CLASS ////////
    static class EmoticonAction extends AbstractAction {
        String[] emoticonInfo;
        final EmoticonPanel emoticonPanel;

        public EmoticonAction(final EmoticonPanel emoticonPanel_, String[] emoticonInfo_) {
            super();
            emoticonPanel = emoticonPanel_;
            this.emoticonInfo = emoticonInfo_;
            try {
                // A missing resource leaves the button with the shortcut text instead of an icon;
                // an exception is logged and leaves the action with neither.
                URL imageURL = emoticonPanel.chatPanel.getProgram().getDesignResource(ICON_PATH + emoticonInfo[0]);
                if (imageURL != null) {
                    ImageIcon icon = new ImageIcon(imageURL);
                    putValue(SMALL_ICON, icon);
                }
                else {
                    log.info ("imageURL null for " + ICON_PATH + emoticonInfo[0]);
                    putValue(NAME, emoticonInfo[1]);
                }
            }
            catch (Exception e) {
                log.error ("Couldn't emote", e);
            }
        }

        public void actionPerformed(final ActionEvent e) {
            // invokeLater runs the work on the event thread after the current event has finished.
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        // hide the popup if it's visible
                        if (emoticonPanel.thePopup != null && emoticonPanel.thePopup.isVisible()) {
                            emoticonPanel.thePopup.setVisible(false);
                        }

                        // have to make all swing changes here.
                        if (e.getSource() instanceof javax.swing.JComponent) {
                            ((javax.swing.JComponent)e.getSource()).setBackground(Color.white);
                        }
                        // The first shortcut of the row goes in as the alt text.
                        String html = emoticonPanel.makeImageTag(emoticonInfo[1], emoticonInfo[0]);
                        emoticonPanel.chatPanel.insertHTML("InsertImage", HTML.Tag.IMG, html);
                    }
                }
            );

        }

    } // end EmoticonAction

    /**
     * Never takes focus and ignores requestFocus, so a click leaves keyboard focus where it was.
     */
    static class NoFocusButton extends JButton {
        private final EmoticonPanel emoticonPanel;


        public NoFocusButton(final EmoticonPanel emoticonPanel_) {
            super();
            this.emoticonPanel = emoticonPanel_;
            initButton();
        }

        public NoFocusButton(final EmoticonPanel emoticonPanel_, Action action) {
            super(action);
            this.emoticonPanel = emoticonPanel_;
            initButton();
        }

        private void initButton() {
            setBackground(Color.white);
            setFocusPainted(false);
            // to make the button smaller
            setBorder(new EmptyBorder(0,0,0,0));
            // The empty border and 20-pixel size make the buttons icon-sized in the grid.
            setMaximumSize(new Dimension(20, 20));
            setPreferredSize(new Dimension(20, 20));
            setMinimumSize(new Dimension(16,  16));
        }

        public boolean isFocusable() {
            return false;
        }

        public void requestFocus() {

        }

        /**
         * Reporting opaque makes Swing paint the white or light-grey background behind the icon.
         */
        public boolean isOpaque() {
            return true;
        }

    } // end NoFocusButton

    /////// INNER CLASS //////
    // Highlights a button while the mouse is over it
    static class ButtonMouseListener extends MouseAdapter {
        private final EmoticonPanel emoticonPanel;

        ButtonMouseListener(final EmoticonPanel emoticonPanel_) {
            this.emoticonPanel = emoticonPanel_;
        }

        /**
         * Highlights a button while the mouse is over it; mouseExited puts the white back.
         */
        public void mouseEntered(MouseEvent e) {
            Object source = e.getSource();
            if (source instanceof JComponent) {
                ((JComponent)source).setBackground(Color.lightGray);
            }
        }

        public void mouseExited(MouseEvent e) {
            Object source = e.getSource();
            if (source instanceof JComponent) {
                ((JComponent)source).setBackground(Color.white);
            }
        }

    } // end ButtonMouseListener

} // end EmoticonPanel
