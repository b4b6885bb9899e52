/*
 * Shows the contact list as a scrollable tree of groups and contacts and drives it from a polling
 * loop. runLoop takes pending commands from the AppStarter and the latest key from pollKey every
 * 200 ms. It expands or collapses groups, starts chats, opens the email, map, sketch and
 * add-contact screens, and rebuilds the list when the shared contact list sets its changed or
 * refreshNeeded flags. Key callbacks only record a code that the loop consumes, and paint rebuilds
 * the softkey menu for the selected row, which also sets the action FIRE triggers.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class ContactListCanvas extends Canvas {
  private int width;
  private int height;
  private ScrollList items;
  /**
   * Shared with the rest of the app; runLoop reads and clears its changed and refreshNeeded flags
   * to decide when to rebuild or repaint.
   */
  private ContactList contactList = App.contactList;
  private final Command inviteCommand = new Command(LocaleStrings.invite[App.langIndex], Command.OK, 1);
  private final Command openGroupCommand = new Command(LocaleStrings.openGroup[App.langIndex], Command.OK, 1);
  private final Command closeGroupCommand = new Command(LocaleStrings.closeGroup[App.langIndex], Command.OK, 1);
  private final Command emailCommand = new Command(LocaleStrings.email[App.langIndex], Command.SCREEN, 2);
  private final Command whereIsBuddyCommand = new Command(LocaleStrings.whereIsBuddy[App.langIndex], Command.SCREEN, 3);
  private final Command backCommand = new Command(LocaleStrings.backToChat[App.langIndex], Command.SCREEN, 4);
  private final Command snapSketchCommand = new Command(LocaleStrings.snapSketch[App.langIndex], Command.SCREEN, 5);
  private final Command mapsCommand = new Command(LocaleStrings.mapsMenuItem[App.langIndex], Command.SCREEN, 6);
  private final Command addContactCommand = new Command(LocaleStrings.addContact[App.langIndex], Command.SCREEN, 7);
  private final Command deleteContactCommand = new Command(LocaleStrings.deleteContact[App.langIndex], Command.SCREEN, 8);
  private final Command exitCommand = new Command(LocaleStrings.exit[App.langIndex], Command.EXIT, 9);
  private final Command showAllCommand = new Command(LocaleStrings.showAllContacts[App.langIndex], Command.SCREEN, 9);
  private final Command showOnlineCommand = new Command(LocaleStrings.showOnlineContacts[App.langIndex], Command.SCREEN, 10);
  private final Command minimizeCommand = new Command("Minimize", Command.SCREEN, 11);
  
  /**
   * The primary action for the selected row, chosen in updateCommands; FIRE in runLoop triggers
   * whichever command this holds.
   */
  private Command currentCommand = null;
  /**
   * True shows every non-empty group collapsed; false shows a flat list of contacts that are not
   * offline. It is switched by the show-all and show-online commands.
   */
  private boolean listMode = true;
  
  /**
   * commands is rebuilt on every update, while shownCommands mirrors what is attached to the
   * canvas, so the two can be compared before touching the menu.
   */
  private CommandList commands = new CommandList();
  private CommandList shownCommands = new CommandList();
  private AppStarter controller;
  
  public ContactListCanvas(AppStarter controller) throws Exception {
    this.controller = controller;
    this.width = App.screenWidth;
    this.height = App.screenHeight;
    this.currentCommand = null;
    buildTree();
    setCommandListener(controller);
  }

  /**
   * Replaces the whole ScrollList, so selection and any expanded groups are lost. Each group is
   * forced to collapsed so its children are absent from the list, matching expandGroup, which
   * inserts them later.
   */
  private void buildTree() throws Exception {
    this.items = new ScrollList(false, height);
    if (listMode) {
      final Vector groups = contactList.groups;
      for (int i=0;i<groups.size();i++) {
        final Group group = (Group)groups.elementAt(i);
        // 100: collapsed
        group.setState(100);
        if (group.children.size() > 0) items.addItem(group);
      }
    } else {
      for (Enumeration vals = contactList.contacts();vals.hasMoreElements();) {
        final ContactItem item = (ContactItem)vals.nextElement();
        // 2: offline
        if (item.statusIcon != 2) items.addItem(item);
      }
    }
  }
  
  /**
   * Row commands come first, then Back only while a chat session exists, then the global commands,
   * ending with the toggle for the mode not currently shown. Example: with an expanded group
   * selected and no session the list is close group, maps, add, sketch, exit and show online.
   */
  private void updateCommands() {
    commands.removeAllElements();
    currentCommand = null;
    if (this.currentNode() != null) {
      // 0: group, 1: contact
      if (this.currentNode().getKind() == 0) {
        addGroupCommands((Group)this.currentNode());
      } else {
        addItemCommands((ContactItem)this.currentNode());
      }
      if (App.frcClient.sessionId != null) commands.addElement(backCommand);
    }
    commands.addElement(mapsCommand);
    commands.addElement(addContactCommand);
    commands.addElement(snapSketchCommand);
    commands.addElement(exitCommand);
    commands.addElement(listMode ? showOnlineCommand : showAllCommand);
    // Repaints with an unchanged selection produce an equal list, so the menu is only swapped when
    // something differs.
    if (!commands.equalTo(shownCommands)) {
      for (int i=0;i<shownCommands.size();i++) removeCommand((Command)shownCommands.elementAt(i));
      for (int i=0;i<commands.size();i++) addCommand((Command)commands.elementAt(i));
      shownCommands.assignFrom(commands);
    }
  }
  
  private void addGroupCommands(Group group) {
    // 101: expanded
    if (group.state == 101) {
      currentCommand = closeGroupCommand;
      commands.addElement(closeGroupCommand);
    } else {
      currentCommand = openGroupCommand;
      commands.addElement(openGroupCommand);
    }
  }
  
  /**
   * An offline contact gets email as its FIRE action and no invite; email and delete are always
   * appended, and where-is-buddy is offered only when the contact has a location.
   */
  private void addItemCommands(ContactItem node) {
    if (node.statusIcon != 2) {
      currentCommand = inviteCommand;
      commands.addElement(inviteCommand);
    } else {
      currentCommand = emailCommand;
    }
    if (node.hasLocation()) {
      commands.addElement(whereIsBuddyCommand);
    }
    commands.addElement(emailCommand);
    commands.addElement(deleteContactCommand);
  }
  
  /**
   * Null when the list is empty, in which case updateCommands offers only the global commands.
   */
  private ContactListRow currentNode() { return (ContactListRow)items.getSelectedItem(); }

  /**
   * Each child is inserted just after the selection and the selection then advances. Children
   * therefore end up below the group in their original order, with the last inserted child
   * selected. In online mode offline children are skipped.
   */
  private void expandGroup() throws Exception {
    ContactListRow node = (ContactListRow)items.getSelectedItem();
    
    if (node.getState() == 100) {
      Group group = (Group)node;
      for (int i=0;i<group.children.size();i++) {
        if (listMode || (!listMode && ((ContactItem)group.children.elementAt(i)).statusIcon != 2)) {
          items.insertAfterSelected((ListEntry) group.children.elementAt(i));
          items.selectNext();
        }
      }
      group.setState(101);
    }
    repaint();
  }
  
  /**
   * Steps past the group and deletes the consecutive contact rows that follow it, stopping at the
   * next non-contact row, then marks the group collapsed.
   */
  private void collapseGroup() throws Exception {
    ContactListRow node = (ContactListRow)items.getSelectedItem();
    if (node.getState() == 101) {
      Group group = (Group)node;
      items.selectNext();
      // remove the contact entries that follow the group
      while (((ContactListRow)items.getSelectedItem()).getKind() == 1) {
        items.removeSelectedItem();
        items.selectNext();
      }
      group.setState(100);
    }
    repaint();
  }
  
  /**
   * Calling updateCommands here keeps the menu in step with the selected row after every repaint
   * caused by navigation or a rebuild.
   */
  public final void paint(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, width, height);
    items.paintList(g);
    updateCommands();
  }
  
  /**
   * Written by the key callbacks and read by the loop thread; 9999 means no key is pending.
   */
  private volatile int lastKeyPressed = -1;
  
  public final synchronized void keyPressed(int code) {
    lastKeyPressed = code;
  }
  
  public final synchronized void keyRepeated(int code) {
    lastKeyPressed = code;
  }
  
  /**
   * getGameAction throws for codes that are not valid keys, so such codes map to 0 and match no
   * action.
   */
  private int gameAction(int code) {
    try {
      return getGameAction(code);
    } catch (Exception error) { return 0; }
  }
  
  /**
   * Hands out each key at most once. It converts the stored code to a game action and resets the
   * field to 9999, returning 9999 when nothing new arrived. Being synchronized with the key
   * callbacks, a press cannot slip in between the read and the reset.
   */
  private synchronized int pollKey() {
    if (lastKeyPressed == 9999) return 9999;
    final int keyCode = gameAction(lastKeyPressed);
    lastKeyPressed = 9999;
    return keyCode;
  }
  
  /**
   * Acts only on contact rows and only after confirmation; the row leaves the list before the
   * client is asked to remove the contact.
   */
  private void deleteContact() throws Exception {
    final ContactListRow node = (ContactListRow)items.getSelectedItem();
    if (node.getKind() == 1) {
      final ContactItem item = (ContactItem)node;
      if (App.confirm(LocaleStrings.deletePrefix[App.langIndex]+item.displayText+"?", false)) {
        items.removeSelectedItem();
        App.frcClient.removeContact(item);
      }
    }
  }

  /**
   * Group rows leave the result true without opening anything; for contacts the result is whatever
   * the email form's loop returns.
   */
  private boolean showEmailForm() throws Exception {
    boolean loggedIn = true;
    ContactListRow node = (ContactListRow)items.getSelectedItem();
    if (node.getKind() == 1) {
      ContactItem contact = (ContactItem)node;
      EmailForm lf = new EmailForm(contact.email);
      loggedIn = lf.runLoop();
      App.show(this);
    }
    return loggedIn;
  }

  /**
   * Returns true when a chat should be shown (invite succeeded, Back, or an incoming invite) and
   * false on exit, stop, or when a sub-screen's loop returns false. Each pass handles at most one
   * command and one key, and the checks are separate ifs so a command and a key can both act in
   * one pass.
   */
  public final boolean runLoop() throws Exception {
    while (true) {
      final Command cmd = controller.takePendingCommand();
      final int key = pollKey();
      if (App.requireConfirm(cmd == exitCommand)) break;
      if (App.runState.value == 0) break;
      if (cmd == minimizeCommand) {
        App.commandSource.getMsn().pauseApp();
      }
      // FIRE matches only the action updateCommands chose for the current row, so the same key
      // opens a group, closes it, invites or emails.
      if (cmd == openGroupCommand || (currentCommand == openGroupCommand && key == Canvas.FIRE)) {
        expandGroup();
      }
      if (cmd == closeGroupCommand || (currentCommand == closeGroupCommand && key == Canvas.FIRE)) {
        collapseGroup();
      }
      if (cmd == inviteCommand || (currentCommand == inviteCommand && key == Canvas.FIRE)) {
        if (startChat()) return true;
      }
      if (cmd == emailCommand || (currentCommand == emailCommand && key == Canvas.FIRE)) {
        if (!showEmailForm()) return false;
      }
      if (cmd == whereIsBuddyCommand) {
        if (!showBuddyOnMap()) return false;
      }
      if (cmd == deleteContactCommand) {
        deleteContact();
      }
      if (cmd == backCommand) {
        return true;
      }
      if (cmd == snapSketchCommand) {
        if (App.frcClient.sessionId != null) App.frcClient.sendMessage(LocaleStrings.drawingInProgress[App.langIndex]);
        SketchCanvas mc = new SketchCanvas(App.commandSource, false);
        boolean loggedIn = mc.runLoop();
        App.show(this);
        if (!loggedIn) return false;
      }
      if (cmd == addContactCommand) {
        addContact();
      }
      if (cmd == mapsCommand) {
        MapCanvas cs = new MapCanvas(App.commandSource);
        boolean loggedIn = cs.awaitChoice();
        if (!loggedIn) return false;
        App.show(this);
      }  
      // Setting changed makes the rebuild block below apply the new mode on this same pass.
      if (cmd == showAllCommand) {
        listMode = true;
        contactList.changed = true;
      }
      if (cmd == showOnlineCommand) {
        listMode = false;
        contactList.changed = true;
      }
      if (key == Canvas.UP) {
        items.selectPrevious();
        repaint();
      }
      if (key == Canvas.DOWN) {
        items.selectNext();
        repaint();
      }
      // Client housekeeping runs on every pass whether or not there was input, so timeouts and
      // incoming invites are handled while the list sits idle.
      App.frcClient.updateState();
      App.frcClient.checkTimeouts();
      if (App.frcClient.processInvite()) return true;
      if (contactList.changed) {
        buildTree();
        repaint();
        contactList.changed = false;
      }
      // Only online mode rebuilds here, since a status change alters which contacts it lists; the
      // grouped view only needs a repaint.
      if (contactList.refreshNeeded) {
        if (!listMode) buildTree();
        repaint();
        contactList.refreshNeeded = false;
      }
      Thread.sleep(200);
    }
    return false;
  }

  /**
   * The place is looked up by the contact's email in the saved settings; with no entry it returns
   * true without opening a map.
   */
  private boolean showBuddyOnMap() throws Exception {
    boolean loggedIn = true;
    ContactListRow node = (ContactListRow)items.getSelectedItem();
    if (node.getKind() == 1) {
      ContactItem contact = (ContactItem)node;
      final Place fav = (Place)App.settings.contacts.get(contact.email);
      if (fav == null) return loggedIn;
      MapCanvas cs = new MapCanvas(App.commandSource);
      cs.setLocation(fav.lat, fav.lon);
      loggedIn = cs.awaitChoice();
      App.show(this);
    }
    return loggedIn;
  }

  /**
   * The new contact is sent to the client only when waitForInput returns 2.
   */
  private static void addContact() throws Exception {
    final StringBuffer msg = new StringBuffer();
    TextInputForm ti = new TextInputForm(LocaleStrings.enterNewContactEmail[App.langIndex], "", 256, TextField.URL);
    final int result = ti.waitForInput(msg);
    if (result == 2) App.frcClient.addContact(msg.toString());
  }
  
  /**
   * Offline contacts get an alert, and a session is requested only if none exists. The result is
   * true only when inviteContact succeeds. When the invite fails the session is closed and the
   * list re-shown. Group rows only refresh the menu.
   */
  private boolean startChat() throws Exception {
    boolean loggedIn = true;
    ContactListRow node = currentNode();
    if (node != null) {
      if (node.getKind() == 1) {
        ContactItem contact = (ContactItem)node;
        if (contact.statusIcon == 2) {
          App.alert(contact.displayText+LocaleStrings.offlineSuffix[App.langIndex]);
          updateCommands();
          return false;
        }
        if (App.frcClient.sessionId == null && !App.frcClient.requestNewSession()) {
          App.alert(LocaleStrings.chatCreateFailed[App.langIndex]);
          updateCommands();
          App.show(this);
          return false;
        }
        boolean connected = App.frcClient.inviteContact(contact);
        if (connected) return loggedIn;
        App.show(this);
        App.frcClient.closeSession();
        updateCommands();
        return false;
      }
      updateCommands();
    }
    return false;
  }
}
