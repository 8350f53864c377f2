/*
 * Base canvas for the game's screens. Each gameLoop call from the MIDlet's thread measures the
 * frame time, passes a smoothed delta and a running total to update, and repaints while this
 * canvas is on screen. The first canvas to call init loads the saved settings record and creates
 * the shared static commands, and later canvases reuse them. A row chosen in the menu list is
 * forwarded to the registered listener as if it were issued on the canvas itself. Subclasses
 * override the empty paint, key and update hooks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * While idle, gameLoop only sleeps; start/resumeGame clear the flag so update and repaint run.
 * Menu commands sit in a priority-sorted Vector and are shown through menuList. Only menuCommand
 * is put on the Canvas.
 */
public class BaseCanvas extends Canvas implements CommandListener{
   /**
    * Set by suspend and pauseGame; while it is set, showNotify resumes a canvas that is still
    * started.
    */
   private boolean idle = true;
   protected GameMIDlet midlet;
   /**
    * While false, paint fills the screen with a flat color instead of calling paintContent;
    * pauseGame clears it.
    */
   boolean started = false;
   /**
    * Five running sums of frame time, staggered so that the slot read next spans the last five
    * frames.
    */
   private int[] frameTimes = new int[5];
   /**
    * Smoothed frame time in milliseconds, passed to update as deltaTime.
    */
   private int frameDelta = 20;
   /**
    * frameIndex is the slot read next, frameStep is the frame time that resetFrameTimes assumes,
    * and elapsedTotal sums the capped frame times since the last start.
    */
   private int frameIndex, frameStep = 20, elapsedTotal;
   private int maxFrameDelta = 500;
   
   
   static Command startCommand;
   static Command resumeCommand;
   static Command helpCommand;
   static Command exitCommand;
   static Command backCommand;
   static Command aboutCommand;
   static Command soundOnCommand, soundOffCommand;
   static Command menuCommand;
   /**
    * Persisted settings kept as record 1 of the AppData store; index 1 is the sound flag, with 1
    * meaning on. The first init replaces this array with the stored record.
    */
   static byte[] saveData = new byte[] {
      1, 1, 1};

   /**
    * Sound flag that this canvas's command vector currently shows; updateCommands compares it with
    * saveData[1] to know when to swap the sound entry.
    */
   byte soundSetting;
   static boolean resumeEnabled = false;

   private List menuList;
   /**
    * Kept in priority order; after showMenuList, each index matches a row of menuList.
    */
   private Vector commands;
   private Command listBackCommand;
   /**
    * The listener given to setCommandListener; it also receives list selections.
    */
   private CommandListener listener;
   static boolean pausedByHide=false;
   static boolean suspendRequested = false;
   
   public void setMidlet(GameMIDlet midlet){
      this.midlet = midlet;
   }

   public void init(Object params) throws Exception{
      // The list gets its own back command object, which commandAction tells apart from the shared
      // backCommand.
      listBackCommand = new Command(midlet.getString(5), Command.BACK, 2);
      menuList = new List("Pitfall Glacier", List.IMPLICIT);
      menuList.addCommand(listBackCommand);
      menuList.setCommandListener(this);

      commands = new Vector();

      //Initialize commands & data IFF we haven't done so already.
      if (startCommand == null){
         try
         {
            // Opened with create set to true, so the first run makes the store and writes the
            // defaults as record 1, and later runs read record 1 back.
            RecordStore rs = RecordStore.openRecordStore("AppData", true);
            if (rs.getNumRecords() == 0)
               rs.addRecord(saveData, 0, saveData.length);
            else
               saveData = rs.getRecord(1);
            rs.closeRecordStore();
         }
         catch (Exception e)
         {
            // On a store failure the built-in defaults in saveData stay in effect.
            e.printStackTrace();
         }
         GameManager.setSoundEnabled(saveData[1] == 1);
         soundSetting = saveData[1];
         backCommand = new Command(midlet.getString(5), Command.BACK, 2);
         resumeCommand = new Command(midlet.getString(0), Command.SCREEN, 1);
         startCommand = new Command(midlet.getString(10), Command.SCREEN, 2);
         helpCommand = new Command(midlet.getString(1), Command.SCREEN, 6);
         soundOnCommand = new Command(midlet.getString(14) + midlet.getString(12), Command.SCREEN, 3);
         soundOffCommand = new Command(midlet.getString(14) + midlet.getString(13), Command.SCREEN, 3);
         aboutCommand = new Command(midlet.getString(11), Command.SCREEN, 7);
         exitCommand = new Command(midlet.getString(3), Command.EXIT, 8);
         menuCommand = new Command(midlet.getString(18), Command.SCREEN, 1);
      }
      //Add all our commands to the list for the first time.
      super.addCommand(menuCommand);
      // The overridden addCommand only fills the Vector. With priorities start 2, sound 3, help 6,
      // about 7 and exit 8, the menu order is start, sound, help, about, exit; resume is added
      // later by updateCommands.
      addCommand(startCommand);
      addCommand(helpCommand);
      if (saveData[1] == 1)
         addCommand(soundOnCommand);
      else
         addCommand(soundOffCommand);
      // Records that the sound entry now matches saveData[1].
      soundSetting = saveData[1];
      if (aboutCommand != null)
         addCommand(aboutCommand);
      addCommand(exitCommand);
   }

   public void paintContent(Graphics g){
   }

   public void onKeyPress(int keyCode, int gameAction){
   }

   public void onKeyUp(int keyCode, int gameAction){
   }

   public void onKeyRepeat(int keyCode, int gameAction){
   }

   /**
    * updateCommands runs first so the menu reflects the resume and sound state; lastTime is set
    * last so the first frame does not count idle time.
    */
   public void start() {
	   updateCommands();
      started = true;
      idle = false;
      resetFrameTimes();
      lastTime = System.currentTimeMillis();
   }
   
   private void resetFrameTimes(){
      // Slot j receives frameStep once for each i from j to 4, giving 100, 80, 60, 40, 20, as if
      // slot j had been collecting for 5 - j frames of 20 ms. Slot 0, read first, thus already
      // spans five frames: a first frame of 30 ms gives (100 + 30) / 5 = 26.
      frameTimes = new int[frameTimes.length];
      elapsedTotal = 0;
      frameIndex = 0;
      for (int i = frameTimes.length - 1; i >= 0; --i)
      {
         for (int j = i; j >= 0; --j)
            frameTimes[j] += frameStep;
      }
      frameDelta = frameStep;
     }
      
   /**
    * Each slot collects time since it was last cleared, so the slot read holds the last five
    * frames. Steady 30 ms frames give 150 / 5 = 30. A 2000 ms stall counts as 500 and raises the
    * average by at most 100. The slot keeps what the division leaves, so frames shorter than a
    * millisecond still add up.
    */
   private void updateFrameTiming(int timePassed){
      if (timePassed > maxFrameDelta) // Pauses are capped at half a second.
         timePassed = maxFrameDelta;
     // Running sum of capped frame times, passed to update as elapsedTime.
     elapsedTotal += timePassed;
     for(int i=0; i< frameTimes.length; ++i){
        frameTimes[i] += timePassed;
     }
     int average = frameTimes[frameIndex] / frameTimes.length;
     frameTimes[frameIndex] %= frameTimes.length;
     // Moves to the next slot, wrapping from 4 back to 0.
     frameIndex = ++frameIndex % frameTimes.length;
     frameDelta = average;
   }
   
   

   /**
    * Only sets idle. started stays true, so paint still draws content and showNotify can resume
    * the canvas.
    */
   public void suspend(){
      if (!idle)
         idle = true;
   }
   
   public void resumeGame(){
      idle = false;
      started = true;
      updateCommands();
      // Resetting lastTime keeps the suspended interval out of the next frame's time.
      lastTime = System.currentTimeMillis();
   }

   public void pauseGame(){
      // With started cleared, paint shows a flat color and showNotify no longer resumes the
      // canvas.
      started = false;
      idle = true;
   }
   
   public void onStop(){
   }

   /**
    * Overwrites record 1 without creating the store, so it relies on init having made the store
    * and its first record; errors are printed and ignored.
    */
   public void saveData()
   {
      try
      {
         RecordStore rs = RecordStore.openRecordStore("AppData", false);
         try
         {
            rs.setRecord(1, saveData, 0, saveData.length);
         }
         finally
         {
            rs.closeRecordStore();
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   public void update(int deltaTime, int elapsedTime){
   }
   
   public boolean isIdle(){
      return idle;
   }
   
   public boolean isReady(){
      return true;
   }
   
   public void paint(Graphics g)
   {
      if (started)
      {
         paintContent(g);
      }
      else
      {
         // Black on color displays, white otherwise.
         boolean asColor = Display.getDisplay(midlet).isColor();
         if (asColor)
            g.setColor(0, 0, 0);
         else
            g.setColor(255, 255, 255);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
      }
   }

   protected void keyPressed(int keyCode)
   {
      int gameAction = this.getGameAction(keyCode);
      
      onKeyPress(keyCode, gameAction);
   }

   protected void keyReleased(int keyCode)
   {
      int gameAction = this.getGameAction(keyCode);
      
      onKeyUp(keyCode, gameAction);
   }

   protected void keyRepeated(int keyCode)
   {
      int gameAction = this.getGameAction(keyCode);
      
      onKeyRepeat(keyCode, gameAction);
   }

   public void hideNotify(){
      // Only flags the pause; the next gameLoop pass suspends the canvas and opens the menu list.
      if (started && !isIdle())
         pausedByHide = true;
   }

   public void showNotify(){
      // A canvas that was suspended, for example by a hide, resumes when shown again; a paused
      // canvas stays paused.
      if (started && isIdle())
         resumeGame();
   }
   
   private long lastTime;
  
   public void gameLoop()
   {
      try
      {
         if (!isIdle())
         {
            long t = System.currentTimeMillis();
            // The gap is cast to int; updateFrameTiming caps it at 500 ms.
            updateFrameTiming((int) (t - lastTime));
            lastTime = t;
            update(frameDelta, elapsedTotal);
            Display d = Display.getDisplay(midlet);
            // Repaints only while this canvas is the current screen; serviceRepaints waits for
            // paint, so the frame is drawn before the next update.
            if (d.getCurrent() == this)
            {
               repaint();
               serviceRepaints();
            }
         }
         else
            Thread.sleep(10);
         Thread.yield();
         // suspendRequested and pausedByHide are static, so whichever canvas loops next handles them.
         // Both are set by menuCommand, which leaves the canvas idle with the menu list open.
         if (suspendRequested)
         {
            if (!isIdle())
               suspend();
            suspendRequested = false;
         }
         if (pausedByHide)
         {
            if (!isIdle())
               suspend();
            showMenuList();
            pausedByHide = false;
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * The sound entry is relabelled in place so it keeps its menu position. The resume entry is
    * present only while the static resumeEnabled flag is set.
    */
   void updateCommands(){
      if (soundSetting != saveData[1]){
         if (soundSetting == 1)
            replaceCommand(soundOnCommand, soundOffCommand);
         else
            replaceCommand(soundOffCommand, soundOnCommand);
            
         soundSetting = saveData[1];
      }
      // addCommand ignores a command that is already present, so repeated calls leave a single
      // resume entry, placed first at priority 1.
      if (!resumeEnabled){
         removeCommand(resumeCommand);
      }
      if (resumeEnabled){
         addCommand(resumeCommand);
      }
   }
   
   public static void setResumeEnabled(boolean enabled){
      resumeEnabled = enabled;
   }
   
  
   public void addCommand(Command command){
      if (!commands.contains(command)){
         int index = -1;
         for (int i = 0; i < commands.size(); ++i)
         {
            // The test is strictly greater, so a command goes after any others of equal priority:
            // resume at 1 goes before start at 2, and a second command at priority 3 would follow
            // the sound entry.
            if (((Command)commands.elementAt(i)).getPriority() > command.getPriority())
            {
               index = i;
               break;
            }
         }
         if (index == -1)
         {
            commands.addElement(command);
            return;
         }
         commands.insertElementAt(command, index);
      }
   }

   /**
    * Matches by identity and swaps at the same index, also updating that row when the list is
    * filled, so the entry keeps its place; if remove is absent, nothing changes.
    */
   public void replaceCommand(Command remove, Command add){
      int index = -1;
      for (int i = 0; i < commands.size(); ++i)
      {
         if (commands.elementAt(i) == remove)
         {
            index = i;
            break;
         }
      }
      if (index != -1)
      {
         commands.setElementAt(add, index);
         if (menuList.size() > 0)
            menuList.set(index, add.getLabel(), null);
      }
   }

   public void removeCommand(Command command){
      // Only the Vector changes; the canvas soft keys keep just menuCommand.
      commands.removeElement(command);
   }

   public void setCommandListener(CommandListener listener){
      super.setCommandListener(listener);
      this.listener = listener;
   }

   /**
    * Shows the menu as a list box.
    */
   public synchronized void showMenuList()
   {
      Display d = Display.getDisplay(midlet);
      // The list is already on screen, so there is nothing to rebuild.
      if (d.getCurrent() == menuList)
         return;
      updateCommands();
      if (menuList.size() > 0){
         while (menuList.size() > 0)
            menuList.delete(0);
      } 

      // Rows are appended in Vector order, so a row index equals the Vector index that
      // commandAction looks up.
      for (int i = 0; i < commands.size(); ++i)
         menuList.append(((Command)commands.elementAt(i)).getLabel(), null);
      d.setCurrent(menuList);
   }
   
   /**
    * Hook for subclasses, called when the list's back command closes the menu.
    */
   public void onMenuClose(){
      
   }

   public void commandAction(Command c, Displayable d)
   {
      // The next gameLoop pass reads both flags, suspends the canvas and opens the menu list.
      if (menuCommand == c){
         suspendRequested = true;
         pausedByHide = true;
      }
      if ((d == menuList && c == List.SELECT_COMMAND) || c == listBackCommand){
         // Selected item from list
         if (c == listBackCommand){
            onMenuClose();
            Display.getDisplay(midlet).setCurrent(this);
            // The list is emptied on close; showMenuList fills it again next time.
            while (menuList.size() > 0)
               menuList.delete(0);
            return;

         }
         // The selected row maps to the command at the same Vector index, and the listener
         // receives it with this canvas as the source, not the list.
         listener.commandAction((Command)commands.elementAt(menuList.getSelectedIndex()), this);
      }
   }

   
}
