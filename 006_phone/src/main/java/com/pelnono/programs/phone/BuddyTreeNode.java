package com.pelnono.programs.phone;

import com.pelnono.platform.chat.ChatServiceType;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;

/**
 *  Class that represents a buddy tree node. Basically a PepperTreeNode,
 *  but with some additional methods to handle the formating of the nodes
 *  based on the state of the buddy.
 */
public class BuddyTreeNode extends PepperTreeNode {

	private Font awayFont = null;	// font for away users
	public static final Color ONLINE_COLOR = Color.blue;
	public static final Color OFFLINE_COLOR = Color.red;

	/**
	 * Starts as the inherited default color and changes only through setTextColor. Buddy state
	 * does not change it.
	 */
	private Color buddyTextColor = DEFAULT_COLOR;

	/**
	 *  Construct an BuddyTreeNode
	 *
	 *@param  userObject an AbstractBuddy
	 */
	public BuddyTreeNode(AbstractBuddy userObject) {
		super(userObject, true);
	}

	/**
	 *  Get the tool tip for the buddy
	 *
	 *@return    The tooltip text
	 */
	public String getToolTipText() {
		return ((AbstractBuddy)getUserObject()).getToolTipText();
	}

	/**
	 *  Get the name of the buddy
	 *
	 *@return    The name of the buddy name
	 */
	public String toString() {
		return ((AbstractBuddy)getUserObject()).toString();
	}
	
	public AbstractBuddy getBuddy()
	{
		return (AbstractBuddy)getUserObject();
	}

	/**
	 *  This is the method to determine and return what the buddy icon is.
	 *  Online but unavailable buddies get the away icon, others the icon
	 *  of their chat service type.
	 *
	 *@return          the Icon
	 */
	public Icon getLeafIcon() {

		// Same as "offline or available": offline buddies also get their service icon. Only online
		// but unavailable buddies get the away icon.
		if (!getBuddy().isOnline() || (getBuddy().isOnline() && 
				getBuddy().isAvailable()))
			{
			if (getBuddy().getType() == ChatServiceType.AOL)
				{
				return getAOLIcon(this);
				}
			else if (getBuddy().getType() == ChatServiceType.SIP) {
				return getSIPIcon(this);
			}	
			else {
				return getLocalIcon(this);
			}
			}
		else {
			return getAwayIcon(this);
		}
	}

	/**
	 * Open, closed and leaf all show the same state icon, since a buddy node is always a leaf.
	 */
	public Icon getOpenIcon()
	{
		return getLeafIcon();
	}

	public Icon getClosedIcon()
	{
		return getLeafIcon();
	}

	public boolean isLeaf()
	{
		return true;
	}

	/**
	 *  Gets font for the node. Overrides the <b>getNodeFont</b> method
	 *  and adds formatting for the away font.
	 *
	 *@param  isExpanded boolean specifies whether node should be expanded.
	 *@param  isSelected boolean specifies whether node is selected.
	 *@param  isLeaf     boolean specifies whether node is a leaf (it always is
	 *                   for buddies). If it is not a leaf it has children.
	 *@param  hasFocus   boolean specifies whether the node has focus.
	 */
	public Font getNodeFont
	(
	  boolean isExpanded,
		boolean isSelected,
		boolean isLeaf,
		boolean hasFocus
	) {
		// Only an online, unavailable buddy goes to getAwayFont. Offline and available buddies use
		// the default node font.
		if (!getBuddy().isOnline())
		  return super.getNodeFont(isExpanded,isSelected,isLeaf,hasFocus);
	  	if (!getBuddy().isAvailable())
		  return getAwayFont(isExpanded,isSelected,isLeaf,hasFocus);
		return super.getNodeFont(isExpanded,isSelected,isLeaf,hasFocus);
	}

	/**
	 * The arguments are ignored. The same color is used in every state.
	 */
	public Color getTextColor(boolean isExpanded, boolean isSelected, boolean isLeaf, boolean hasFocus)
	{
		return buddyTextColor;
	}
	
	public void setTextColor(Color c)
	{
		buddyTextColor = c;
	}
	
	/**
	 *  gets font for the away user. Currently the same as the default node font.
	 *
	 *@param  isExpanded boolean specifies whether node should be expanded.
	 *@param  isSelected boolean specifies whether node is selected.
	 *@param  isLeaf     boolean specifies whether node is a leaf (it always
	 *      is for buddies). If it is not a leaf it has children.
	 *@param  hasFocus   boolean specifies whether the node has focus.
	 */
	private Font getAwayFont
	(
	  boolean isExpanded,
		boolean isSelected,
		boolean isLeaf,
		boolean hasFocus
	) {
		return super.getNodeFont(isExpanded,isSelected,isLeaf,hasFocus);
	}


}
