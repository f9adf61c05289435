/*
 * Shows chat buddies in a Swing tree grouped under group nodes, with one permanent offline group,
 * and builds a tool bar of service menus and buddy actions for the surrounding window. Buddy
 * events such as online, offline, available, add, remove and sign-off are each wrapped by
 * makeBuddy into an AbstractBuddy subclass chosen by service type. They are then applied to the
 * tree on the Swing event thread through invokeLater, where findNode locates existing nodes by
 * equals on their user objects and addNodeToTree keeps children sorted. Tree selection and mouse
 * presses go through handleEnableActions, which enables the tool bar actions from the selected
 * buddy's capabilities. The constructor must run before postStartupTasks, which keeps the buddy
 * page and fills the tree from it. Away messages are stored in the IM settings page and the away
 * menu is rebuilt from that page after each edit.
 */
package com.pelnono.programs.phone;

import com.pelnono.guiutils.IconButton;
import com.pelnono.guiutils.PopupMenuAction;
import com.pelnono.guiutils.SystemTrayObject;
import com.pelnono.platform.chat.BuddyEvent;
import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatRoomSession;
import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.actions.ShowPepperPageAction;
import com.pelnono.platform.voip.SipURL;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;

/**
 * This is the panel that holds the buddy tree and its tool bar.
 */
public class BuddyListPanel extends JPanel {
	/**
	 * Static and package-visible, so the static nested actions log through the same category as
	 * the panel.
	 */
	static Log log = LogFactory.getLog("com.pelnono.programs.phone");

	/**
	 * Element and attribute names of the away-message XML in the IM settings page, nested as user,
	 * then aolAwayMessages, then message elements that carry a name attribute and a data child
	 * holding the text.
	 */
	private static final String AOL_AWAY_EL = "aolAwayMessages";
	private static final String DATA_EL = "data";
	private static final String MESSAGE_EL = "message";
	private static final String NAME_ATTR = "name";
	private static final String USER_EL = "user";

	/**
	 * Catalog keys whose localized text names the special groups; groups are matched by that
	 * localized text, so the offline group is recognised by comparing group names with
	 * getMessage(OFFLINE_GROUP_NAME_KEY).
	 */
	protected static final String LOCAL_GROUP_NAME_KEY = "IM.LocalBuddies";
	static final String SIP_GROUP_NAME_KEY = "IM.SipBuddies";
	
	protected static final String OFFLINE_GROUP_NAME_KEY = "IM.AIMOffline";

	private static final String BUDDIES_KEY = "IM.Buddies";

	// buttons / actions
	private static final String AIM_KEY = "IM.AIM";

	private static final String AIM_OPTIONS_KEY = "IM.AIMOptions";
	private static final String LOCAL_KEY = "IM.Local";
	private static final String LOCAL_OPTIONS_KEY = "IM.LocalOptions";

	private static final String SEND_IM_KEY = "IM.SendIM";
	private static final String SEND_CHAT_INVITE_KEY = "IM.SendChatInvite";
	static final String ADD_BUDDY_KEY = "IM.AddBuddy";
	private static final String DELETE_BUDDY_KEY = "IM.DeleteBuddy";
	private static final String CALL_KEY = "IM.MakeCall";
	private static final String VIDEO_CALL_KEY = "IM.MakeVideoCall";
	private static final String AWAY_MESSAGE_KEY = "IM.Menu.AwayMessage";
	private static final String IM_KEY = "BuddyListPanel.IM";
	private static final String CHAT_KEY = "BuddyListPanel.Chat";

	// message catalog keys
	private static final String CHAT_INVITE_KEY = "IM.ChatInvite";
	static final String ADDED_BUDDY_KEY = "IM.Status.AddedBuddy";
	static final String BUDDY_NOT_ADDED_KEY = "IM.Status.BuddyNotAdded";

	private static final String SELECT_AIM_BUDDY_KEY = "IM.Status.SelectAIMBuddyForDelete";
	private static final String BUDDY_DELETED_KEY = "IM.Status.BuddyDeleted";
	private static final String BUDDY_WAS_DELETED_KEY = "IM.Status.BuddyWasDeleted";

	private static final String NEW_AWAY_MSG_KEY = "IM.NewAwayMessage";
	private static final String NEW_AWAY_MSG_TITLE_KEY = "IM.Title.NewAwayMessage";
	private static final String EDIT_AWAY_MSG_KEY = "IM.EditAwayMessage";
	private static final String EDIT_AWAY_MSG_TITLE_KEY = "IM.Title.EditAwayMessage";

	/**
	 * The tree uses a DefaultTreeModel built around rootNode, and every helper below casts
	 * getTree().getModel() to DefaultTreeModel.
	 */
	private JTree buddyTree;
	/**
	 * Hidden root whose direct children are the group nodes, including the offline group; buddy
	 * nodes sit one level below.
	 */
	private PepperTreeNode rootNode;

	Phone program = null;

	// local ivars
	private OfflineTreeNode offlineTreeNode = null;

	/**
	 * special groups
	 */
	public static String[] SPECIAL_GROUPS = null;

	private boolean treeNodesInited = false;

	// instance vars
	private JRadioButtonMenuItem invisibleMenuItem = null;

	private JPopupMenu aimMenu = null;
	private Action aimMenuAction = null;

	private JPopupMenu localChatMenu = null;
	private Action localMenuAction = null;

	/**
	 * Null until AIMPopupMenuAction first fires and builds it; the away-message edit actions
	 * replace it with a freshly built menu after each change.
	 */
	private JMenu awayMessageMenu = null;

	private Action aimSignonAction = null;
	
	private Action localSignonAction = null;

	/**
	 * Set by postStartupTasks; removing a SIP buddy reads and saves this page, so that path needs
	 * postStartupTasks to have run first.
	 */
	private Page buddyPage = null;

	private JToolBar theToolBar = null;

	/**
	 * These actions are created in makeToolBar, except the call actions, which come from ChatUIMgr
	 * and are shared with it; enableActions toggles all of them as the selection changes.
	 */
	private IMAction imAction = null;
	private ChatAction chatAction = null;
	private ChatUIMgr.CallAction callAction = null;
	private ChatUIMgr.CallAction videoCallAction = null;
	private DeleteBuddyAction dbAction = null;
	
	private ExecuteDefaultAction executeDefaultAction = null;

	/**
	 * Builds the root node and the static special-group names from the program's message catalog,
	 * fetches the shared call actions, then lays out the panel; the tree stays empty apart from
	 * the offline group until postStartupTasks supplies buddies.
	 */
	@SuppressWarnings("unused")
	public BuddyListPanel(Phone prog, final ChatUIMgr chatMgr) {

		// Must be set first because the root node label, SPECIAL_GROUPS and everything in initUI
		// read messages and resources from the program.
		this.program = prog;

		this.rootNode = new PepperTreeNode(this.program
				.getMessage(BUDDIES_KEY), true);
		
		// Static, so each construction overwrites it; isSpecialGroup and getGroupNames compare
		// against these three localized names: offline, local and SIP.
		BuddyListPanel.SPECIAL_GROUPS = new String[] {
				this.program.getMessage(BuddyListPanel.OFFLINE_GROUP_NAME_KEY),
				this.program.getMessage(BuddyListPanel.LOCAL_GROUP_NAME_KEY),
				this.program.getMessage(BuddyListPanel.SIP_GROUP_NAME_KEY) };

		
		// Fetched before initUI because makeToolBar disables videoCallAction and puts it on a
		// button, so it must already be set when video is enabled.
		callAction = chatMgr.getCallAction();
		videoCallAction = chatMgr.getVideoCallAction();
		
		// Created before initUI, which binds it to the Enter key on the tree; the mouse listener
		// also calls it on double clicks.
		executeDefaultAction = new ExecuteDefaultAction(this);
		
		initUI();
	}

	JPopupMenu getAimMenu() {
		return this.aimMenu;
	}

	Action getAimMenuAction() {
		return this.aimMenuAction;
	}

	JPopupMenu getLocalChatMenu() {
		return this.localChatMenu;
	}

	Action getLocalMenuAction() {
		return this.localMenuAction;
	}

	/**
	 * Stores the page first, then builds BuddyInfo objects from it and hands them to
	 * initTreeNodes, which defers the tree work to the event thread.
	 */
	void postStartupTasks(Page buddyPage) {
		// initiate the tree.
		this.buddyPage = buddyPage;

		initTreeNodes(BuddyMgr.makeBuddyInfoArray(buddyPage, program));
	}

	Page getBuddyPage() {
		return this.buddyPage;
	}

	/**
	 * Returns the buddy behind a buddy node, or null for a group node or no node, after enabling
	 * the actions for that buddy or disabling them all; both the mouse and selection listeners use
	 * the return value.
	 */
	AbstractBuddy handleEnableActions(DefaultMutableTreeNode treeNode) {
		AbstractBuddy buddy = null;

		// only enable chat & IM if this is a buddy node
		if (treeNode != null && (treeNode instanceof BuddyTreeNode)) {
			buddy = (AbstractBuddy) ((BuddyTreeNode) treeNode).getUserObject();
			enableActions(buddy);
		} else { // none, or group node selected. disable actions
			enableActions(null);
		}
		
		return buddy;
	}

	/**
	 * With a null buddy, IM, chat, delete, call and video are disabled, and the phone number field
	 * is cleared unless a call is connected. With a buddy, each action is enabled from that
	 * buddy's capabilities and online state.
	 */
	void enableActions(AbstractBuddy buddy) {
		// if we have no buddy, disable everything.
		if (buddy == null) {
			imAction.setEnabled(false);
			chatAction.setEnabled(false);
			dbAction.setEnabled(false);
			if (program.isVoiceEnabled()) {
				callAction.setEnabled(false);
				if (!program.getConnected()) {
					program.getChatUIMgr().updatePhoneNumber("");
				}
			}
			if (program.isVideoEnabled()) {
				videoCallAction.setEnabled(false);
			}
		} else {
			// we have one or more buddies.
			this.imAction.setEnabled((buddy.supportsIM() && buddy.isOnline())
					|| (!buddy.isOnline() && buddy.supportsPhone() && buddy
							.supportsIM()));
			// IM above and chat here share one rule: allowed for an online buddy that supports it,
			// or for an offline buddy that also supports phone. For example, an offline buddy that
			// supports phone, IM and chat keeps both enabled, while an offline buddy without phone
			// support gets neither.
			this.chatAction.setEnabled((buddy.supportsChat() && buddy
					.isOnline())
					|| (!buddy.isOnline() && buddy.supportsPhone() && buddy
							.supportsChat()));
			// Delete follows supportsAddBuddy, so only buddy types that can be added can be
			// deleted from this panel.
			this.dbAction.setEnabled(buddy.supportsAddBuddy());

			// enable call only if supportsphone is true & we're not in a call.
			if (program.isVoiceEnabled()) {
				// Calling needs phone support and no connected call; during a call the phone
				// number field is left untouched, so the active call's number stays shown.
				callAction.setEnabled(buddy.supportsPhone()
						&& !program.getConnected());
				// Outside a call the phone field mirrors the selection: cleared for a buddy
				// without phone support, filled with the buddy's username otherwise.
				if (!buddy.supportsPhone() && !program.getConnected()) {
					// we don't have a phone, and we're not in a call, so we
					// clear out
					// the Phone number field.
					program.getChatUIMgr().updatePhoneNumber("");
				} else if (buddy.supportsPhone() && !program.getConnected()) {
					// we have a phone, and we're not on a call. Put the phone
					// field
					// in the display.
					program.getChatUIMgr().updatePhoneNumber(
							buddy.getUsername());
				}
			}
			if (program.isVideoEnabled()) {
				// Reads callAction's state as just set, so video is on only when calling is
				// allowed and the buddy supports video; with voice disabled it reads whatever
				// state the call action already had.
				videoCallAction.setEnabled(callAction.isEnabled()
						&& buddy.supportsVideo());
			}
		}
	}

	/**
	 * Return the tool bar for this panel, so we can put it on the top of the
	 * window.
	 */
	JToolBar getToolBar() {
		return this.theToolBar;
	}

	/**
	 * Returns true if the tree has been initialized.
	 */
	public boolean isInitialized() {
		return this.treeNodesInited;
	}

	public Phone getProgram() {
		return this.program;
	}

	/**
	 * initTreeNodes : initialize buddy tree, given an array of buddyInfos.
	 * 
	 * @param buddyInfoArray
	 *            array of BuddyInfo objects
	 */
	void initTreeNodes(BuddyInfo[] buddyInfoArray) {
		// initiate the tree.
		final HashMap groupHash = BuddyMgr.getGroups(buddyInfoArray);

		// Grouping happens on the caller's thread; creating nodes and firing model events is
		// deferred to the event thread because the JTree model must be changed there.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
            public void run() {
				Iterator iter = groupHash.keySet().iterator();
				String groupName = null;
				ArrayList buddyList = null;
				GroupTreeNode groupTreeNode = null;
				AbstractBuddy theBuddy = null;
				GroupInfo groupInfo = null;
				BuddyInfo buddyInfo = null;
				BuddyTreeNode buddyTreeNode = null;
				int i = 0;
				int offlineMemberCount = 0;
				int newOfflineMemberCount = 0;

				while (iter.hasNext()) {
					groupName = (String) iter.next();
					buddyList = (ArrayList) groupHash.get(groupName);

					groupInfo = new GroupInfo(groupName);

					// A new GroupInfo acts as the search key; findNode compares it with each
					// node's user object through equals, searching from the root.
					groupTreeNode = (GroupTreeNode) findNode(null, groupInfo);
					if (groupTreeNode == null) {
						groupTreeNode = new GroupTreeNode(groupInfo);
						// The member count is taken from the list only when the group node is
						// created; a group already in the tree keeps its count.
						groupInfo.setMemberCount(buddyList.size());
						addNodeToTree(rootNode, groupTreeNode);

						// make sure the new node is visible
						expandChildren(BuddyListPanel.this.rootNode);
					}

					// now add each buddy
					boolean isSip = false;
					for (i = 0; i < buddyList.size(); i++) {
						isSip = false;

						buddyInfo = (BuddyInfo) buddyList.get(i);

						// The buddy type is picked by which username is present, SIP first, then
						// AOL, otherwise local; a BuddyInfo carrying both SIP and AOL usernames
						// becomes a SIPBuddy.
						if (buddyInfo
								.getUsername(ChatServiceType.SIP) != null) {
							isSip = true;
							theBuddy = new SIPBuddy(buddyInfo,
									BuddyListPanel.this.program
											.getMessageCatalog());
						} else if (buddyInfo
								.getUsername(ChatServiceType.AOL) != null) {
							theBuddy = new AOLBuddy(buddyInfo,
									BuddyListPanel.this.program
											.getMessageCatalog());
						} else {
							theBuddy = new LocalBuddy(buddyInfo,
									BuddyListPanel.this.program
											.getMessageCatalog());
						}

						// SIP buddies are marked online and available and placed in their own
						// group; every other buddy starts in the offline group until an online
						// event moves it.
						if (isSip) {
							buddyTreeNode = new BuddyTreeNode(theBuddy);
							buddyInfo.setOnline(ChatServiceType.SIP, true);
							buddyInfo.setAvailable(ChatServiceType.SIP, true);
							addNodeToTree(groupTreeNode, buddyTreeNode);

							// update the groupTreeNode so it'll display the
							// updated member count.
							nodeChanged(groupTreeNode);

						} else { // Can only check offline node for AIM and/or
							// Local buddies
							buddyTreeNode = (BuddyTreeNode) findNode(
									BuddyListPanel.this.offlineTreeNode,
									theBuddy);
							// Guards against a second offline node for the same buddy when the
							// list is loaded again; an existing node leaves the count unchanged.
							if (buddyTreeNode == null) {
								buddyTreeNode = new BuddyTreeNode(theBuddy);

								// this is the default state.
								buddyInfo.setOnline(ChatServiceType.AOL, false);
								addNodeToTree(
										BuddyListPanel.this.offlineTreeNode,
										buddyTreeNode);

								newOfflineMemberCount++;
							}

							// newOfflineMemberCount is 0 or 1 for each buddy and is reset right
							// after use; with a count of 3, a newly added buddy makes it 4 and an
							// already present one keeps it at 3.
							offlineMemberCount = ((GroupInfo) BuddyListPanel.this.offlineTreeNode
									.getUserObject()).getMemberCount();
							((GroupInfo) BuddyListPanel.this.offlineTreeNode
									.getUserObject())
									.setMemberCount(offlineMemberCount
											+ newOfflineMemberCount);
							newOfflineMemberCount = 0;

							nodeChanged(BuddyListPanel.this.offlineTreeNode);
						}

					}
				}

			}

		});

	}

	/**
	 * Call nodeChanged on the tree's model.
	 * 
	 * @param theNode
	 */
	void nodeChanged(PepperTreeNode theNode) {

		((DefaultTreeModel) getTree().getModel()).nodeChanged(theNode);

	}

	/**
	 * Finds/creates a BuddyTreeNode for the buddy & adds it to the tree
	 * under the proper group node.
	 */
	protected void addBuddy(ChatServiceType type, BuddyInfo buddyInfo) {
		// Same as the three-argument form without selecting or scrolling to the new node.
		addBuddy(type, buddyInfo, false);
	}

	protected void addBuddy(final ChatServiceType type,
			final BuddyInfo buddyInfo, final boolean selectNode) {
		// Runs on the event thread; the buddy wrapper is built from the service type passed in,
		// not from which usernames the info holds.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
            public void run() {
				final AbstractBuddy buddy = makeBuddy(type, buddyInfo);

				log.debug("got add budddy for " + buddy.getDisplayname());

				GroupInfo groupInfo = new GroupInfo(buddy.getGroup());

				GroupTreeNode groupNode = (GroupTreeNode) findNode(null,
						groupInfo);
				BuddyTreeNode buddyNode = null;
				// A new group's GroupInfo is incremented from its starting count and the root is
				// re-expanded so the group's children are shown.
				if (groupNode == null) {
					groupNode = new GroupTreeNode(groupInfo);
					groupNode.incrementMemberCount();
					addNodeToTree(BuddyListPanel.this.rootNode, groupNode);

					// make sure the new node is visible
					expandChildren(BuddyListPanel.this.rootNode);
				} else if (findNode(null, buddy) == null) {
					// a buddy still in the tree (the list comes again at each sign-on) is
					// counted already
					groupNode.incrementMemberCount();
					// fire nodeChanged...
					nodeChanged(groupNode);
				}

				// Online buddies go under their own group node; offline ones go to the offline
				// group only when not already there, and only then is the offline count raised.
				if (buddy.isOnline()) {
					buddyNode = new BuddyTreeNode(buddy);
					addNodeToTree(groupNode, buddyNode);
					nodeChanged(groupNode);
					// When asked, the new node is selected and scrolled into view; selecting it
					// also triggers the selection listener, which updates the actions.
					if (selectNode) {
						makeNodeVisible(buddyNode, true);
					}
				} else { // offline
					buddyNode = (BuddyTreeNode) findNode(
							BuddyListPanel.this.offlineTreeNode, buddy);
					// need to verify the buddy is not already in the offline
					// group.
					if (buddyNode == null) {
						// add to offline...
						buddyNode = new BuddyTreeNode(buddy);
						addNodeToTree(BuddyListPanel.this.offlineTreeNode,
								buddyNode);
						BuddyListPanel.this.offlineTreeNode.incrementMemberCount();
						nodeChanged(BuddyListPanel.this.offlineTreeNode);
						if (selectNode) {
							makeNodeVisible(buddyNode, true);
						}
					}
				}
			}
		});

	}

	/**
	 * Remove a buddy from the tree.
	 */
	protected void removeBuddy(ChatServiceType type, BuddyInfo buddyInfo) {
		// Same as the three-argument form without selecting the parent group afterwards.
		removeBuddy(type, buddyInfo, false);
	}

	/**
	 * Removes the buddy's node from the tree; SIP buddies are also removed
	 * from the buddy page.
	 */
	protected void removeBuddy(final ChatServiceType type,
			final BuddyInfo buddyInfo, final boolean selectParentNode) {
		
		// The page edit runs on the calling thread and locks the JDOM Document, as initAwayMenu
		// does for its page, so page readers see a consistent tree; only the first buddy element
		// whose id attribute equals the SIP username is removed.
		if (type == ChatServiceType.SIP) {
			// remove from the buddy page.
			String id  = buddyInfo.getUsername(type);
			Document doc = buddyPage.getPageData();
			boolean found = false;
			synchronized(doc) {
				Element rootEl = doc.getRootElement();
				List buddies = rootEl.getChildren("buddy");
				int size = buddies.size();
				Element buddyEl = null;
				for (int i = 0; i < size; i++ ) {
					buddyEl = (Element)buddies.get(i);
					if (id.equals(buddyEl.getAttributeValue("id"))) {
						rootEl.removeContent(buddyEl);
						found = true;
						break;
					}
				}
			}
			// The page is saved only when an element was removed; a failed save is logged and the
			// tree is still updated below.
			if (found) {
				try {
					buddyPage.save();
				} catch (Exception e) {
					log.error("error saving buddyPage", e);
				}
			}
		}
		// Tree changes and the phone-number cleanup are deferred to the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
            public void run() {
				final AbstractBuddy buddy = makeBuddy(type, buddyInfo);

				log.debug("got remove for " + buddy.getDisplayname());

				// A SIP username that SipURL parses as a phone number is also dropped from the
				// program's phone numbers, so removing the buddy removes that number too.
				if (type == ChatServiceType.SIP) {
					// check to see if the username is a phone number.
					// if so, we'll remove it from the program's phone
					// numbers.
					SipURL url = new SipURL(buddyInfo
							.getUsername(ChatServiceType.SIP));
					String phoneNumber = null;

					if (url.isPhoneNumber()) {
						phoneNumber = url.getUsername();
						if (phoneNumber != null) {
							program.removePhoneNumber(phoneNumber);
						}
					}
				}

				// Searches every group, including the offline one; the parent's member count is
				// decremented whichever group held the buddy, keeping the count in step with its
				// children.
				BuddyTreeNode buddyNode = (BuddyTreeNode) findNode(null, buddy);
				if (buddyNode != null) {
					GroupTreeNode groupNode = (GroupTreeNode) buddyNode
							.getParent();
					removeNodeFromTree(buddyNode);
					groupNode.decrementMemberCount();
					// fire nodeChanged...
					nodeChanged(groupNode);
					
					// Selecting the parent group moves the selection off the removed node, and the
					// selection listener then updates the actions for the group.
					if (selectParentNode) {
						makeNodeVisible(groupNode, true);
					}
				}

			}
		});

	}

	protected void initUI() {
		this.setLayout(new PartitionLayout(true, "r", 2));

		// default popup menu item for away messages.
		this.invisibleMenuItem = new JRadioButtonMenuItem("none");

		// set up the tree...
		this.buddyTree = new JTree(this.rootNode);
		// Enter runs the default action for the selected buddy while the tree or anything inside
		// it has focus.
		this.buddyTree.registerKeyboardAction(this.executeDefaultAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		this.buddyTree.addMouseListener(new TreeMouseListener(this));
	
		PepperTreeCellRenderer renderer = new PepperTreeCellRenderer(this);
		this.buddyTree.setCellRenderer(renderer);

		TreeSelectionModel tsm = this.buddyTree.getSelectionModel();
		// Discontiguous selection lets the user pick several buddies at once, which the chat and
		// delete actions read through getSelectedBuddies.
		tsm.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tsm.addTreeSelectionListener(new MyTreeSelectionListener());

		// a special node for offline AIM buddies
		this.offlineTreeNode = new OfflineTreeNode(new GroupInfo(this.program
				.getMessage(OFFLINE_GROUP_NAME_KEY)));
		// The offline group is inserted here once and never removed, so initTreeNodes, addBuddy
		// and offline can always add into it.
		addNodeToTree(this.rootNode, this.offlineTreeNode);

		// hide the root, show handles
		this.buddyTree.setRootVisible(false);

		// With the root hidden, groups appear as top-level rows, and root handles are needed so
		// those groups can still be collapsed and expanded.
		this.buddyTree.setShowsRootHandles(true);

		// now expand things.
		expandRoot();
		// Only the offline group exists at this point; groups added later are expanded by the code
		// that creates them.
		expandChildren(this.rootNode);

		JScrollPane scrollPane = new JScrollPane(this.buddyTree);

		this.add(scrollPane);

		// tool bar for the panel
		this.theToolBar = makeToolBar();

		// The tool bar is built but not added to this panel, so these sizes cover the tree's
		// scroll pane alone; callers place the bar through getToolBar.
		this.setMinimumSize(new Dimension(100, 325));

		this.setPreferredSize(new Dimension(210, 325));

		
	}

	/**
	 * Builds the tool bar for this panel.
	 */
	private JToolBar makeToolBar() {
		// Builds two service buttons that open popup menus and five plain buttons, plus a video
		// button when video is enabled. The buddy-dependent actions start disabled until a buddy
		// is selected.
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		/*
		 * AIM icon/options
		 */
		this.aimMenu = new JPopupMenu();

		// Opens the IM settings page, the same page initAwayMenu reads away messages from.
		ShowPepperPageAction theAction = new ShowPepperPageAction(this.program
				.getPackageId(), this.program.getMessage("AIM.Settings"),
				"data/Settings/IM", "data/Settings");

		this.aimMenu.add(theAction);

		this.aimMenu.addSeparator();

		// signon
		this.aimSignonAction = new SignOnAction(this.program,
				ChatServiceType.AOL);
		// The sign-off entry is a program-wide action looked up by name; AIMPopupMenuAction
		// enables or disables it each time the menu opens.
		this.aimMenu.add(this.aimSignonAction);
		this.aimMenu.add(this.program.getAction("SignOffAOL"));

		// The Away message List is created in AIMPopupMenuAction...

		// a button with aim icon; text, and options popup menu.
		ImageIcon icon = new ImageIcon(this.program
				.getDesignResource("design/images/aim-16.png"));
		String aimText = this.program.getMessage(AIM_KEY);
		// The away-message submenu is added to aimMenu lazily by this action on its first use, not
		// here.
		this.aimMenuAction = new AIMPopupMenuAction(this, aimText, this.aimMenu);
		IconButton button = new IconButton(this.aimMenuAction, icon);

		button.setText(aimText);
		button.setToolTipText(this.program.getMessage(AIM_OPTIONS_KEY));
		toolBar.add(button);

		button.setBorder(new EmptyBorder(5, 5, 5, 5));

		/*
		 * Local chat
		 */
		this.localChatMenu = new JPopupMenu();

		theAction = new ShowPepperPageAction(this.program.getPackageId(),
				this.program.getMessage("Local.Settings"), "data/Settings/IM",
				"data/Settings");
		// Registered under a name so other parts of the program can look up the same settings
		// action; the AIM settings action above is not registered.
		this.program.registerAction("showIMSettingsAction", theAction);

		this.localChatMenu.add(theAction);

		this.localChatMenu.addSeparator();

		// signon
		this.localSignonAction = new SignOnAction(this.program,
				ChatServiceType.LOCAL);
		this.localChatMenu.add(this.localSignonAction);
		this.localChatMenu.add(this.program
				.getAction("SignOffLocal"));

		icon = new ImageIcon(this.program
				.getDesignResource("design/images/local-im-20.png"));
		String localText = this.program.getMessage(LOCAL_KEY);
		this.localMenuAction = new LocalPopupMenuAction(this, localText,
				this.localChatMenu);
		button = new IconButton(this.localMenuAction, icon);
		button.setText(localText);
		button.setToolTipText(this.program.getMessage(LOCAL_OPTIONS_KEY));
		toolBar.add(button);

		button.setBorder(new EmptyBorder(5, 5, 5, 5));

		/*
		 * add "add buddy" button
		 */
		icon = new ImageIcon(this.program
				.getDesignResource("design/images/add-buddy-20.png"));

		String addBuddyText = this.program.getMessage(ADD_BUDDY_KEY);
		NewBuddyDialogAction newBuddyAction = new NewBuddyDialogAction(
				addBuddyText, this.program, this);
		button = new IconButton(newBuddyAction, icon);
		button.setToolTipText(this.program.getMessage(ADD_BUDDY_KEY));
		button.setText(addBuddyText);
		toolBar.add(button);

		button.setBorder(new EmptyBorder(5, 5, 5, 5));

		/*
		 * delete buddy button
		 */
		icon = new ImageIcon(this.program
				.getDesignResource("design/images/delete-buddy-20.png"));
		String dbText = this.program.getMessage(DELETE_BUDDY_KEY);
		// Kept as a field so enableActions can toggle it; it starts disabled because nothing is
		// selected yet.
		this.dbAction = new DeleteBuddyAction(this, dbText);

		this.dbAction.setEnabled(false);

		
		button = new IconButton(this.dbAction, icon);
		button.setText(dbText);
		button.setToolTipText(this.program.getMessage(DELETE_BUDDY_KEY));
		toolBar.add(button);

		button.setBorder(new EmptyBorder(5, 5, 5, 5));

		/*
		 * IM button
		 */
		icon = new ImageIcon(this.program
				.getDesignResource("design/images/IM-20.png"));
		String imText = this.program.getMessage(IM_KEY);
		
		this.imAction = new IMAction(this, imText);
		this.imAction.setEnabled(false);
		
		button = new IconButton(this.imAction, icon);
		button.setText(imText);
		button.setToolTipText(this.program.getMessage(SEND_IM_KEY));
		toolBar.add(button);

		button.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		/*
		 * chat button
		 */
		icon = new ImageIcon(this.program
				.getDesignResource("design/images/chat-20.png"));
		
		String chatText = this.program.getMessage(CHAT_KEY);
		
		// Fixed to ChatServiceType.AOL, so chat invitations gather only selected online buddies of
		// that type.
		this.chatAction = new ChatAction(this, ChatServiceType.AOL,
				chatText);
		
		this.chatAction.setEnabled(false);
		
		button = new IconButton(this.chatAction, icon);
		button.setText(chatText);
		button.setToolTipText(this.program.getMessage(SEND_CHAT_INVITE_KEY));
		toolBar.add(button);
		
		button.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		/*
		 * video call button
		 */
		if (program.isVideoEnabled()) {
			// Reuses the shared ChatUIMgr video action rather than creating one here, so its
			// enabled state is shared with ChatUIMgr.
			icon = new ImageIcon(this.program
					.getDesignResource("design/images/video-20.png"));
			
			this.videoCallAction.setEnabled(false);
			button = new IconButton(
					this.videoCallAction, icon);
			button.setText("Video Call");
			button.setToolTipText(this.program.getMessage(VIDEO_CALL_KEY));
			toolBar.add(button);
			
			button.setBorder(new EmptyBorder(5, 5, 5, 5));			
		}
		return toolBar;
	}

	/**
	 * Works only once initAwayMenu has put invisibleMenuItem into the current ButtonGroup;
	 * selecting it clears every away-message radio item.
	 */
	public void clearAway() {
		this.invisibleMenuItem.setSelected(true);
	}

	/**
	 * Builds the away submenu: new and edit entries, then one radio item per stored message, the
	 * hidden item in the same group, and a clear-away action. nameToSelect preselects the message
	 * whose name attribute matches it ignoring case; null preselects nothing.
	 */
	private JMenu initAwayMenu(String nameToSelect) {
		JMenu awayMessageMenu = new JMenu(this.program
				.getMessage(AWAY_MESSAGE_KEY));

		// new away
		awayMessageMenu.add(new NewAwayMessageAction(this, this.program
				.getMessage(NEW_AWAY_MSG_KEY)));

		// edit away
		awayMessageMenu.add(new EditAwayMessageAction(this, this.program
				.getMessage(EDIT_AWAY_MSG_KEY)));

		awayMessageMenu.addSeparator();

		// now the predefined messages, a radio button per name and
		// message...
		Page settingsPage = this.program.getPage(
				"data/Settings/IM", "data/Settings");
		// The settings page is loaded on demand; a load failure is only logged and the code
		// carries on with whatever page data is present.
		if (!settingsPage.isLoaded()) {
			try {
				settingsPage.load();
			} catch (Exception e) {
				log.error("Error loading settings page", e);
			}
		}

		ButtonGroup buttonGroup = new ButtonGroup();

		Document theDoc = settingsPage.getPageData();
		// Locks the settings Document while reading it and, in the default case, while adding to
		// it and saving.
		synchronized (theDoc) {

			// root element
			Element root = theDoc.getRootElement();

			// child "user"
			Element msgsEl = root.getChild(USER_EL)
					.getChild(AOL_AWAY_EL);

			// When no message container exists, one radio item with the program's default away
			// action is added, and a message element with the default name and a CDATA body is
			// written under user and saved, so later rebuilds take the other branch.
			if (msgsEl == null) { // add a default - we never created one.
				JRadioButtonMenuItem menuItem;

				menuItem = new JRadioButtonMenuItem(new SetAwayAction(this.program));
				awayMessageMenu.add(menuItem);
				buttonGroup.add(menuItem);

				// create the message element
				Element theMsgEl = new Element(MESSAGE_EL);

				// add its name attr
				theMsgEl.setAttribute(NAME_ATTR, this.program
						.getMessage("IM.Label.DefaultAway"));

				// create its data element
				Element dataEl = new Element("data");

				// start with an IM.DefaultAwayMsg
				dataEl.addContent(new CDATA(this.program
						.getMessage("IM.DefaultAwayMsg")));

				// add data el to message el
				theMsgEl.addContent(dataEl);

				// create and add the container to the user element
				Element aolAwayEl = new Element(AOL_AWAY_EL);
				aolAwayEl.addContent(theMsgEl);

				root.getChild(USER_EL)
						.addContent(aolAwayEl);

				// write the page.
				try {
					settingsPage.save();
				} catch (Exception e) {
					log.error("Error saving settings page", e);
				}
			} else {
				JRadioButtonMenuItem menuItem;
				Element msgEl;
				String name;
				String message;

				List messages = msgsEl.getChildren(MESSAGE_EL);
				// Each message element becomes a radio item whose action carries its name
				// attribute and data text; a message without a data child gives a null text.
				for (int i = 0; i < messages.size(); i++) {
					msgEl = (Element) messages.get(i);
					name = msgEl.getAttributeValue(NAME_ATTR);
					message = msgEl.getChildText(DATA_EL);

					menuItem = new JRadioButtonMenuItem(new SetAwayAction(this.program,
							name, message));
					awayMessageMenu.add(menuItem);
					buttonGroup.add(menuItem);

					// if this is the name we want to be preselected, do so.
					if ((nameToSelect != null)
							&& (nameToSelect.equalsIgnoreCase(name))) {
						menuItem.setSelected(true);
					}
				}
			}
		}

		// add the default invisible item, and add it to the button group so
		// we'll only have one selected at a time.
		buttonGroup.add(this.invisibleMenuItem);

		// Everything after the separator sits outside the ButtonGroup, so clear away behaves as a
		// plain action.
		awayMessageMenu.addSeparator();

		// Add "clear away"
		awayMessageMenu.add(this.program.getAction("ClearAwayAOL"));

		return awayMessageMenu;

	}

	/**
	 * Expand from the "root" node...
	 */
	private void expandRoot() {
		// Expands the root path so the group rows under the hidden root are laid out.
		TreeModel model = this.buddyTree.getModel();

		if (model != null && model.getRoot() != null) {
			// make sure we see the root's handle...
			this.buddyTree.expandPath(new TreePath(model.getRoot()));

		}
	}

	/**
	 * Expand all children of the passed parent node.
	 */
	private void expandChildren(TreeNode node) {
		// Expands only the direct children of the node, one level deep; buddies inside groups
		// become visible, but nothing deeper is expanded.
		Enumeration enumeration = node.children();
		DefaultMutableTreeNode childNode = null;
		TreePath path = null;

		while (enumeration.hasMoreElements()) {

			childNode = (DefaultMutableTreeNode) enumeration.nextElement();
			path = new TreePath(childNode.getPath());

			this.buddyTree.expandPath(path);
		}
	}

	public JTree getTree() {
		return this.buddyTree;
	}

	public AbstractBuddy getSelectedBuddy() {
		// Uses the lead selection path only, so with several rows selected just one is considered;
		// a selected group node yields null.
		TreePath selection = getTree().getSelectionPath();
		DefaultMutableTreeNode node;

		if ((selection == null) || (getTree().getSelectionCount() == 0)) {
			return null;
		}
		
		node = (DefaultMutableTreeNode) selection.getLastPathComponent();

		if (node instanceof BuddyTreeNode) {
			return ((BuddyTreeNode) node).getBuddy();
		} 
			return null;
	}
	
	public ArrayList getSelectedBuddies() {
		// Returns null when nothing is selected; otherwise a list of the selected buddies, with
		// group nodes skipped, which may be empty.
		TreePath[] selections = getTree().getSelectionPaths();
		ArrayList results;
		
		if (selections == null) {
			return null;
		}
		
		results = new ArrayList();
		DefaultMutableTreeNode node = null;
		
		for (int i = 0; i < selections.length; i++) {
			node = (DefaultMutableTreeNode)selections[i].getLastPathComponent();
			if (node instanceof BuddyTreeNode) {
				results.add(((BuddyTreeNode) node).getBuddy());
			} 
		}
		return results;
	}

	public BuddyInfo[] getSelectedBuddies(ChatServiceType chatType, boolean onlineOnly) {
		// Keeps selected buddies of the given type, and only online ones when onlineOnly is set;
		// for example, two AOL buddies, one offline, give two entries with onlineOnly false and
		// one with it true. Returns null with no selection and an empty array when nothing
		// matches.
		TreePath[] selections = getTree().getSelectionPaths();
		ArrayList results;
		
		if (selections == null) {
			return null;
		}
		
		results = new ArrayList();
		DefaultMutableTreeNode node = null;
		AbstractBuddy buddy = null;
		
		for (int i = 0; i < selections.length; i++) {
			node = (DefaultMutableTreeNode)selections[i].getLastPathComponent();
			if (node instanceof BuddyTreeNode) {
				buddy = ((BuddyTreeNode) node).getBuddy();
				if ((chatType == buddy.getType())
						&& (!onlineOnly || (onlineOnly && buddy.isOnline()))) {
					results.add(buddy.getBuddyInfo());
				}
			} 
		}
		BuddyInfo[] buddyInfo = new BuddyInfo[results.size()];
		results.toArray(buddyInfo);
		return buddyInfo;
	}
	
	public DefaultMutableTreeNode getSelectedNode() {
		// Returns the lead selected node whether it is a group or a buddy, or null with no
		// selection.
		TreePath selection = getTree().getSelectionPath();
		DefaultMutableTreeNode node;

		if ((selection == null) || (getTree().getSelectionCount() == 0)) {
			return null;
		} else {
			node = (DefaultMutableTreeNode) selection.getLastPathComponent();
			return node;
		}
	}

	/**
	 * Any type other than AOL, LOCAL or SIP yields null, which callers then dereference through
	 * getDisplayname.
	 */
	private AbstractBuddy makeBuddy(ChatServiceType type, BuddyInfo buddyInfo) {

		AbstractBuddy buddy = null;

		if (type == ChatServiceType.AOL) {
			buddy = new AOLBuddy(buddyInfo, this.program.getMessageCatalog());
		} else if (type == ChatServiceType.LOCAL) {
			buddy = new LocalBuddy(buddyInfo, this.program.getMessageCatalog());
		} else if (type == ChatServiceType.SIP) {
			buddy = new SIPBuddy(buddyInfo, this.program.getMessageCatalog());
		}
		return buddy;
	}

	public void offline(BuddyEvent event) {
		log.debug("Got offline event: " + event);

		// The wrapper is built on the event's thread and captured by the runnable, so the tree
		// work uses the buddy as it was when the event arrived.
		final AbstractBuddy buddy = makeBuddy(event.getType(), event.getBuddy());
		@SuppressWarnings("unused")
		final GroupInfo groupInfo = new GroupInfo(buddy.getGroup());

		SwingUtilities.invokeLater(new Runnable() {
			@Override
            public void run() {
				log.debug("got offline for " + buddy.getDisplayname());
				// Local buddies have no offline handling here; the local group is cleared as a
				// whole by signedOff.
				if (buddy instanceof LocalBuddy) {
					return;
				}
				
				// A buddy already in the offline group is left as is, so repeated offline events
				// neither duplicate it nor restart the highlight.
				MutableTreeNode existingNode = findNode(
						BuddyListPanel.this.offlineTreeNode, buddy);

				if (existingNode != null) {
					return;
				}

				// Any node left in a regular group is removed before the new offline node is
				// added.
				existingNode = findNode(null, buddy);
				if (existingNode != null) {
					removeNodeFromTree(existingNode);
				}

				BuddyTreeNode buddyNode = new BuddyTreeNode(buddy);
				// Shown in the offline color at first; BuddyColorUpdater puts it back to the
				// default color about ten seconds later from a separate thread.
				buddyNode.setTextColor(BuddyTreeNode.OFFLINE_COLOR);
				addNodeToTree(BuddyListPanel.this.offlineTreeNode,
						buddyNode);
				BuddyListPanel.this.offlineTreeNode.incrementMemberCount();

				BuddyColorUpdater updater = new BuddyColorUpdater(buddyNode,
						false);
				new Thread(updater).start();

			}
		});

	}

	public void online(BuddyEvent event) {
		// As with offline events, the wrapper is built before scheduling; the GroupInfo built here
		// is the search key, and it is reused as the user object if a new group has to be created.
		final AbstractBuddy buddy = makeBuddy(event.getType(), event.getBuddy());

		log.debug("Got online event for: " + buddy.getDisplayname());
		final GroupInfo groupInfo = new GroupInfo(buddy.getGroup());

		SwingUtilities.invokeLater(new Runnable() {
			@Override
            public void run() {
				log.debug("got online for " + buddy.getDisplayname());
				// Local buddies are ignored here as well, so they reach the tree only through
				// addBuddy or initTreeNodes.
				if (buddy instanceof LocalBuddy) {
					return;
				}

				// Removes the buddy's current node wherever it is; the offline count is lowered
				// only when that node sat in the offline group.
				MutableTreeNode existingNode = findNode(null, buddy);
				if (existingNode != null) {
					// remove from offline group.
					if (existingNode.getParent() == BuddyListPanel.this.offlineTreeNode) {
						BuddyListPanel.this.offlineTreeNode.decrementMemberCount();
					}
					removeNodeFromTree(existingNode);
				}

				MutableTreeNode groupNode = findNode(null, groupInfo);
				boolean newGroup = false;
				// A missing group is created with a count of one for this buddy; an existing
				// group's count is not changed here.
				if (groupNode == null) {
					newGroup = true;
					groupInfo.setMemberCount(1);
					groupNode = new GroupTreeNode(groupInfo);
					addNodeToTree(BuddyListPanel.this.rootNode,
							groupNode);
				}

				BuddyTreeNode buddyNode = new BuddyTreeNode(buddy);
				// Highlighted in the online color, then reset to the default color by
				// BuddyColorUpdater after about ten seconds.
				buddyNode.setTextColor(BuddyTreeNode.ONLINE_COLOR);
				
				addNodeToTree(groupNode, buddyNode);

				BuddyColorUpdater updater = new BuddyColorUpdater(buddyNode,
						true);
				new Thread(updater).start();

				// Only a newly created group needs the root's children expanded so its buddy row
				// shows.
				if (newGroup) {
					// make sure the new node is visible
					expandChildren(BuddyListPanel.this.rootNode);
				}
			}
		});

	}

	public void unAvailable(BuddyEvent event) {
		// Availability changes are handled the same way in both directions, by refreshing the
		// node's buddy info.
		updateNodeBuddyInfo(event);
	}

	public void available(BuddyEvent event) {
		updateNodeBuddyInfo(event);
	}

	/**
	 * Called when a buddy changes its availability or online status.
	 */
	public void updateNodeBuddyInfo(final BuddyEvent event) {

		// Runs on the event thread; buddies not in the tree are ignored, and a found node keeps
		// its place while its AbstractBuddy takes the new BuddyInfo and the row is repainted
		// through nodeChanged.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
            public void run() {
				AbstractBuddy buddy = makeBuddy(event.getType(), event
						.getBuddy());
				BuddyTreeNode node = (BuddyTreeNode) findNode(null, buddy);
				if (node != null) {
					((AbstractBuddy) node.getUserObject()).setBuddyInfo(event
							.getBuddy());
					nodeChanged(node);
				}
			}
		});

	}

	/**
	 * When the user signs off, we need to move all the buddies of those
	 * services from the groups to the offline group; the local group is
	 * removed.
	 */
	public void signedOff(final ChatServiceType services[]) {

		// For each service: LOCAL removes the whole local group node with its children; any other
		// type moves its buddies from the regular groups into the offline group, reusing the same
		// node objects and marking each buddy offline.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
            public void run() {
				ArrayList onlineBuddies = null;
				BuddyTreeNode buddyNode = null;

				for (int i = 0; i < services.length; i++) {
					if (services[i] == ChatServiceType.LOCAL) {
						// find node for Local group...
						GroupInfo groupInfo = new GroupInfo(
								BuddyListPanel.this.program
										.getMessage(LOCAL_GROUP_NAME_KEY));
						GroupTreeNode groupTreeNode = (GroupTreeNode) findNode(
								null, groupInfo);
						if (groupTreeNode != null) {
							removeNodeFromTree(groupTreeNode);
						}
					} else {
						// find all nodes for this type in all groups except for
						// Offline.
						onlineBuddies = findOnlineNodes(services[i]);

						// move them to the offline group...
						for (int j = 0; j < onlineBuddies.size(); j++) {
							buddyNode = (BuddyTreeNode) onlineBuddies.get(j);

							// remove from its group
							removeNodeFromTree(buddyNode);

							// change status
							((AbstractBuddy) buddyNode.getUserObject())
									.setOnline(false);

							// add to offline
							addNodeToTree(
									BuddyListPanel.this.offlineTreeNode,
									buddyNode);
							BuddyListPanel.this.offlineTreeNode.incrementMemberCount();
						}
					}
				}

				// The offline group is refreshed once, after all moves, so its row shows the new
				// member count.
				nodeChanged(BuddyListPanel.this.offlineTreeNode);
			}
		});
	}

	/**
	 * This method finds the nodes(users) which were online prior to a user
	 * signoff. these users need to be removed from the tree.
	 */
	public ArrayList findOnlineNodes(ChatServiceType chatService) {
		// Collects matching nodes first, so signedOff can move them afterwards without changing a
		// group while it is being walked. Every root child except the offline group is cast to
		// GroupTreeNode and every child under it to BuddyTreeNode.
		ArrayList results = new ArrayList();

		DefaultTreeModel treeModel = (DefaultTreeModel) getTree().getModel();

		// root node.
		MutableTreeNode rootNode = (MutableTreeNode) treeModel.getRoot();

		// get number of children (group nodes)
		int groupNodeCount = treeModel.getChildCount(rootNode);

		GroupTreeNode groupNode = null;
		BuddyTreeNode buddyNode = null;
		int onlineUserCount;

		for (int i = 0; i < groupNodeCount; i++) {
			groupNode = (GroupTreeNode) treeModel.getChild(rootNode, i);

			// skip the offline group node.
			if (((GroupInfo) groupNode.getUserObject()).getGroupName().equals(
					this.program.getMessage(OFFLINE_GROUP_NAME_KEY))) {
				continue;
			}

			// okay get the users in this group..
			onlineUserCount = treeModel.getChildCount(groupNode);

			for (int j = 0; j < onlineUserCount; j++) {
				buddyNode = (BuddyTreeNode) treeModel.getChild(groupNode, j);

				if (((AbstractBuddy) buddyNode.getUserObject()).getType() == chatService) {
					results.add(buddyNode);
				}
			}
		}
		return results;
	}

	public ArrayList getAllBuddies(ChatServiceType chatService, boolean onlineOnly) {
		// Returns BuddyInfo objects of the given type from every group; onlineOnly only skips the
		// offline group, so buddies elsewhere count as online by where they sit, without checking
		// isOnline.
		ArrayList results = new ArrayList();

		DefaultTreeModel treeModel = (DefaultTreeModel) getTree().getModel();
		// root node.
		MutableTreeNode rootNode = (MutableTreeNode) treeModel.getRoot();

		// get number of children (group nodes)
		int groupNodeCount = treeModel.getChildCount(rootNode);

		GroupTreeNode groupNode = null;
		BuddyTreeNode buddyNode = null;
		AbstractBuddy buddy = null;
		int userCount;

		for (int i = 0; i < groupNodeCount; i++) {
			groupNode = (GroupTreeNode) treeModel.getChild(rootNode, i);

			// get the users in this group..
			if (onlineOnly) {
				// skip the offline group node.
				if (((GroupInfo) groupNode.getUserObject()).getGroupName()
						.equals(this.program.getMessage(OFFLINE_GROUP_NAME_KEY))) {
					continue;
				}
			}
			userCount = treeModel.getChildCount(groupNode);

			for (int j = 0; j < userCount; j++) {
				buddyNode = (BuddyTreeNode) treeModel.getChild(groupNode, j);
				buddy = (AbstractBuddy)buddyNode.getUserObject();
				
				if (buddy.getType() == chatService) {
					results.add(buddy.getBuddyInfo());
				}
			}
		}
		return results;
	}

	public Vector getGroupNames(boolean ignoreSpecialGroups) {
		// Returns group names in tree order; with ignoreSpecialGroups set, names equal to any
		// SPECIAL_GROUPS entry, ignoring case, are left out.
		Vector results = new Vector();

		DefaultTreeModel treeModel = (DefaultTreeModel) getTree().getModel();
		// root node.
		MutableTreeNode rootNode = (MutableTreeNode) treeModel.getRoot();

		// get number of children (group nodes)
		int childCount = treeModel.getChildCount(rootNode);

		DefaultMutableTreeNode childNode = null;

		for (int i = 0; i < childCount; i++) {
			childNode = (DefaultMutableTreeNode) treeModel.getChild(rootNode, i);

			if (childNode instanceof GroupTreeNode) {
				String groupName = ((GroupInfo) childNode.getUserObject())
						.getGroupName();
				if (ignoreSpecialGroups) {
					if (!isSpecialGroup(groupName)) {
						results.add(groupName);
					}
				} else {
					results.add(groupName);
				}
			}
		}
		return results;
	}

	public boolean isSpecialGroup(String groupName) {
		// Depends on SPECIAL_GROUPS having been filled by the constructor; the comparison ignores
		// case.
		for (int i = 0; i < BuddyListPanel.SPECIAL_GROUPS.length; i++) {
			if (BuddyListPanel.SPECIAL_GROUPS[i]
					.equalsIgnoreCase(groupName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * findNode - check to see if a node which contains userObject already
	 * exists.
	 * 
	 * @param startingNode
	 *            a MutableTreeNode to start with; if null, we'll use the root
	 *            node.
	 * @param userObject
	 *            The object to look for.
	 * @return if we find a node which contains userObject, we return the node.
	 *         Otherwise, this will return null.
	 */
	public MutableTreeNode findNode(MutableTreeNode startingNode,
			Object userObject) {
		// A null starting node means the hidden root, so the whole tree is searched; passing
		// offlineTreeNode limits the search to that group.
		DefaultTreeModel treeModel = (DefaultTreeModel) getTree().getModel();

		if (startingNode == null) {
			startingNode = (MutableTreeNode) treeModel.getRoot();
		}
		log.debug("Root node is:" + startingNode);

		MutableTreeNode foundNode = searchChildren(startingNode, userObject,
				treeModel);
		log.debug("Found Node=" + foundNode);
		return foundNode;
	}

	private MutableTreeNode searchChildren(TreeNode parentNode,
			Object userObject, DefaultTreeModel treeModel) {
		DefaultMutableTreeNode childNode = null;
		// Depth-first search in child order returning the first node whose user object equals the
		// key. Nodes without children report isLeaf, so empty groups are not descended into.
		int childCount = treeModel.getChildCount(parentNode);

		for (int i = 0; i < childCount; i++) {
			childNode = (DefaultMutableTreeNode) treeModel.getChild(parentNode,
					i);

			if (childNode.getUserObject().equals(userObject)) {
				log.debug("Found treeNode for :" + childNode);
				return childNode;
			} else if (!childNode.isLeaf()) {
				MutableTreeNode foundNode = searchChildren(childNode,
						userObject, treeModel);
				if (foundNode != null) {
					return foundNode;
				}
			}
		}
		return null;
	}

	/**
	 * addNodeToTree : adds the given childNode to the parentNode, in a sorted
	 * fashion.
	 * 
	 * @param parentNode
	 * @param childNode
	 */
	public void addNodeToTree(MutableTreeNode parentNode,
			MutableTreeNode childNode) {

		// Inserting through the model fires the insert events the JTree needs to show the new row.
		DefaultTreeModel treeModel = (DefaultTreeModel) getTree().getModel();

		// insert the new child node.
		treeModel.insertNodeInto(childNode, parentNode, findInsertPos(
				parentNode, childNode));
	}

	/**
	 * Implements a binary search so we can find the correct place to add the
	 * child node.
	 */
	private int findInsertPos(MutableTreeNode parentNode,
			MutableTreeNode childNode) {
		int upperBound;
		int lowerBound;
		int index = 0;
		int position;

		// Returns where to insert so children stay in compare order. Before the first child gives
		// 0, after the last gives the child count, otherwise a binary search. For children A, C, E
		// and a new D: bounds 0 and 2, index 1 holds C, D is greater so the lower bound becomes 1,
		// and the result 2 gives A, C, D, E.
		int parentSize = parentNode.getChildCount();

		// If the parent is empty, add the child at position 0.
		if (parentSize == 0) {
			position = 0;
		} else if (compare(childNode, parentNode.getChildAt(0)) < 0) {
			// child < first child, so place it at 0.
			position = 0;
		} else if (compare(childNode, parentNode
				.getChildAt(parentSize - 1)) > 0) {
			// child > last child so put it after last child.
			position = parentSize;
		} else {
			// search for correct index for insertion.
			lowerBound = 0;
			upperBound = parentSize - 1;

			// while range is not 1 wide...
			while ((upperBound - lowerBound) > 1) {
				// Keeps lowerBound at or below the new child and upperBound above it, so the loop
				// ends with the two bounds adjacent and upperBound as the slot.
				index = (((upperBound - lowerBound) / 2) + lowerBound);

				if (compare(childNode, parentNode.getChildAt(index)) < 0) {
					upperBound = index;
				} else {
					lowerBound = index;
				}
			}
			// the correct position is the upper bound.
			position = upperBound;
		}

		return position;

	}

	/**
	 * compare two items
	 * 
	 * @param o1
	 *            first object
	 * @param o2
	 *            second object
	 * @returns a negative intenger if o1 < o2, zero if o1 = o2, or a positive
	 *          integer if o1 > o2
	 */
	protected int compare(Object o1, Object o2) {
		// Casts the first argument to Comparable, so every node handed to addNodeToTree must be
		// Comparable or the cast throws ClassCastException.
		return ((Comparable) o1).compareTo(o2);
	}

	/**
	 * removeNodeFromTree: remove the given node from the tree.
	 * 
	 * @param theNode
	 */
	public void removeNodeFromTree(MutableTreeNode theNode) {

		// A node without a parent is already detached, so nothing is removed and no model event is
		// fired.
		MutableTreeNode parentNode = (MutableTreeNode) theNode.getParent();

		DefaultTreeModel treeModel = (DefaultTreeModel) getTree().getModel();

		if (parentNode != null) {
			treeModel.removeNodeFromParent(theNode);
		}
	}

	/**
	 * Makes the passed node visible in the tree. if it is outside the
	 * viewport, we scroll its *immediate* parent into view first, then the
	 * node itself.
	 */
	public void makeNodeVisible(DefaultMutableTreeNode node, boolean selectNode) {
		// makeVisible expands the node's ancestors first, so getPathBounds can return the row's
		// bounds in tree coordinates.
		TreePath nodePath = new TreePath(node.getPath());

		getTree().makeVisible(nodePath);

		if (selectNode) {
			getTree().setSelectionPath(nodePath);
		}

		Rectangle nodeBounds = getTree().getPathBounds(nodePath);

		// The viewport is looked up as an ancestor of this panel; when the panel is not inside
		// one, the method stops after expanding and selecting.
		JViewport viewport = (JViewport) SwingUtilities.getAncestorOfClass(
				JViewport.class, this);

		if (viewport == null) {
			return;
		}

		int parentHeight = viewport.getExtentSize().height;

		int treeOffset = this.getLocation().y;

		// The panel's y within the viewport turns tree coordinates into viewport ones; with a row
		// at y 400, height 18 and the panel at y minus 100 in a 250-pixel-high view, top is 300
		// and bottom 318, past 250, so it scrolls.
		int nodeTop = nodeBounds.y + treeOffset;
		int nodeBot = (nodeBounds.y + nodeBounds.height + treeOffset);

		// if the node is not visible, try to make it visible...
		if ((nodeTop < 0) || (nodeBot > parentHeight)) {
			DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node
					.getParent();

			// make parent visible first...
			if (parentNode != null) {
				// Scrolling to the parent group first brings the group's row into view when
				// possible, then the node's own scroll brings the buddy row in.
				TreePath parentPath = new TreePath(parentNode.getPath());

				scrollPathToVisible(parentPath, false);
				repaint();
			}
			
			scrollPathToVisible(nodePath, false);
			repaint();
		}
		
	}

	public void refreshNode(PepperTreeNode node) {
		DefaultTreeModel treeModel = (DefaultTreeModel) getTree().getModel();
		node.refresh(getTree(), treeModel);

	}

	public void scrollPathToVisible(TreePath nodePath) {
		scrollPathToVisible(nodePath, false);
	}

	// used by makeNodeVisible
	public void scrollPathToVisible(TreePath nodePath, boolean horizontalToo) {
		// When horizontal scrolling is not wanted the rectangle is widened to start at x 0 while
		// keeping its right edge; a row at x 40 with width 100 becomes x 0 and width 140.
		Rectangle nodeBounds = getTree().getPathBounds(nodePath);

		if (!horizontalToo) {
			int x = nodeBounds.x;

			nodeBounds.x = 0;
			nodeBounds.width += x;
		}

		scrollRectToVisible(nodeBounds);
	}

	/**
	 * Returns the Action.NAME value of the first selected button's action in the menu, or null
	 * when none is selected; the hidden item is not in the menu, so a cleared away state also
	 * gives null. initAwayMenu then matches this against each message's name attribute ignoring
	 * case.
	 */
	public String findSelectedName(JMenu awayMenu) {
		// Iterate over the component's of the away menu; if AbsractButton &
		// isSelected...
		// get the name and return it.
		Component[] comps = awayMenu.getMenuComponents();
		AbstractButton button;

		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof AbstractButton) {
				button = (AbstractButton) comps[i];

				if (button.isSelected()) {
					return (String) button.getAction().getValue(Action.NAME);
				}
			}
		}
		return null;
	}
	
	/**
	 * Default action on a buddy, run by Enter on the tree and by a double click through
	 * TreeMouseListener; group nodes are ignored.
	 */
	static class ExecuteDefaultAction extends AbstractAction {

		private final BuddyListPanel buddyListPanel;

		public ExecuteDefaultAction(BuddyListPanel buddyListPanel) {
			this.buddyListPanel = buddyListPanel;
		}

		@Override
        public void actionPerformed(
				@SuppressWarnings("unused") ActionEvent event) {
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) this.buddyListPanel.buddyTree
					.getLastSelectedPathComponent();

			if ((treeNode != null) && (treeNode instanceof BuddyTreeNode)) {
				AbstractBuddy buddy = (AbstractBuddy) ((BuddyTreeNode) treeNode)
						.getUserObject();
				executeAction(buddy);
			}
		}

		public void executeAction(AbstractBuddy buddy) {
			// Phone takes priority over IM. The shared call action is fired with a null event and
			// is not given the buddy.
			if (buddy.supportsPhone()) {
				this.buddyListPanel.callAction.actionPerformed(null);
			} else if (buddy.supportsIM()) {
				this.buddyListPanel.imAction.initiateIM(buddy);
			}
		}
	};

	/**
	 * Opens the edit dialog modally, then rebuilds the away submenu from the settings page so the
	 * changes appear. It is reached from inside that submenu, so awayMessageMenu is already built.
	 */
	static class EditAwayMessageAction extends AbstractAction {

		private final BuddyListPanel buddyListPanel;

		public EditAwayMessageAction(BuddyListPanel buddyListPanel, String name) {
			super(name);
			this.buddyListPanel = buddyListPanel;
		}

		@Override
        public void actionPerformed(
				@SuppressWarnings("unused") ActionEvent event) {
			// get away message dialog.
			AwayMessageDialog dialog = new AwayMessageDialog(
					this.buddyListPanel.program, this.buddyListPanel.program
							.getMainFrame(),

					this.buddyListPanel.program
							.getMessage(EDIT_AWAY_MSG_TITLE_KEY), true, false);

			dialog.pack();
			dialog.setLocationRelativeTo(this.buddyListPanel.program
					.getMainFrame());
			dialog.show();

			// Leaves only when the dialog was cancelled and nothing was deleted; a delete followed
			// by cancel still rebuilds the menu.
			if (!dialog.wasItemDeleted() && dialog.wasCancelled()) {
				return;
			}

			// The current selection's name is read before the old menu is discarded, so the same
			// message stays selected after the rebuild when it still exists.
			String selectedName = this.buddyListPanel
					.findSelectedName(this.buddyListPanel.awayMessageMenu);
			// The old submenu is removed and the rebuilt one appended, so it stays the last entry
			// of aimMenu.
			this.buddyListPanel.aimMenu
					.remove(this.buddyListPanel.awayMessageMenu);

			this.buddyListPanel.awayMessageMenu = this.buddyListPanel
					.initAwayMenu(selectedName);
			this.buddyListPanel.aimMenu.add(this.buddyListPanel.awayMessageMenu);
		}
	};

	static class NewAwayMessageAction extends AbstractAction {

		private final BuddyListPanel buddyListPanel;

		public NewAwayMessageAction(BuddyListPanel buddyListPanel, String name) {
			super(name);
			this.buddyListPanel = buddyListPanel;
		}

		@Override
        public void actionPerformed(
				@SuppressWarnings("unused") ActionEvent event) {
			// get away message dialog.
			AwayMessageDialog dialog = new AwayMessageDialog(
					this.buddyListPanel.program, this.buddyListPanel.program
							.getMainFrame(),

					this.buddyListPanel.program
							.getMessage(NEW_AWAY_MSG_TITLE_KEY), true, true);

			dialog.pack();
			dialog.setLocationRelativeTo(this.buddyListPanel.program
					.getMainFrame());
			dialog.show();

			// Unlike editing, any cancel skips the rebuild.
			if (dialog.wasCancelled()) {
				return;
			}

			String selectedName = this.buddyListPanel
					.findSelectedName(this.buddyListPanel.awayMessageMenu);
			this.buddyListPanel.aimMenu
					.remove(this.buddyListPanel.awayMessageMenu);

			this.buddyListPanel.awayMessageMenu = this.buddyListPanel
					.initAwayMenu(selectedName);
			this.buddyListPanel.aimMenu.add(this.buddyListPanel.awayMessageMenu);
		}
	};

	/**
	 * Before showing the local popup, the sign-on and sign-off entries are set from whether the
	 * LOCAL chat service is running.
	 */
	static class LocalPopupMenuAction extends PopupMenuAction {

		private final BuddyListPanel buddyListPanel;

		public LocalPopupMenuAction(BuddyListPanel buddyListPanel,
				String name, JPopupMenu popup) {
			super(name, popup);
			this.buddyListPanel = buddyListPanel;
		}

		@Override
        public void actionPerformed(ActionEvent event) {
			// if we're not signed on, we need to set the menu item back to
			// enabled...

			ChatService chatService = ClientManager.getInstance()
					.getChatService();
			// While running, sign-on is disabled and relabelled with ChatUIMgr's local tray
			// tooltip text; otherwise it is enabled with its normal label and sign-off is
			// disabled.
			if (chatService.isRunning(ChatServiceType.LOCAL)) {
				this.buddyListPanel.localSignonAction.setEnabled(false);

				// change name of it...
				this.buddyListPanel.localSignonAction.putValue(Action.NAME,
						this.buddyListPanel.program.getChatUIMgr()
								.localTrayToolTip);
				this.buddyListPanel.program.getAction(
						"SignOffLocal").setEnabled(true);
			} else {
				this.buddyListPanel.localSignonAction.setEnabled(true);
				this.buddyListPanel.localSignonAction.putValue(Action.NAME,
						this.buddyListPanel.program
								.getMessage("SignOnLocal"));
				this.buddyListPanel.program.getAction(
						"SignOffLocal").setEnabled(false);
			}

			// A system tray source shows the popup on its own, so only other sources fall through
			// to PopupMenuAction's default showing.
			if ((event.getSource() != null)
					&& (event.getSource() instanceof SystemTrayObject)) {
				// the system tray shows the popup itself.
				log.debug("SystemTray will show popup..");
			} else {
				// just default to the popup menu action.
				super.actionPerformed(event);
			}
		}
	}

	/**
	 * On each use it syncs the AIM menu's entries with the AOL chat service's state; the away
	 * submenu is built on the first use.
	 */
	static class AIMPopupMenuAction extends PopupMenuAction {
		private boolean popupInited = false;

		private final BuddyListPanel buddyListPanel;

		public AIMPopupMenuAction(BuddyListPanel buddyListPanel, String name, JPopupMenu popup) {
			super(name, popup);
			this.buddyListPanel = buddyListPanel;

			popupInited = false;
		}

		@Override
        public void actionPerformed(ActionEvent event) {
			// popupInited is per action instance, so the away submenu is added to the popup
			// exactly once; later changes replace it through the edit and new away actions.
			if (!popupInited) {
				this.buddyListPanel.awayMessageMenu = this.buddyListPanel
						.initAwayMenu(null);
				getPopupMenu().add(this.buddyListPanel.awayMessageMenu);
				popupInited = true;
			}

			ChatService chatService = ClientManager.getInstance()
					.getChatService();
			if (chatService.isRunning(ChatServiceType.AOL)) {
				this.buddyListPanel.aimSignonAction.setEnabled(false);

				// change name of it...
				this.buddyListPanel.aimSignonAction.putValue(Action.NAME,
						this.buddyListPanel.program.getChatUIMgr()
								.aolTrayToolTip);
				this.buddyListPanel.program.getAction(
						"SignOffAOL").setEnabled(true);
				this.buddyListPanel.awayMessageMenu.setEnabled(true);
				// A non-null away value from the chat service enables clear away; otherwise clear
				// away is disabled and the hidden radio item is selected, so no message appears
				// chosen.
				if (chatService.getAway(ChatServiceType.AOL) != null) {
					this.buddyListPanel.program.getAction(
							"ClearAwayAOL").setEnabled(true);
				} else {
					this.buddyListPanel.program.getAction(
							"ClearAwayAOL").setEnabled(false);
					this.buddyListPanel.clearAway();
				}
			} else {
				// Signed off: sign-on is enabled and relabelled, while sign-off, clear away and
				// the whole away submenu are disabled.
				this.buddyListPanel.aimSignonAction.setEnabled(true);
				this.buddyListPanel.aimSignonAction.putValue(Action.NAME,
						this.buddyListPanel.program
								.getMessage("SignOnAOL"));
				this.buddyListPanel.program.getAction(
						"SignOffAOL").setEnabled(false);
				this.buddyListPanel.program.getAction(
						"ClearAwayAOL").setEnabled(false);
				this.buddyListPanel.awayMessageMenu.setEnabled(false);
			}

			if ((event.getSource() != null)
					&& (event.getSource() instanceof SystemTrayObject)) {
				// the system tray shows the popup itself.
				log.debug("SystemTray will show popup..");
			} else {
				// just default to the popup menu action.
				super.actionPerformed(event);
			}
		}
	}

	/**
	 * Deletes the selected AOL and SIP buddies through the chat service, then removes each from
	 * the panel; local buddies in the selection are not deleted.
	 */
	static class DeleteBuddyAction extends AbstractAction {
		private final BuddyListPanel buddyListPanel;

		public DeleteBuddyAction(BuddyListPanel buddyListPanel, String name) {
			super(name);
			this.buddyListPanel = buddyListPanel;
		}

		@Override
        public void actionPerformed(ActionEvent event) {
			// first null check..
			BuddyInfo[] aolBuddies = this.buddyListPanel
					.getSelectedBuddies(ChatServiceType.AOL, false);
			BuddyInfo[] sipBuddies = this.buddyListPanel
					.getSelectedBuddies(ChatServiceType.SIP, false);

			// With nothing deletable selected, a status message asks for a buddy and no request is
			// sent.
			if (((aolBuddies == null) && (sipBuddies == null))
					|| ((aolBuddies.length == 0) && (sipBuddies.length == 0))) {
				this.buddyListPanel.program
						.writeStatus(this.buddyListPanel
								.getProgram()
								.getMessage(
										BuddyListPanel.SELECT_AIM_BUDDY_KEY));
				return;
			}

			removeBuddies(ChatServiceType.AOL, aolBuddies);
			removeBuddies(ChatServiceType.SIP, sipBuddies);

		}

		/**
		 * Using the buddyInfo array, call removeBuddy to remove each buddy.
		 */
		private void removeBuddies(ChatServiceType type,
				BuddyInfo[] selectedBuddies) {
			ChatService service = ClientManager.getInstance().getChatService();

			// Each buddy is removed by its own request; after a failure an AOL buddy stays in the
			// tree, while a SIP buddy is still removed from the panel and the page.
			for (int i = 0; i < selectedBuddies.length; i++) {
				try {
					log.debug("sending removeBuddy for "
							+ selectedBuddies[i]);
					service.removeBuddy(new ChatServiceType[] { type },
							selectedBuddies[i]);
				} catch (Exception e) {
					String displayName = selectedBuddies[i]
							.getDisplayname(type);
					this.buddyListPanel.program.writeStatus(this.buddyListPanel
							.getProgram().getMessageCatalog().getMessage(
							BuddyListPanel.BUDDY_DELETED_KEY, displayName));
					log.error("removeBuddy failed for "
							+ selectedBuddies[i].getDisplayname(type), e);
					if (type == ChatServiceType.SIP) {
						// we removed our local copy, so we can remove
						// from the panel.
					} else {
						continue;
					}
				}
				this.buddyListPanel.program
						.writeStatus(this.buddyListPanel
								.getProgram()
								.getMessageCatalog()
								.getMessage(
										BuddyListPanel.BUDDY_WAS_DELETED_KEY,
										selectedBuddies[i].getDisplayname(type)));

				// Passing true selects the buddy's former group after removal, which also
				// refreshes the enabled actions.
				this.buddyListPanel.removeBuddy(type, selectedBuddies[i], true);
			}
		}
	}

	 /**
	  * Inner class so it can reach nodeChanged on the panel; it runs on its own thread, waits
	  * about ten seconds, then resets the node's color on the event thread.
	  */
	 class BuddyColorUpdater implements Runnable {

		private BuddyTreeNode buddyNode = null;

		public BuddyColorUpdater(BuddyTreeNode buddyNode, boolean online) {
			this.buddyNode = buddyNode;
		}

		@Override
        public void run() {
			try {
				// The wait happens off the event thread so the UI keeps responding; an
				// interruption or any other exception skips the color reset.
				Thread.sleep(1000 * 10); // sleep 10 seconds

				// change the color of the node back to the default...
				SwingUtilities.invokeLater(new Runnable() {
					@Override
                    public void run() {
						BuddyColorUpdater.this.buddyNode.setTextColor(PepperTreeNode.DEFAULT_COLOR);

						nodeChanged(BuddyColorUpdater.this.buddyNode);
					}
				});

			} catch (java.lang.Exception e) {

			}

		}

	}
	
	/**
	 * Updates the enabled actions on every press and runs the default action on a double click
	 * over a buddy row.
	 */
	static class TreeMouseListener extends MouseAdapter {
		private final BuddyListPanel buddyListPanel;

		TreeMouseListener(BuddyListPanel buddyListPanel) {
			this.buddyListPanel = buddyListPanel;
		}

		@Override
        public void mousePressed(MouseEvent e) {
			// Both the row and the path are checked; a press below the last row gives -1 and null,
			// and the else branch then disables the actions.
			int selRow = this.buddyListPanel.getTree().getRowForLocation(e
					.getX(), e.getY());
			TreePath selPath = this.buddyListPanel.getTree().getPathForLocation(e.getX(), e
					.getY());

			if ((selRow != -1) && (selPath != null)) {
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) selPath
						.getLastPathComponent();

				// this will enable/disable menu items, and return the
				// AbstractBuddy.
				AbstractBuddy buddy = this.buddyListPanel.handleEnableActions(treeNode);

				// user clicked on a group node, so don't
				// bother
				// checking.
				if (buddy == null) {
					return;
				}

				// double click - initiate im, or call
				if (e.getClickCount() == 2) {
					// getClickCount is 2 on the second press of a double click, so the default
					// action runs once for it.
					this.buddyListPanel.executeDefaultAction.executeAction(buddy);
				}
			} else {
				this.buddyListPanel.enableActions((AbstractBuddy) null);
			}
		}
	}
	
	/**
	 * Follows the most recently selected node, so with several rows selected the actions reflect
	 * only that last one.
	 */
	class MyTreeSelectionListener implements TreeSelectionListener {
		public void valueChanged(TreeSelectionEvent e) {
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) BuddyListPanel.this.buddyTree
					.getLastSelectedPathComponent();

			handleEnableActions(treeNode);
		}
	}

	/**
	 * Invites the selected online buddies of one service type to a chat room after the user
	 * confirms the invite dialog.
	 */
	static class ChatAction extends AbstractAction {
		private ChatServiceType chatType = null;
		private BuddyListPanel buddyListPanel = null;

		public ChatAction(BuddyListPanel buddyListPanel, ChatServiceType type,
				String name) {
			super(name);
			this.buddyListPanel = buddyListPanel;
			this.chatType = type;
		}

		@Override
        public void actionPerformed(
				@SuppressWarnings("unused") ActionEvent event) {
			// Passes only online buddies of this action's type; with no selection the array is
			// null and the dialog receives null.
			initiateChat(this.buddyListPanel.getProgram(), this.chatType,
					this.buddyListPanel.getSelectedBuddies(this.chatType, true), null);
		}

		/**
		 * Static so other code can start a chat without a panel. The modal dialog supplies the
		 * invitees, room name and message; with no invitees or on cancel nothing is sent.
		 */
		public static void initiateChat(Phone program,
				ChatServiceType chatType, BuddyInfo[] buddyInfo,
				String initialRoomName) {
			ChatInviteDialog dialog = new ChatInviteDialog(program
					.getChatUIMgr(), buddyInfo, program.getMainFrame(),
					program.getMessage(BuddyListPanel.CHAT_INVITE_KEY), true,
					initialRoomName, program.getMessageCatalog());

			dialog.pack();
			dialog.setLocationRelativeTo(program.getMainFrame());
			dialog.show();

			if (dialog.wasCancelled()) {
				return;
			}

			final BuddyInfo invitees[] = dialog.getInvitees();

			if (invitees.length <= 0) {
				return; // nobody to invite, so return.
			}

			final String chatRoomName = dialog.getChatRoomName();
			final String chatMessage = dialog.getInviteMessage();
			// A session found for the room name means the invite goes into that existing room;
			// otherwise a new room is joined.
			final ChatRoomSession chatRoomSession = dialog
					.getExistingSession(chatRoomName);

			// The invite is sent later on the event thread; any exception is only logged, and the
			// user receives no status.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
                public void run() {
					if ((invitees != null) && (invitees.length > 0)) {
						ChatService chatService = ClientManager.getInstance()
								.getChatService();

						// join a new room, or send the invite on the
						// existing session.
						try {
							if (chatRoomSession == null) {
								// create a new chat room
								log.info("calling join chatRoom for "
										+ chatRoomName);
								chatService.chatRoomJoin(chatType,
										chatRoomName,
										4, invitees,
										chatMessage);

							} else {
								log.info("calling sendInvite on session:"
										+ chatRoomSession);
								chatRoomSession.sendInvite(invitees,
										chatMessage);
							}
						} catch (Exception e) {
							log.error("Error sending chat invite", e);
						}
					}
				}
			});
		}

	};

	/**
	 * Starts an IM with the selected buddy, or with one passed in by the default action, through
	 * the program's IM helper.
	 */
	static class IMAction extends AbstractAction {

		final BuddyListPanel buddyListPanel;

		public IMAction(BuddyListPanel buddyListPanel, String name) {
			super(name);
			this.buddyListPanel = buddyListPanel;
		}

		@Override
        public void actionPerformed(
				@SuppressWarnings("unused") ActionEvent event) {
			// May be null when nothing or a group is selected; initiateIM then does nothing.
			final AbstractBuddy buddy = this.buddyListPanel.getSelectedBuddy();

			initiateIM(buddy);
		}
		
		public void initiateIM(final AbstractBuddy buddy) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
                public void run() {
					if (buddy == null) {
						return;
					}
					
					ClientManager.getInstance().getChatService();
					try {
						// Opens the conversation with the buddy's type and info; failures are
						// logged only.
						buddyListPanel.program.getIMHelper().initiateChat(
								buddy.getType(), buddy.getBuddyInfo(), null);
					} catch (Exception e) {
						log.error("Error initiating chat", e);
					}
				}
			});

		}

	};
	
	/**
	 * Define the text, icon, font and colors for each node (offline vs
	 * online)...
	 */
	static class PepperTreeCellRenderer extends DefaultTreeCellRenderer {
		/**
		 * Lets each PepperTreeNode choose its own text, icon, tooltip, font and color; other
		 * values keep the default rendering.
		 */
		private final BuddyListPanel buddyListPanel;

		public PepperTreeCellRenderer(BuddyListPanel buddyListPanel) {
			this.buddyListPanel = buddyListPanel;
		}

		@Override
        public Component getTreeCellRendererComponent(
				JTree tree,
				Object value,
				boolean selected,
				boolean expanded,
				boolean isLeaf,
				int rowNum,
				boolean hasFocus) {

			// The superclass call sets up selection colors and focus first; for tree nodes, the
			// node's own text, icon, tooltip, font and foreground then replace the defaults.
			Component comp = super.getTreeCellRendererComponent(tree, value,
					selected, expanded, isLeaf, rowNum, hasFocus);
			if (value instanceof PepperTreeNode) {
				PepperTreeNode node = (PepperTreeNode) value;
				if (comp instanceof JLabel) {
					((JLabel) comp).setText(node.getNodeString(expanded,
							selected, isLeaf, hasFocus));
					((JLabel) comp).setIcon(node.getNodeIcon(expanded,
							selected, isLeaf, hasFocus));
					((JLabel) comp).setToolTipText(node.getToolTipText());
					((JLabel) comp).setFont(node.getNodeFont(expanded,
							selected, isLeaf, hasFocus));
					((JLabel) comp).setForeground(node.getTextColor(expanded,
							selected, isLeaf, hasFocus));

				}
			}
			return comp;
		}

	};

}
