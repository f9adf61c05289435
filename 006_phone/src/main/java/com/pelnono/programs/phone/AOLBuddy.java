/*
 * Models a buddy on the AOL chat service; every capability check, status lookup and naming rule is
 * inherited from AbstractBuddy.
 */
package com.pelnono.programs.phone;

import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.i18n.MessageCatalog;

public class AOLBuddy extends AbstractBuddy {

 public AOLBuddy(BuddyInfo buddyInfo, MessageCatalog catalog) {
  super(ChatServiceType.AOL, buddyInfo, catalog);
 }

}
