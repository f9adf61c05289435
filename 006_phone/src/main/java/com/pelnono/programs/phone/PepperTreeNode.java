package com.pelnono.programs.phone;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

import modelobjects.util.swing.DynamicTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base tree node for the buddy tree.
 */
public class PepperTreeNode
        extends DynamicTreeNode
        implements Comparable
{
    static Log log = LogFactory.getLog("com.pelnono.programs.phone");
    private Font nodeFont = null;

    /**
     * Shared by all nodes and loaded lazily on first request.
     */
    protected static ImageIcon aolTreeIcon = null;
    protected static ImageIcon localTreeIcon = null;
    protected static ImageIcon phoneTreeIcon = null;
    protected static ImageIcon awayIcon = null;

    public static final Color DEFAULT_COLOR = Color.black;

    /**
     * computeChildren returns this same list, so changes to it are the node's children.
     */
    private ArrayList theChildren = new ArrayList();


    public PepperTreeNode(final Object userObject, final boolean allowsChildren)
    {
        super(userObject, allowsChildren);
    }

    /**
     * Override so proper tooltip displayed in JTree.
     *
     * @return - displayed text
     */
    public String toString()
    {
        // This text is also what compareTo sorts by.
        return getUserObject().toString();
    }

    /**
     * Override so proper tooltip displayed in JTree.
     *
     * @return - displayed text
     */
    public String getToolTipText()
    {
        return getUserObject().toString();
    }

    public TreePath getMyTreePath()
    {
        return new TreePath(getPath());
    }



    /**
     * Retrieve the font used to render the node.
     */
    public Font getNodeFont(final boolean isExpanded, final boolean isSelected, final boolean isLeaf, final boolean hasFocus)
    {
        // Cached on first call. A later change to "Tree.font" does not reach this node.
        if (nodeFont == null)
        {
            nodeFont = UIManager.getFont("Tree.font");
        }

        return nodeFont;
    }

    /**
     * Retrieve the color used to render the node's text.
     */
    public Color getTextColor(final boolean isExpanded, final boolean isSelected, final boolean isLeaf, final boolean hasFocus)
    {
        return DEFAULT_COLOR;
    }


    /**
     * Retrieve the SIP icon.
     *
     * @param theNode node whose class loader loads the image.
     * @return The icon.
     */
    protected static ImageIcon getSIPIcon(final PepperTreeNode theNode)
    {
        if (phoneTreeIcon == null)
        {
            // Loaded through the class loader of the given node's class. The path is relative to
            // the classpath root.
            phoneTreeIcon = new ImageIcon(theNode.getClass().getClassLoader().getResource("design/images/phone.png"));
        }
        return phoneTreeIcon;
    }

    /**
     * Retrieve the AOL icon.
     *
     * @param theNode node whose class loader loads the image.
     * @return The icon.
     */
    protected static ImageIcon getAOLIcon(final PepperTreeNode theNode)
    {
        if (aolTreeIcon == null)
        {
            aolTreeIcon = new ImageIcon(theNode.getClass().getClassLoader().getResource("design/images/aim-16.png"));
        }

        return aolTreeIcon;
    }

    /**
     * Retrieve the local chat icon.
     *
     * @param theNode node whose class loader loads the image.
     * @return The icon.
     */
    protected static ImageIcon getLocalIcon(final PepperTreeNode theNode)
    {
        if (localTreeIcon == null)
        {
            localTreeIcon = new ImageIcon(theNode.getClass().getClassLoader().getResource("design/images/local-im-16.png"));
        }

        return localTreeIcon;
    }

    /**
     * Retrieve the away icon.
     *
     * @param theNode node whose class loader loads the image.
     * @return The icon.
     */
    protected static ImageIcon getAwayIcon(final PepperTreeNode theNode)
    {
        if (awayIcon == null)
        {
            awayIcon = new ImageIcon(theNode.getClass().getClassLoader().getResource("design/images/away.gif"));
        }

        return awayIcon;
    }

    /**
     * Return this node's children list.
     */
    protected List computeChildren()
    {
        return theChildren;
    }


    /**
     * Orders nodes by display name, ignoring case; offline nodes sort last.
     */
    public int compareTo(final Object obj)
    {
        // A null argument sorts before this node, and an offline node sorts after it. Other nodes
        // compare by lower-cased text, so "alice" precedes "Bob". Any object that is not a
        // PepperTreeNode yields 1.
        if (obj == null)
        {
            return 1;
        }

        if (obj instanceof PepperTreeNode)
        {
            if (obj instanceof OfflineTreeNode)
            {
                return -1;
            }

            final String displayName = obj.toString().toLowerCase();
            final String myDisplayName = toString().toLowerCase();

            log.debug("comparing to " + myDisplayName + " with " + displayName);

            if (displayName != null && myDisplayName != null)
            {
                return myDisplayName.compareTo(displayName);
            }
        }

        return 1; //never report equality
    }
}
