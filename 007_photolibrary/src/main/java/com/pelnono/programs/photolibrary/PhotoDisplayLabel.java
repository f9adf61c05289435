package com.pelnono.programs.photolibrary;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.MouseInputAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// ----------------------------------------------------------------------------
/**
 * Specialized <code>JLabel</code> used to hold a photo image 
 * used in the slide viewer component.
 */
public class PhotoDisplayLabel extends JLabel {

    /** Mouse listener used for selecting a portion of the photo */
    private SelectionMarquee selectionMarquee;

    /** Logging object */
    protected static Log log 
        = LogFactory.getLog("com.pelnono.programs.photolibrary");
    
    // ------------------------------------------------------------------------
    /**
     * Construct a new <code>PhotoDisplayLabel</code> component.
     */
    public PhotoDisplayLabel() {
        
        super();
        
        // Set the label to be centered on the screen
        setHorizontalTextPosition(SwingConstants.CENTER);
        // Caption text sits below the icon and both are centered in the label, so a photo smaller
        // than the label leaves blank margins around it.
        setVerticalTextPosition(SwingConstants.BOTTOM);
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalAlignment(SwingConstants.CENTER);
    }
    
    // ------------------------------------------------------------------------
    /**
     * Set the label to display an icon, removing the selection marquee
     * mouse listeners of a previously displayed photo.
     * 
     * Use setPhotoIcon() to display a photo with a selection marquee.
     * 
     * @param icon      The icon to display
     */
    public void setIcon(Icon icon) {
        
        // Clean up any existing mouse listeners from a previous icon load
        removeMouseListener(selectionMarquee);
        // Component ignores a null listener, so this is harmless before any setPhotoIcon call. The
        // selectionMarquee field keeps its last value, so the selection getters still read that
        // marquee.
        removeMouseMotionListener(selectionMarquee);

        super.setIcon(icon);
    }
    
    // ------------------------------------------------------------------------
    public void setPhotoIcon(Icon icon) {
        // A fresh marquee starts with every coordinate and dimension at zero and no active
        // selection. Only the newest marquee is reachable from the getters below.
        removeMouseListener(selectionMarquee);
        removeMouseMotionListener(selectionMarquee);
        selectionMarquee = new SelectionMarquee(this);
        addMouseListener(selectionMarquee);
        addMouseMotionListener(selectionMarquee);

        // Tell the selection marquee about the photo dimensions
        if (icon != null) {
            // Sizes are recorded before the first paint because adjustX/adjustY clamp every mouse
            // point against them.
            selectionMarquee.setImageDimensions(
                icon.getIconWidth(), icon.getIconHeight());
        }

        // Now display the icon
        if (icon != null) {
            // We need to wrap the icon with a new one so that we
            // can keep track of the (x,y) location of the upper left
            // corner of the icon; this information is used by the
            // "selection marquee" to do its job.
            Icon newIcon = new Icon() {
                Icon origIcon = icon;
                
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    // Swing passes the offset produced by centering the icon in the label. It is
                    // recorded on every paint, so a resized label updates the margin the marquee
                    // subtracts. Before the first paint the location stays 0,0.
                    selectionMarquee.setImageLocation(x, y);
                    origIcon.paintIcon(c, g, x, y);
                }
                public int getIconWidth() {
                    return origIcon.getIconWidth();
                }
                public int getIconHeight() {
                    return origIcon.getIconHeight();
                }
            };
            
            // This calls the superclass directly. The overridden setIcon would remove the
            // listeners that were just added.
            super.setIcon(newIcon);
            
        } else {
            super.setIcon(icon);
        }
    }
    
    // ------------------------------------------------------------------------
    /**
     * Indicate whether an area of the photo is selected?
     */
    public boolean isSelectionActive() {
        boolean selectionActive = false;
        // Null until setPhotoIcon has been called at least once.
        if (selectionMarquee != null) {
            selectionActive = selectionMarquee.isSelectionActive();
        }
        
        return selectionActive;
    }
    
    // ------------------------------------------------------------------------
    /**
     * Get the (x,y) location of the left edge of the selection area
     *
     * @return  The location with 0,0 at the upper left of the image
     */
    public int getSelectedLeft() {
        // Requires a prior setPhotoIcon, because selectionMarquee is dereferenced without a check.
        // Taking the min allows dragging in any direction, and subtracting the image offset gives
        // image coordinates. For example, start 150, last 90 and offset 40 give 50.
        return Math.min(selectionMarquee.startX, selectionMarquee.lastX)
            - selectionMarquee.locationX;
    }
    
    /**
     * Get the (x,y) location of the top edge of the selection area
     *
     * @return  The location with 0,0 at the upper left of the image
     */
    public int getSelectedTop() {
        return Math.min(selectionMarquee.startY, selectionMarquee.lastY)
            - selectionMarquee.locationY;
    }
    
    /**
     * Get the (x,y) location of the right edge of the selection area
     *
     * @return  The location with 0,0 at the upper left of the image
     */
    public int getSelectedRight() {
        // Left plus the dragged width. With the numbers above, 50 + 60 = 110, which equals
        // max(150, 90) - 40.
        return getSelectedLeft()
            + Math.abs(selectionMarquee.startX - selectionMarquee.lastX);
    }

    /**
     * Get the (x,y) location of the bottom edge of the selection area
     *
     * @return  The location with 0,0 at the upper left of the image
     */
    public int getSelectedBottom() {
        return getSelectedTop()
            + Math.abs(selectionMarquee.startY - selectionMarquee.lastY);
    }
    
    // ------------------------------------------------------------------------
    /**
     * Get the photo width as it was displayed
     */
    public int getDisplayedWidth() {
        // The image width was recorded in the selection marquee
        // when the photo icon was set.
        return selectionMarquee.dimX;
    }
    
    // ========================================================================
    /**
     * Mouse listener used for drawing a selection area on the photo
     */
    protected static class SelectionMarquee extends MouseInputAdapter {
        
        /** Flag indicating when a selection area is active */
        private boolean selectionActive;
        
        /** The starting x position of the mouse pressed event */
        private int startX;
        private int startY;
        
        /** The last x position of the selection marquee */
        private int lastX;
        private int lastY;
        
        /** 
         * The x,y of the image (if there is some blank area at the edges of
         * the label due to centering.
         */
        private int locationX;
        private int locationY;

        /** The image dimensions */
        private int dimX;
        private int dimY;
        
        /** The <code>JLabel</code> that contains the mouse listener */
        private final PhotoDisplayLabel label;
        
        // --------------------------------------------------------------------
        /**
         * Construct a new <code>SelectionMarquee</code> object.
         *
         * @param label     The <code>JLabel</code> where we will put the
         *                  mouse listener
         */
        protected SelectionMarquee(PhotoDisplayLabel label) {
            // The label is used to get a Graphics for XOR drawing and to read the selection edges
            // on release.
            this.label = label;
            
            // Initialize the positions and dimensions
            startX    = 0;
            startY    = 0;
            lastX     = 0;
            lastY     = 0;
            locationX = 0;
            locationY = 0;
            dimX      = 0;
            dimY      = 0;
        }
        
        // --------------------------------------------------------------------
        /**
         * Handle the <code>mousePressed</code> event.
         *
         * Record starting cursor position for the selection area.
         */
        public void mousePressed(MouseEvent me) {
            // Erase any existing selection area
            clearSelection();
            
            // Start a new selection at this location
            int x = adjustX(me.getX());
            // The press point is clamped into the image, so a selection always starts on the photo
            // and never in the margin.
            int y = adjustY(me.getY());
 
            startX = x;
            startY = y;
            // Start and last coincide until a drag happens, so a plain click gives a zero-size
            // selection that mouseReleased discards.
            lastX  = startX;
            lastY  = startY;
 
            selectionActive = true;
        }
        
        // --------------------------------------------------------------------
        /**
         * Handle the <code>mouseReleased</code> event.
         *
         * If the selection area is a line, clear the selection.
         */
        public void mouseReleased(MouseEvent me) {
            // If the selection is just a line, clear the selection
            if (label.getSelectedRight() == label.getSelectedLeft()
                || label.getSelectedTop() == label.getSelectedBottom()) {
                // Zero width or zero height means a click or a straight-line drag. The selection
                // is dropped and its XOR outline erased.
                clearSelection();
            }
        }
 
        // --------------------------------------------------------------------
        /**
         * Handle the <code>mouseDragged</code> event.
         *
         * Dynamically update the selection area rectangle.
         */
        public void mouseDragged(MouseEvent me) {
            int x = adjustX(me.getX());
            int y = adjustY(me.getY());
 
            // XOR with white is self-inverting. Redrawing the previous rectangle erases it, and
            // then the new one is drawn.
            Graphics g = label.getGraphics();
            g.setXORMode(Color.white);
 
            // The old rectangle must be erased before lastX/lastY change, or the outline left on
            // screen could no longer be removed.
            drawRectangle(g, startX, startY, lastX, lastY);
            drawRectangle(g, startX, startY, x, y);
            g.dispose();
 
            lastX = x;
            // These are saved only after drawing, so the next drag event erases exactly this
            // rectangle.
            lastY = y;
        }
        
        // --------------------------------------------------------------------
        /**
         * Set the x,y location of the actual image; needed because any
         * image less dimensions than the label will have border space
         * around one or more edges.
         */
        public void setImageLocation(int x, int y) {
            locationX = x;
            locationY = y;
        }
        
        /**
         * Set the dimensions of the image for clipping the x,y coordinates
         * when the mouse is dragged.
         */
        public void setImageDimensions(int x, int y) {
            dimX = x;
            dimY = y;
        }
        
        /**
         * Indicate whether we have an active selection area
         */
        public boolean isSelectionActive() {
            return selectionActive;
        }
        
        // --------------------------------------------------------------------
        /**
         * Is the (x,y) location outside the bounds of the image?
         */
        private boolean isOutsideImage(int x, int y) {
            return (x < locationX
                || x > locationX + dimX - 1
                || y < locationY
                || y > locationY + dimY - 1);
        }

        /**
         * Adjust the (x,y) location if it is outside the bounds of the image
         */
        private int adjustX(int x) {
            // Clamps to [locationX, locationX + dimX - 1], the last pixel column of the image.
            // With offset 40 and width 400, x=500 becomes 439 and x=10 becomes 40.
            if (x < locationX) {
                return locationX;
            } else if (x > locationX + dimX - 1) {
                return locationX + dimX - 1;
            } else {
                return x;
            }
        }

        private int adjustY(int y) {
            if (y < locationY) {
                return locationY;
            } else if (y > locationY + dimY - 1) {
                return locationY + dimY - 1;
            } else {
                return y;
            }
        }
        
        // --------------------------------------------------------------------
        /**
         * Draw a rectangle using two arbitrary corners.
         *
         * @param g      The <code>Graphics</code> used to draw the rectangle
         * @param startX The start x position for the rectangle
         * @param startY The start y position for the rectangle
         * @param stopX  The stop x position for the rectangle
         * @param stopY  The stop y position for the rectangle
         */
        private void drawRectangle(Graphics g,
                                   int startX, int startY,
                                   int stopX, int stopY) {
            // Calculate the upper left corner
            int x = Math.min(startX, stopX);
            int y = Math.min(startY, stopY);

            // Compute width and height of the region
            int w = Math.abs(startX - stopX);
            int h = Math.abs(startY - stopY);

            // Graphics.drawRect covers w+1 by h+1 pixels, so both corner points are included in
            // the outline.
            g.drawRect(x, y, w, h);
        }
        
        // --------------------------------------------------------------------
        /**
         * Clear any existing selection area
         */
        private void clearSelection() {
            // An active selection always has real coordinates, which may be zero when the
            // photo fills the label. A fresh marquee is inactive, so nothing is XOR-erased.
            if (selectionActive) {
                // Clear any prior rectangle
                // XOR rectangle
                Graphics g = label.getGraphics();
                g.setXORMode(Color.white);
                
                // Redrawing in XOR mode removes the outline left by the last drag.
                drawRectangle(g, startX, startY, lastX, lastY);
                g.dispose();

                selectionActive = false;
            }
        }
    }
}
