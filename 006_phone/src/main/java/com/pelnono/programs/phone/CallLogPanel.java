/*
 * Shows the phone program's call log as a filterable table, with toolbar actions to call back,
 * save the party as a contact, or delete entries. A background thread reads every call element of
 * the call log page into allEntries, then on the event thread gives that list to the table model
 * and sets tableModelInited; until then addCall ignores new calls. Filter buttons rebuild the
 * model contents from allEntries on the event thread, and addCall applies the same type and status
 * tests so a new call appears only under a filter it matches. Deleting removes rows from the model
 * and from allEntries on the event thread, while a separate thread removes the matching elements
 * from the page document and saves it, holding the same document lock the loader uses.
 */
package com.pelnono.programs.phone;

import com.pelnono.guiutils.IconButton;
import com.pelnono.guiutils.ToggleIconButton;
import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatManager;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.JavaSectionComponent;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.voip.CallLogInfo;
import com.pelnono.platform.voip.SipURL;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import modelobjects.layout.PartitionLayout;
import modelobjects.util.swing.ModelListTableModel;
import modelobjects.util.swing.ModelTable;
import modelobjects.util.swing.TableColumnAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 * The constructor only sets layout and background; everything that needs the Phone is built later
 * by initComponent, so the table, actions and icons are all null before that call.
 */
public class CallLogPanel 
   extends JPanel implements JavaSectionComponent
{
    /**
     * Set in initComponent; the nested actions, renderers and threads all reach the program
     * through this field, so they depend on initComponent having run first.
     */
    Phone phone = null;
    /**
     * The three call icons are loaded once in initUI and shared by the filter buttons in
     * makeToolBar and by TypeCellRenderer when it draws each row.
     */
    private ImageIcon missedCallIcon = null;
    private ImageIcon outgoingCallIcon = null;
    private ImageIcon incomingCallIcon = null;

    /**
     * Holds whichever list the current filter produced; its row indexes are the ones the selection
     * model and the renderers use.
     */
    ModelListTableModel tableModel = null;
    ModelTable theTable = null;
    /**
     * Captured from theTable in makeTablePanel and used by addCall, getTableSelection and
     * getTableSelections, so it stays null if building the table failed.
     */
    ListSelectionModel tableSelectionModel = null;
       
    static Log log = LogFactory.getLog("com.pelnono.programs.phone");

    /**
     * Master list of every loaded call, whatever filter is showing; filters build their views from
     * it and addCall puts new calls at its front. It stays null until PopulateTableThread starts
     * running.
     */
    ArrayList allEntries = null;
    
    private AbstractAction callAction = null;
    private AbstractAction deleteAction = null;
    private AbstractAction saveContactAction = null;
    
    /**
     * These values serve as FilterAction types and as values of currentFilter; addCall and
     * FilterAction apply the same type and status test for each one.
     */
    public static final int FILTER_OUTGOING = 0;
    public static final int FILTER_INCOMING = 1;
    public static final int FILTER_MISSED = 2;
    public static final int FILTER_ALL = 3;
    
    /**
     * Starts as FILTER_ALL to match the All button that makeToolBar preselects; FilterAction sets
     * it only after swapping the model contents, and addCall reads it to decide whether a new call
     * is shown.
     */
    private int currentFilter = FILTER_ALL;
    
    /**
     * Becomes true on the event thread only once the loaded entries are in the model; until then
     * addCall returns at once.
     */
    boolean tableModelInited = false;

    // Cached classes used for the table model and the column types
    static Class callLogInfoClass;
    /**
     * Filled on first use inside the column adapters' super calls and shared by all panels: Name
     * and Date share stringClass, Type and Duration share integerClass.
     */
    static Class integerClass;
    static Class stringClass;
    

    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
    public CallLogPanel()
    {
        setLayout(new BorderLayout());
        
        setBackground( UIManager.getColor("Pepper.background") );
    }
    
    
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
    public void initComponent(AbstractPepperProgram theProg, java.util.Properties params)
    {
        // The cast requires the hosting program to be a Phone, and it must come before initUI,
        // which uses the Phone for the package id and design resources.
        phone = (Phone)theProg;
        initUI();

        // Registration comes only after initUI has built the table and the actions.
        phone.setCallLogPanel(this);
        
        // Loading runs on its own thread, so the table starts empty and fills once that thread's
        // event-thread step runs.
        Thread t = new PopulateTableThread(this);
        t.start();
    }
    
    
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
    public void requestFocus()
    {
        // Focus goes to the table so the Enter and Delete bindings registered in makeTablePanel,
        // which fire while the table or a child has focus, work at once.
        if ( theTable != null )
            theTable.requestFocus();
    }
    
    
    // ---------------------------------------------------------------------------
    // Adds a call to this call log
    // ---------------------------------------------------------------------------
    void addCall(CallLogInfo callInfo)
    {
        // A call that arrives before the initial load reaches the model is dropped: it goes
        // neither into the table nor into allEntries.
        if ( !tableModelInited )
           return;
        
        // Cleared first so that, when the call is shown, the new row ends up as the only
        // selection; when it is not shown the selection still ends up empty.
        theTable.clearSelection();
        
        // Check to see if this call info should be displayed on the table for the current
        // filter that is in place
        boolean addToCurrentModel = false;
        // These tests match FilterAction's: a call with type 1 and status 2 is shown under Missed
        // but not Received, a call with type 0 and status 2 passes both Missed and Dialed, and
        // FILTER_ALL accepts everything.
        if ( currentFilter == FILTER_ALL )
            addToCurrentModel = true;
        else if ( currentFilter == FILTER_MISSED  &&  callInfo.getStatus() == 2 )
            addToCurrentModel = true;
        else if ( currentFilter == FILTER_INCOMING  &&  
                     callInfo.getType() == 1  &&  
                     callInfo.getStatus() != 2 )
            addToCurrentModel = true;
        else if ( currentFilter == FILTER_OUTGOING  &&  callInfo.getType() == 0 )
            addToCurrentModel = true;
        
        if ( addToCurrentModel )
        {
            // The newest call goes to row 0 and becomes the single selection, which fires the
            // selection listener and so enables the actions and writes the call's address to the
            // status line.
            tableModel.insertRow(callInfo, 0);
            tableSelectionModel.setSelectionInterval(0, 0);
        }
            
        // allEntries must hold every call whatever the filter; the identity check skips this
        // direct add when the model's contents is the allEntries list object itself, as after the
        // All filter handed that list to the model.
        if ( allEntries != null  &&  tableModel.getContents() != allEntries )
        {
            log.info("adding call to allEntries..");
            // Index 0 keeps the new call at the front of the master list, the same position it
            // takes in the table, so a later filter rebuild also lists it first.
            allEntries.add( 0, callInfo );
        }
    }
    
    
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
    void setCurrentFilter(int type) { currentFilter = type; }
    int getCurrentFilter() { return currentFilter; }
    
    
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
    private void initUI()
    {
        try
        {
            // The three icons must load before makeToolBar runs, because three of the filter
            // buttons take these fields as their icons.
            incomingCallIcon = new ImageIcon( 
               Env.makeThePepperURL("design/images/callin20.png", 
               null, phone.getPackageId(), false));
            outgoingCallIcon = new ImageIcon( 
               Env.makeThePepperURL("design/images/callout20.png", 
               null, phone.getPackageId(), false));
            missedCallIcon = new ImageIcon( 
                  Env.makeThePepperURL("design/images/callmissed20.png", 
                     null, phone.getPackageId(), false));
        }
        catch ( Exception e )
        {
            // A load failure is only printed; setup goes on, and any icon not yet assigned stays
            // null for the buttons and the type renderer.
            e.printStackTrace();
        }

        // The toolbar is built before the table because makeToolBar creates callAction,
        // deleteAction and saveContactAction, which the table's key bindings and selection
        // listener in makeTablePanel use.
        JToolBar toolBar = makeToolBar();
        JPanel tablePanel = makeTablePanel();

        JPanel northPanel = new JPanel();
        northPanel.setLayout(new PartitionLayout(true, "p", 1));
        northPanel.add(toolBar);
        add(northPanel, BorderLayout.NORTH);
        
        add(tablePanel, BorderLayout.CENTER);
    }
    
    
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
    private JToolBar makeToolBar()
    {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        
        // The group makes the four filter toggles mutually exclusive, so exactly one filter button
        // shows as pressed.
        ButtonGroup buttonGroup = new ButtonGroup();
        
        ImageIcon icon = new ImageIcon(phone.getDesignResource("design/images/all20.gif"));
        ToggleIconButton button = new ToggleIconButton(new FilterAction(this, FILTER_ALL), icon);
        button.setText("All");
        // Preselected to match the initial FILTER_ALL value of currentFilter.
        button.setSelected(true);
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,10,5,10));
        buttonGroup.add(button);
        
        icon = missedCallIcon;
        button = new ToggleIconButton(new FilterAction(this,FILTER_MISSED), icon);
        button.setText("Missed");
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,10,5,10));
        buttonGroup.add(button);
        
        icon = incomingCallIcon;
        button = new ToggleIconButton(new FilterAction(this, FILTER_INCOMING), icon);
        button.setText("Received");
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,10,5,10));
        buttonGroup.add(button);
        
        icon = outgoingCallIcon;
        button = new ToggleIconButton(new FilterAction(this, FILTER_OUTGOING), icon);
        button.setText("Dialed");
        toolBar.add(button);
        button.setBorder(new EmptyBorder(5,10,5,10));
        buttonGroup.add(button);
        
        toolBar.addSeparator();

        // This button, the Enter key binding and a double click on a row all share the same
        // callAction instance.
        icon = new ImageIcon(phone.getDesignResource("design/images/callstart20.png"));
        // The three actions are kept in fields so the selection listener can enable or disable
        // them together with their buttons and key bindings.
        callAction = new CallSelectedAction(this);
        IconButton iconButton = new IconButton(callAction, icon);
        iconButton.setText("Call");
        toolBar.add(iconButton);
        iconButton.setBorder(new EmptyBorder(5,10,5,10));
        
        toolBar.addSeparator();

        icon = new ImageIcon(phone.getDesignResource("design/images/saveas20.gif"));
        saveContactAction = new SaveContactAction(this);
        iconButton = new IconButton(saveContactAction, icon);
        iconButton.setText("Save contact");
        toolBar.add(iconButton);
        iconButton.setBorder(new EmptyBorder(5,10,5,10));
        
        icon = new ImageIcon(phone.getDesignResource("design/images/delete20.gif"));
        deleteAction = new DeleteSelectedAction(this);
        iconButton = new IconButton(deleteAction, icon);
        iconButton.setText("Delete");
        toolBar.add(iconButton);
        iconButton.setBorder(new EmptyBorder(5,10,5,10));

        return toolBar;
    }
    
    
    // ---------------------------------------------------------------------------
    // ---------------------------------------------------------------------------
    private JPanel makeTablePanel()
    {
        JPanel tablePanel = new JPanel(new BorderLayout());
        // The table panel can grow between 300 by 200 and 800 by 600 pixels and asks for 450 by
        // 300.
        tablePanel.setMaximumSize(new Dimension(800, 600));
        tablePanel.setPreferredSize(new Dimension(450, 300));
        tablePanel.setMinimumSize(new Dimension(300, 200));
        tablePanel.setBackground(Color.white);
        
        try
        {
           // The model is typed by CallLogInfo, loaded and cached on first use, and gets its
           // columns from makeTableColumns. It starts on an empty list until PopulateTableThread
           // supplies allEntries.
           tableModel = 
              new ModelListTableModel((callLogInfoClass == null) ? 
                 callLogInfoClass = loadClass("com.pelnono.platform.voip.CallLogInfo") : callLogInfoClass,
                    makeTableColumns(), new ArrayList() );

           theTable = new ModelTable(tableModel);
           theTable.setShowGrid(false);
           theTable.setBackground(Color.white);
           theTable.setRowHeight(24);
           // The mouse listener turns a double click on a row into a call to the selected entry.
           theTable.addMouseListener(new TableMouseListener(this));

           // Enter calls the selected entry and Delete removes the selection; these rely on
           // makeToolBar having already created both actions.
           theTable.registerKeyboardAction(
              callAction,
              KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
              JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

           theTable.registerKeyboardAction(
              deleteAction,
              KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, false),
              JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
           
           tableSelectionModel = theTable.getSelectionModel();
           // The listener keeps the three actions and the status line in step with the selection.
           tableSelectionModel.addListSelectionListener(new ListSelectionListener() {
              public void valueChanged(ListSelectionEvent e)
              {
                 // Only the final event of a drag or range change is handled, so the actions and
                 // the status line update once per change.
                 if ( e.getValueIsAdjusting() )
                    return;
                 
                 ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                 // With nothing selected the three actions are disabled and the status text is
                 // cleared.
                 if (lsm.isSelectionEmpty())
                 {
                     callAction.setEnabled(false);
                     deleteAction.setEnabled(false);
                     saveContactAction.setEnabled(false);
                     
                     phone.writeStatus("");
                 }
                 else
                 {
                     callAction.setEnabled(true);
                     deleteAction.setEnabled(true);
                     saveContactAction.setEnabled(true);
                     
                     // Only the lowest selected row is described. For a type 1 call the remote
                     // party is its from address, otherwise its to address, the same choice
                     // makeRedialURL makes.
                     CallLogInfo logInfo = (CallLogInfo)getTableSelection();
                     String urlString = "";
                     if ( logInfo != null )
                     {
                         if ( logInfo.getType() == 1 )
                            urlString = logInfo.getFrom();
                         else
                            urlString = logInfo.getTo();
                     }
                     
                     phone.writeStatus(urlString);
                 }
              }
           });

           JScrollPane scroller = new JScrollPane(theTable);
           scroller.setBackground(Color.white);
           scroller.getViewport().setBackground(Color.white);
           tablePanel.add(scroller, BorderLayout.CENTER);
        }
        catch ( Exception e )
        {
           // A failure here is only printed; the panel is still returned without a table, and
           // theTable may stay null, which requestFocus checks for.
           e.printStackTrace();
        }
        
        return tablePanel;
    }
    
    
    // ---------------------------------------------------------------------------
    // Gets the selected item (call log info) from the table
    // ---------------------------------------------------------------------------
    protected Object getTableSelection()
    {
       // Returns the row model at the lowest selected index, even when several rows are selected,
       // or null when nothing is selected.
       if (tableSelectionModel.isSelectionEmpty())
       {
           return null;
       }
       else
       {
           int index = tableSelectionModel.getMinSelectionIndex();
           Object rowModel = tableModel.getRowModel(index);
           return rowModel;
       }
    }


    // ---------------------------------------------------------------------------
    // Gets all selected items (call log info objects) from the table
    // ---------------------------------------------------------------------------
    protected List getTableSelections()
    {
       // Create a list to store the selected entries
       ArrayList results = new ArrayList();
       
       // If there is no selection, return the empty list
       if (tableSelectionModel.isSelectionEmpty())
       {
           return results;
       }
       else
       {
       // Else, add the selected entries to the list
           int minIndex = tableSelectionModel.getMinSelectionIndex();
           // Walks from the lowest to the highest selected index. For example, with rows 1 and 3
           // selected, min is 1 and max is 3, and row 2 is skipped by the check below.
           int maxIndex = tableSelectionModel.getMaxSelectionIndex();
           for (int i=minIndex; i <= maxIndex; i++)
           {
              // The check is needed because the selection may not be contiguous, so not every
              // index between min and max is selected.
              if (tableSelectionModel.isSelectedIndex(i))
              {
                  // Row models are collected in table order into a new list, so callers get a
                  // snapshot that later table changes do not alter.
                  results.add(tableModel.getRowModel(i));
              }
           }
           return results;
       }
   }

   
    // ---------------------------------------------------------------------------
    // Used by the redial method to make a URL based on the contents of the specified
    // call info object
    // ---------------------------------------------------------------------------
    SipURL makeRedialURL(CallLogInfo logInfo)
    {
        // First, make a SIPURL from either the from of the to URL value
        // depending on the call type
        SipURL url = null;
        
        // A type 1 call is redialled to its from address; any other type goes to its to address.
        if ( logInfo.getType() == 1 )
        {
            url = new SipURL(logInfo.getFrom());
        }
        else
        {
            url = new SipURL(logInfo.getTo());
        }
            
        // Verify that the resulting URL...  if it is not a SIPURL, then try to 
        // see if you can make a fully qualified sip url out of it
        if ( url.fromLandLine() )
        {
            // When fromLandLine is true only the username is kept and the Phone builds the full
            // URL from it; otherwise a new SipURL is built from just the username, host and port
            // of the logged address.
            url = phone.makeSIPURL(url.getUsername());
        }
        else
            url = new SipURL(url.getUsername(), null, 
                     url.getHost(), url.getPort(), true);
        
        return url;
    }
    
   
   // ---------------------------------------------------------------------------
   // ---------------------------------------------------------------------------
   private void printSelections(List selections)
   {
      int size = selections.size();
      for (int i=0; i < size; i++)
      {
         System.out.println("Selected File="+selections.get(i));
      }
   }
   

   // --------------------------------------------------------------------------------------
   // Returns an array of column adapters used when creating a table that
   // displays the call log.  
   // --------------------------------------------------------------------------------------
   private TableColumnAdapter[] makeTableColumns()
   {
      // The array order fixes the column order: type icon, name, date and duration. Each adapter
      // gets this panel.
      return new TableColumnAdapter[] {
          new TypeColumnAdapter(this),
          new NameColumnAdapter(this),
          new DateColumnAdapter(this),
          new DurationColumnAdapter(this)
       };
   }

    // ---------------------------------------------------------------------------
    // Called to remove entries in the call log page
    // ---------------------------------------------------------------------------
    void removeFromPage(Page callPage, String id)
    {
       // Locks the page document as PopulateTableThread does, so a removal never interleaves with
       // the loader reading the call elements.
       Document doc = callPage.getPageData();
      
       synchronized (doc)
       {
           Element rootEl = doc.getRootElement();
           List calls = rootEl.getChildren("call");
           int size = calls.size();
           
           Element callEl = null; 
           for (int i=0; i < size; i++)
           {
              callEl = (Element)calls.get(i);
              // Matches on the call element's id attribute; DeleteSelectedAction passes each
              // entry's creation time string, so that string must equal the stored id for the
              // element to be found.
              if ( callEl.getAttributeValue("id").equals(id) )
              {
                  log.info("removing call id="+id+" from call log page");
                  rootEl.removeContent(callEl);
                  // Only the first matching element is removed, and breaking at once keeps the
                  // loop from going on with the size it read before the removal.
                  break;
              }
           }
       }
    }
    
 
   // ---------------------------------------------------------------------
   // Throws NoClassDefFoundError on failure instead of ClassNotFoundException
   // ---------------------------------------------------------------------
   static Class loadClass(
           String className)
   {
           try
           {
                   // Turning the checked ClassNotFoundException into an Error lets this be called
                   // inline inside super(...) arguments and field expressions with no try block or
                   // throws clause.
                   return Class.forName(className);
           } catch (ClassNotFoundException e)
           {
                   throw new NoClassDefFoundError(e.getMessage());
           }
   }
 

   // ------------------------------------------------------------------
   // ------------------------------------------------------------------
   static class SaveContactAction extends AbstractAction
   {
      /**
       * The panel is held to reach its selection, makeRedialURL and the Phone.
       */
      private final CallLogPanel panel;

      public SaveContactAction(CallLogPanel panel)
      {
         this.panel = panel;
      }

      public void actionPerformed(ActionEvent event)
      {
         // Only the lowest selected entry is saved, even when several rows are selected.
         CallLogInfo logInfo = (CallLogInfo)panel.getTableSelection();
         if ( logInfo != null )
         {
             // The contact is keyed on the same URL a redial would dial, so the saved contact
             // reaches the party the log shows.
             SipURL url = panel.makeRedialURL(logInfo);
             
             // Before creating the new contact, check to see if a contact already exists
             // for the SIP url
             BuddyInfo info = ChatManager.getInstance().getBuddy(
                BuddyInfo.makeBuddyId(ChatServiceType.SIP, url.toString()));
             
             // The buddy id is built from the SIP service type and the full URL string; only when
             // no buddy has that id is a new one prefilled, with the URL as username and its user
             // part as display name.
             if ( info == null )
             {
                  BuddyInfo bInfo = new BuddyInfo();
                  bInfo.setUsername(ChatServiceType.SIP, url.toString());
                  bInfo.setDisplayname(ChatServiceType.SIP, url.getUsername());
                  NewBuddyDialogAction action = new NewBuddyDialogAction(
                     "NewContact", panel.phone,
                     panel.phone.getChatUIMgr().getBuddyListPanel(),
                     ChatServiceType.SIP, bInfo);
                  
                  // The prefilled info goes to NewBuddyDialogAction, which is run at once with
                  // this same event.
                  action.actionPerformed(event);
             }
             else
             {
                 // With an existing contact nothing is created, and only a status message naming
                 // the user part is written.
                 panel.phone.getGSP().writeStatus(
                    "Contact for '"+url.getUsername()+"' already exists");
             }
         }
      }
   }


   // ------------------------------------------------------------------
   // ------------------------------------------------------------------
   static class DeleteSelectedAction extends AbstractAction
   {
      final CallLogPanel panel;

      DeleteSelectedAction(CallLogPanel panel)
      {
         this.panel = panel;
      }

      public void actionPerformed(ActionEvent event)
      {
          // getTableSelections returns a new list, so both the event-thread step and the page
          // thread below work from the same snapshot even as rows leave the table.
          final List selections = panel.getTableSelections();
          final int size = selections.size();
         
          // Nothing to delete without a selection
          if ( selections == null  || size <= 0 )
              return;

          // Remove the selections from the table
          SwingUtilities.invokeLater(new Runnable() {
              public void run()
              {
                  // Each entry leaves both the visible model and allEntries, so switching filters
                  // later does not bring it back.
                  CallLogInfo logInfo = null;
                  for (int i=0; i < size; i++)
                  {
                     logInfo = (CallLogInfo)selections.get(i);
                     panel.tableModel.delete(logInfo);
                     panel.allEntries.remove(logInfo);
                  }
              }
          });

          // Based on the selections, make another thread that removes the deleted calls
          // from the call log page and saves those changes
          Thread t = new Thread() {
             // Page edits and the save run on their own thread, alongside the event-thread removal
             // from the table; a failure is only logged, and rows already removed from the table
             // stay removed.
             public void run()
             {
                try
                {
                   Page callPage = panel.phone.getCallLogPage();
                   CallLogInfo logInfo = null;
                   String id = null;
                   
                   for (int i=0; i < size; i++)
                   {
                      // The creation time string serves as the id that removeFromPage matches
                      // against each call element's id attribute.
                      id = ((CallLogInfo)selections.get(i)).getCreationTimeAsString();
                      panel.removeFromPage(callPage, id);
                   }
                   
                   // Save the page after all entries have been removed
                   callPage.save();
                }
                catch ( Exception e )
                {
                   log.error("error trying to delete entry from call page", e);
                }
             }
          };
          t.start();
      }
      
   } // class DeleteSelectedAction   
   

   // ------------------------------------------------------------------
   // ------------------------------------------------------------------
   static class CallSelectedAction extends AbstractAction
   {
      final CallLogPanel panel;

      CallSelectedAction(CallLogPanel panel)
      {
         this.panel = panel;
      }

      public void actionPerformed(ActionEvent event)
      {
         // The selected entry is captured before any thread starts, so a later change of selection
         // does not change who is called.
         final CallLogInfo logInfo = (CallLogInfo)panel.getTableSelection();
         if ( logInfo != null )
         {
             // Update the ui to show the Call section
             panel.phone.showSection("data/Chat");
             
             // The section switch happens on the calling thread; building the URL and placing the
             // call run on a new thread, and a placeCall failure is only logged.
             Thread t = new Thread() {
                public void run()
                {
                   SipURL url = panel.makeRedialURL(logInfo);

                   // Place the call; failures are logged
                   try
                   {
                      panel.phone.placeCall(url);
                   } catch (Exception e)
                   {
                      log.error("error trying to place call to " + url, e);
                   }
                }
             };
             t.start();
             
         } // if ( logInfo != null )
      }
      
   } // class CallSelectedAction


   // ------------------------------------------------------------------
   // The action used when a filter button is clicked
   // ------------------------------------------------------------------
   static class FilterAction extends AbstractAction
   {
      /**
       * One of the FILTER_ constants, fixed for each toolbar button.
       */
      int type = 0;
      final CallLogPanel panel;
      
      public FilterAction(CallLogPanel panel, int type)
      {
         this.panel = panel;
         this.type = type;
      }

      public void actionPerformed(ActionEvent event)
      {
          // Clear the selection and update the table model on the event thread
          SwingUtilities.invokeLater(new Runnable() {
             // The selection is cleared and the contents swapped on the event thread, then
             // currentFilter is updated so addCall applies the new filter to later calls.
             public void run()
             {
                 panel.theTable.clearSelection();
                 
                 // All hands allEntries itself to the model and leaves the selection cleared;
                 // every other filter builds a fresh list and selects its first row.
                 if ( type == FILTER_ALL )
                     panel.tableModel.setContents(panel.allEntries);
                 else
                 {
                    // Else loop over the entries and select the appropriate data and call
                    // setContents
                    ArrayList results = new ArrayList();
                    int size = panel.allEntries.size();
                    int theType = 0;
                    int theStatus = 0;
                    CallLogInfo logInfo = null;
                    for (int i=0; i < size; i++)
                    {
                       logInfo = (CallLogInfo)panel.allEntries.get(i);
                       theType = logInfo.getType();
                       theStatus = logInfo.getStatus();

                       // An entry that passes no test for the chosen filter is left out. For
                       // example, under Received a call with type 1 and status 0 is kept, while
                       // one with type 1 and status 2 is skipped.
                       if ( type == FILTER_MISSED  &&  theStatus == 2 )
                           results.add(logInfo);
                       else if ( type == FILTER_INCOMING  &&  
                                      theType == 1  &&
                                      theStatus != 2 )
                          results.add(logInfo);
                       else if ( type == FILTER_OUTGOING  &&  theType == 0 )
                          results.add(logInfo);
                    }

                    // Set the contents
                    panel.tableModel.setContents(results);
                    
                    // Select the 1st row in the table, if there is one
                    if ( !results.isEmpty() )
                        panel.tableSelectionModel.setSelectionInterval(0, 0);
                 }
                 
                 // Set the current filter
                 panel.setCurrentFilter(type);
             }
          });
      }
   }
   
   
   // ------------------------------------------------------------------
   // ------------------------------------------------------------------
   static class PopulateTableThread extends Thread
   {
      final CallLogPanel panel;
      public PopulateTableThread(CallLogPanel panel)
      {
         this.panel = panel;
      }

      

      public void run()
      {
          // The page and its call elements are read on this background thread, holding the
          // document lock so removeFromPage cannot change the children mid-read.
          Page callPage = panel.phone.getCallLogPage();
          Document doc = callPage.getPageData();
          
          // allEntries is replaced before the read, so from here on it is non-null even while it
          // is still being filled.
          panel.allEntries = new ArrayList();
          
          // Loop over them and create call log info objects to display on the table model
          synchronized (doc)
          {
             Element rootEl = doc.getRootElement();
             List calls = rootEl.getChildren("call");
             int size = calls.size();
             CallLogInfo logInfo = null;
             
             for (int i=0; i < size; i++)
             {
                // Entries are added in the order the call elements appear in the page document.
                logInfo = CallLogInfo.create((Element)calls.get(i));
                panel.allEntries.add(logInfo);
             }
          }
          
          // The model is only touched on the event thread, and tableModelInited is set after
          // setContents, so addCall never inserts into the initial empty list.
          SwingUtilities.invokeLater(new Runnable() {
             public void run()
             {
                 panel.tableModel.setContents(panel.allEntries);
                 panel.tableModelInited = true;
             }
          });    
            
      }
   }
   
   
   // ------------------------------------------------------------------
   // ------------------------------------------------------------------
   static class TableMouseListener extends MouseAdapter
   {
      private final CallLogPanel panel;

      TableMouseListener(CallLogPanel panel)
      {
         this.panel = panel;
      }

      public void mouseReleased(MouseEvent e)
      {
         // A double click is detected on release by its click count of 2.
         if (e.getClickCount() == 2)
         {
            // Calling actionPerformed directly bypasses the action's enabled state; with nothing
            // selected the action finds no entry and does nothing. The null event is fine because
            // CallSelectedAction never reads it.
            panel.callAction.actionPerformed(null);
         }
      }
   }
      
   // ------------------------------------------------------------------
   // ------------------------------------------------------------------
   static class DurationCellRenderer extends DefaultTableCellRenderer
   {
       private final CallLogPanel panel;
       
        /**
         * The duration text is left aligned.
         */
        public DurationCellRenderer(CallLogPanel panel)
        {
            this.panel = panel;
            
            // Left align the duration
            setHorizontalAlignment(SwingConstants.LEFT);
        }

        public Component getTableCellRendererComponent(JTable table, 
           Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // The value is the Integer that DurationColumnAdapter supplies;
            // CallLogInfo.calcDuration turns it into the text passed to super as the displayed
            // value.
            int duration = ((Integer)value).intValue();
            String formattedDuration = CallLogInfo.calcDuration(duration);
            
            return super.getTableCellRendererComponent(
               table, formattedDuration, isSelected, hasFocus, row, column);
        }
        
   } // class DurationCellRenderer
   
   
   // ------------------------------------------------------------------
   // ------------------------------------------------------------------
   static class DurationColumnAdapter extends TableColumnAdapter
   {
       private final CallLogPanel panel;
       
       DurationColumnAdapter(CallLogPanel panel)
       {
          // displayName, editable, columnClass, minWidth, 
          // preferredWidth, maxWidth
          super("Duration",false,
              (integerClass == null) ? integerClass = loadClass("java.lang.Integer") : integerClass, 
              40, 100, 1000);
          
          this.panel = panel;
          // The column holds Integer values, and this renderer turns them into duration text for
          // display.
          setCellRenderer(new DurationCellRenderer(panel));
       }
       
       
       public Object getColumnValue(Object rowModel, int rowNumber)
       {
           // The raw duration is boxed here and turned into text only by DurationCellRenderer.
           return new Integer(((CallLogInfo)rowModel).getDuration());
       }
       
       
       public void setColumnValue(Object rowModel, Object columnValue) 
       {
           // This table is not editable so do nothing
       }
       
       
   } // DurationColumnAdapter
   
   
   // ------------------------------------------------------------------
   // ------------------------------------------------------------------
   static class DateColumnAdapter extends TableColumnAdapter
   {
       private final CallLogPanel panel;
       
       DateColumnAdapter(CallLogPanel panel)
       {
          // displayName, editable, columnClass, minWidth, 
          // preferredWidth, maxWidth
          super("Date",false,
              (stringClass == null) ? stringClass = loadClass("java.lang.String") : stringClass, 
              40, 165, 1000);
          
          this.panel = panel;
       }
       
       
       public Object getColumnValue(Object rowModel, int rowNumber)
       {
           // The date is shown exactly as CallLogInfo returns it.
           return ((CallLogInfo)rowModel).getDate();
       }
       
       
       public void setColumnValue(Object rowModel, Object columnValue) 
       {
           // This table is not editable so do nothing
       }
       
       
   } // DateColumnAdapter
   
   
   // ------------------------------------------------------------------
   // ------------------------------------------------------------------
   static class NameColumnAdapter extends TableColumnAdapter
   {
       private final CallLogPanel panel;
       
       NameColumnAdapter(CallLogPanel panel)
       {
          // displayName, editable, columnClass, minWidth, 
          // preferredWidth, maxWidth
          super("Name",false,
              (stringClass == null) ? stringClass = loadClass("java.lang.String") : stringClass, 
              75, 275, 1000);
          
          this.panel = panel;
       }
       
       
       public Object getColumnValue(Object rowModel, int rowNumber)
       {
           CallLogInfo logInfo = (CallLogInfo)rowModel;
           int type = logInfo.getType();
           String theName = null;
           
           // Type 0 uses the to display name and every other type the from display name.
           if ( type == 0 )
           {
               theName = logInfo.getToDisplayName();
           }
           else
           {
               theName = logInfo.getFromDisplayName();
           }
           
           return theName;
       }
       
       
       public void setColumnValue(Object rowModel, Object columnValue) 
       {
           // This table is not editable so do nothing
       }
       
       
   } // NameColumnAdapter
   
   
   // ------------------------------------------------------------------
   // ------------------------------------------------------------------
   static class TypeCellRenderer extends DefaultTableCellRenderer
   {
       /**
        * The renderer instance is shared by every row of the column, so this field holds the icon
        * last chosen, and each row with an entry overwrites it.
        */
       Icon icon = null;
       private final CallLogPanel panel;
       
        TypeCellRenderer(CallLogPanel panel)
        {
           this.panel = panel;
        }

        public Component getTableCellRendererComponent(JTable table, Object value, 
           boolean isSelected, boolean hasFocus, int row, int column)
        {
            // Passing null as the value leaves the cell with no text, so only the icon set below
            // shows.
            Object result = super.getTableCellRendererComponent(
               table, null, isSelected, hasFocus, row, column);
            
            // The row index is taken as an index into the table model's rows.
            if ( row >= 0 )
            {
                // Pick the icon from the call's status and type
                CallLogInfo logInfo = (CallLogInfo)panel.tableModel.getRowModel(row);
                
                if ( logInfo != null )
                {
                    int type = logInfo.getType();
                    int status = logInfo.getStatus();
                    
                    // The status test comes first, so a status 2 call gets the missed icon
                    // whatever its type; for example, type 1 with status 2 shows missed, not
                    // incoming.
                    if ( status == 2 )
                        icon = panel.missedCallIcon;
                    else if ( type == 0 )
                        icon = panel.outgoingCallIcon;
                    else
                        icon = panel.incomingCallIcon;
                        
                    ((DefaultTableCellRenderer)result).setIcon(icon);
                }
            }
            
            return (Component)result;
        }
        
   } // class TypeCellRenderer
   
   
   // ------------------------------------------------------------------
   // ------------------------------------------------------------------
   static class TypeColumnAdapter extends TableColumnAdapter
   {
       private final CallLogPanel panel;
       
       TypeColumnAdapter(CallLogPanel panel)
       {
          // displayName, editable, columnClass, minWidth, 
          // preferredWidth, maxWidth
          super("Type",false,
              (integerClass == null) ? integerClass = loadClass("java.lang.Integer") : integerClass, 
              24, 30, 50);
          
          this.panel = panel;
          // The Integer value this column supplies is not drawn; TypeCellRenderer chooses the icon
          // from the row's entry instead.
          setCellRenderer(new TypeCellRenderer(panel));
       }
       
       
       public Object getColumnValue(Object rowModel, int rowNumber)
       {
           // The raw type is boxed to fit the Integer column class.
           return new Integer(((CallLogInfo)rowModel).getType());
       }
       
       
       public void setColumnValue(Object rowModel, Object columnValue) 
       {
           // This table is not editable so do nothing
       }
       
       
   } // TypeColumnAdapter
   
   
}
