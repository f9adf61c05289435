/*
 * Presents one chat contact as seen through a single chat service type, so one shared BuddyInfo
 * can back several service-specific buddy objects. Capability checks are passed to the service
 * type. Name, group and presence are read from and written to BuddyInfo under that type. The
 * tooltip joins the display name with a localized presence word, and identity is the username plus
 * the service type, compared without regard to case.
 */
package com.pelnono.programs.phone;

import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.i18n.MessageCatalog;

public abstract class AbstractBuddy {

 /**
  * Catalog keys for the three presence words and for the message that combines name and presence.
  */
 private static final String ONLINE_KEY = "IM.Online";
 private static final String AWAY_KEY = "IM.Away";
 private static final String OFFLINE_KEY = "IM.Offline";
 private static final String STATUS_KEY = "IM.BuddyStatus";
 
 /**
  * Every BuddyInfo read and write below is keyed by this type, so a subclass fixes which service's
  * data this buddy exposes.
  */
 protected ChatServiceType chatType = null;
 protected BuddyInfo buddyInfo = null;
 protected MessageCatalog catalog = null;

 public AbstractBuddy(ChatServiceType chatType, BuddyInfo buddyInfo,
   MessageCatalog catalog
   ) {
  this.chatType = chatType;
  this.buddyInfo = buddyInfo;
  this.catalog = catalog;
 }

 public boolean supportsPhone() {
  return chatType.supportsPhone();
 }

 public boolean supportsVideo() {
  return chatType.supportsVideo();
 }

 public boolean supportsIM() {
  return chatType.supportsIM();
 }

 public boolean supportsChat() {
  return chatType.supportsChat();
 }

 public boolean supportsAddBuddy() {
  return chatType.supportsAddBuddy();
 }

 public String getToolTipText() {
  String status = null;
  // Availability matters only while online: online and available gives the Online word, online but
  // unavailable gives Away, and offline always gives Offline.
  if (isOnline()) {
   status = isAvailable() ? catalog.getString(ONLINE_KEY) : catalog.getString(AWAY_KEY);
  } else {
   status = catalog.getString(OFFLINE_KEY);
  }
  // The STATUS_KEY message receives two arguments, the name from toString and then the presence
  // word.
  return catalog.getMessage(STATUS_KEY, toString(), status);
 }

 public String getUsername() {
  return buddyInfo.getUsername(chatType);
 }

 public String getDisplayname() {
  return buddyInfo.getDisplayname(chatType);
 }

 public String getGroup() {
  return buddyInfo.getGroup(chatType);
 }

 public boolean isOnline() {
  return buddyInfo.isOnline(chatType);
 }

 public void setOnline(boolean state) {
  buddyInfo.setOnline(chatType, state);
 }

 public void setAvailable(boolean state) {
  buddyInfo.setAvailable(chatType, state);
 }

 public boolean isAvailable() {
  return buddyInfo.isAvailable(chatType);
 }

 public BuddyInfo getBuddyInfo() {
  return this.buddyInfo;
 }

 public void setBuddyInfo(BuddyInfo buddyInfo) {
  this.buddyInfo = buddyInfo;
 }

 public ChatServiceType getType() {
  return this.chatType;
 }

 /**
  * Falls back to the username only when the display name is null; an empty display name is
  * returned as it is.
  */
 public String toString() {
  String results = getDisplayname();
  if (results == null) {
   results = getUsername();
  }
  return results;
 }

 public String getEqualsKey() {
  // StringBuffer writes a null username as the text "null", so the key itself is never null.
  return new StringBuffer().append(getUsername()).append("-").append(getType()
    .toString()).toString();
 }

 public int hashCode() {
  if (getEqualsKey() == null) {
   return super.hashCode();
  }
  String key = getEqualsKey();
  int hash = 0;
  for (int i = 0; i < key.length(); i++) {
   // Folding each character through upper and then lower case makes "Bob" and "bob" hash alike,
   // which matches the equalsIgnoreCase test in equals.
   hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(key.charAt(i)));
  }
  return hash;
 }

 public boolean equals(Object otherObj) {
  if ((otherObj == null) || !(otherObj instanceof AbstractBuddy)) {
   return false;
  }
  AbstractBuddy otherBuddy = (AbstractBuddy) otherObj;
  // Two buddies are equal when username and service type match, ignoring case; a buddy of another
  // service with the same username is not equal.
  if (getEqualsKey().equalsIgnoreCase(otherBuddy.getEqualsKey())) {
   return true;
  } else {
   return false;
  }
 }


}
