/*
 * Runs the whole application on its own thread. After App.start it may show a first map, then
 * loops on the login form. It then alternates between the contact list and chat screens until
 * either one returns false. Afterwards it starts the location service, logs out if logged in,
 * deletes the IMHeregm store and saves the account, settings and tiles. The screens use it as
 * their command listener: commandAction keeps only the latest command under a lock, and the screen
 * loops take it with takePendingCommand, which clears it so each command is used once.
 */
package unnamed;

import com.funrungames.eMSNLite.Main.MSN;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AppStarter implements CommandListener, Runnable, ItemCommandListener {
   private Display display;
   private RunState runState;
   private MIDlet midlet;
   /**
    * Casts the MIDlet passed to the constructor, so that MIDlet must be an MSN or this throws
    * ClassCastException.
    */
   public final MSN getMsn(){
       return (MSN)midlet;
   }

   public AppStarter(MIDlet m, RunState c, Display d) {
      midlet = m;
      runState = c;
      display = d;
      // The session runs on a separate thread, so the constructor returns at once to its caller.
      new Thread(this).start();
   }

   public final void run() {
      try {
         App.start(midlet, display, runState, this);
         
         runSession();
         
         App.locationService.start();
         if (App.loggedIn) {
            App.frcClient.logout();
         }
         WaitForm w=new WaitForm(LocaleStrings.savingSettingsAndMaps[App.langIndex],0,null);
         
         // delete the IMHeregm record store
         try {
            RecordStore.deleteRecordStore("IMHeregm");
         } catch (RecordStoreNotFoundException ignored) {
            // nothing to delete
         }
         App.account.save();    
         App.settings.saveSettings();
         App.settings.saveTiles();
         w.close();
      } catch (Exception e) {
         e.printStackTrace();
         App.alert(LocaleStrings.errorPrefix[App.langIndex] + e.getMessage());
      }
      getMsn().forceClosing();
   }

   private void runSession() throws Exception {
      // When the account still needs setup, the map is shown first, and a false choice ends the
      // session before login.
      if (App.account.needsSetup) {
         // show initial map
         MapCanvas mc = new MapCanvas(this);
         boolean continueFlag = mc.awaitChoice();
         if (!continueFlag) {
            return;
         }
      }
      {
         // setup form:
         boolean repeat = true;
         // LoginForm.run codes: 0 saves the account and ends, 1 leaves the loop to log in, and 2
         // shows the form again. A login exception shows an alert, resets state with App.initState
         // and also repeats the form.
         while (repeat) {
            LoginForm acc = new LoginForm(this, App.account);
            try {
               int r = acc.run();
               if (r == 0) { // cancel
                  App.account.save();
                  return;
               } else if (r == 1) { // login
                  repeat = false;
               } else if (r == 2) { // start map
                  repeat = true;
               }
            } catch (Exception e) {
                App.alert(LocaleStrings.loginErrorPrefix[App.langIndex] + e.getMessage());
               e.printStackTrace();
               App.initState();
            }
         }
      }
      
      ContactListCanvas contactListCanvas=new ContactListCanvas(this);
      ChatCanvas chatForm=new ChatCanvas(this);
      
      // Each pass shows the contact list, then refreshes and shows the chat screen. A false from
      // either loop ends the session, and the account is saved after each chat.
      while (true) {
         App.loggedIn = true;
         App.show(contactListCanvas);
         if (!contactListCanvas.runLoop()) {
            return;
         }
         App.show(chatForm);
         chatForm.refresh();        
         if (!chatForm.run()) {
            return;
         }
         App.account.save();
      }
   }
   private Object lock=new Object();
   private Command pendingCommand=null;
   /**
    * The lock pairs with takePendingCommand, so a command set from the UI thread is read and
    * cleared as one step, and a newer command replaces one not yet taken.
    */
   public final void commandAction(Command c, Displayable d){
       synchronized(lock){
           pendingCommand=c;
       }
   }
   public final void commandAction(Command c, Item d){
       synchronized(lock){
           pendingCommand=c;
       }
   }
   /**
    * Returns null when no command is pending.
    */
   public final Command takePendingCommand(){
       Command c;
       synchronized(lock){
           c=pendingCommand;
           pendingCommand=null;
       }
       return c;
   }
}
