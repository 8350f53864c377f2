/*
 * Title canvas that shows a splash sequence, then the title image, and opens the menu list about
 * five seconds later; it also turns the menu's commands into actions. Start and Resume ask the
 * MIDlet for the game screen and raise finishedFlag, which isReady reports to the MIDlet's loop.
 * Help and About open a Form that returns to the screen it came from, and the sound entry flips
 * and saves the shared sound flag. timer, in milliseconds, drives both the splash timing and the
 * menu trigger.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen extends BaseCanvas{
   private boolean drawBackground = true;
	private Image titleImage;
   private Form helpForm;
   private int fadeX, fadeY;
   private GameScreen gameCanvas;
   private boolean logoShown = false;
   private String helpText;
   private boolean firstFrame = true;
   private boolean finishedFlag;
   private Displayable returnScreen;
	/**
	 * menuChoice is 1 for start and 2 for resume; timer counts milliseconds of update time since
	 * the last reset.
	 */
	private int menuChoice, timer = 0;
	private Image splashImage;
	private int frameCount, tickCount;

   public void setHelpText(String helpText){
      this.helpText = helpText;
   }
   
   public void setGameCanvas(GameScreen gameCanvas){
      this.gameCanvas = gameCanvas;
   }

   private void applyMenuChoice(){
      // The request is made before finishedFlag is set, so the newGame value is in place when the
      // MIDlet's loop sees isReady.
      midlet.requestGameScreen(menuChoice == 1);
      
      finishedFlag = true;
      menuChoice = 0;
   }
   
   public void onMenuClose(){
      // With timer back at zero, the menu list opens again about five seconds later.
      timer = 0;
   }

   public synchronized void commandAction(Command c, Displayable d){
      // The base class handles the menu and list commands. A list selection comes back into this
      // method through the listener with this canvas as d, since the MIDlet registers this screen
      // as its own listener.
      super.commandAction(c, d);
      if (c == exitCommand){
         midlet.requestExit();
      }else if (d == helpForm && c == backCommand){
         Display display = Display.getDisplay(midlet);
         // Returning to the title canvas restarts the five-second menu timer; returning to the
         // menu list leaves the timer as it is.
         if (returnScreen == this)
            timer = 0;
         display.setCurrent(returnScreen);
         returnScreen = null;
         helpForm = null;
      }
      else if (c == startCommand){
         menuChoice = 1;
         applyMenuChoice();
      }else if (c == resumeCommand){
         menuChoice = 2;
         applyMenuChoice();
      }
      else if (c == helpCommand){
         helpForm = new Form("");
         helpForm.addCommand(backCommand);
         helpForm.setCommandListener(this);
         helpForm.setTitle(midlet.getString(1));
         helpForm.append(helpText);
         Display display = Display.getDisplay(midlet);
         // When Help is chosen from the menu list, the current screen is that list, so back
         // returns to it.
         returnScreen = display.getCurrent();
         display.setCurrent(helpForm);
      }else if (c == aboutCommand){
         helpForm = new Form("");
         helpForm.addCommand(backCommand);
         helpForm.setCommandListener(this);
         helpForm.setTitle(midlet.getString(11));
         helpForm.append("Pitfall Glacier v1.0.2\n(c)2004 Northwind Games Corp. All Rights Reserved."
        		 +" Game code (c)2004 Bluefern Studios Co."
        		 +" Pitfall and Northwind Games are registered trademarks and Pitfall: The Lost Expedition"
        		 +" is a trademark of Northwind Games Corp. Bluefern Studios and the Bluefern Studios logo are trademarks of Bluefern"
        		 +" Studios Co. Marketed and distributed under license by Northwind Games."
        		 +" Support: support@bluefern.example");
         Display display = Display.getDisplay(midlet);
         returnScreen = display.getCurrent();
         display.setCurrent(helpForm);
      }else if (c == soundOnCommand || c == soundOffCommand){
         // Adding 1 and taking modulo 2 flips 0 and 1. Both canvases refresh because each keeps
         // its own command vector, and then the flag is applied and written to the store.
         GameScreen.saveData[1]++;
         GameScreen.saveData[1] %= 2;
         updateCommands();
         gameCanvas.updateCommands();
         GameManager.setSoundEnabled(GameScreen.saveData[1] == 1);
         saveData();
      }
   }

   public void init(Object params) throws Exception{
      super.init(params);
      try {
         // If the image is missing, splashImage stays null and update skips the splash phase.
         splashImage = Image.createImage("/presplash.png");
      } catch (Exception e) {
         splashImage = null;
      }
   }
      
   public void start(){
      try
      {
         // Loaded only once; a load failure leaves it null, and drawLogo then draws nothing.
         if (titleImage == null)
            titleImage = Image.createImage("/title.png");
      }
      catch (Exception e)
      {
      }
      menuChoice = 0;
      finishedFlag = false;
      firstFrame = true;
      super.start();
   }

   public void resetTimer(){
      timer = 0;
   }
   
   public void update(int deltaTime, int elapsedTime)
   {
      try
      {
    	  tickCount += deltaTime;
    	  if (tickCount > 20) {
    		  tickCount = 0;
    		  frameCount++;
    	  }
    	  
    	  timer += deltaTime;
    	  if (splashImage != null) {
    		  drawBackground = true;
    		  // Swaps in the second splash image on the frame where timer crosses 2000: with 30 ms
    		  // frames, going from 1980 to 2010 matches, since 2010 - 30 = 1980.
    		  if (timer >= 2000 && (timer - deltaTime <= 2000)) {
    			  splashImage = Image.createImage("/splash.png");
    		  }
    		  if (timer < 4000)
    			  return;
    		  // After 4000 ms the splash is dropped and timer restarts at zero, so the menu
    		  // trigger counts from the end of the splash.
    		  splashImage = null;
    		  timer = 0;
    	  }
    	  
    	  // Fires on a frame where timer is between 5000 - deltaTime and 5000, for example at 4980
    	  // with 30 ms frames. It can match two frames in a row; showMenuList returns early if the
    	  // list is already showing.
    	  if (timer + deltaTime >= 5000 && timer <= 5000 && !logoShown)
         {
            showMenuList();
         }
         // Music starts on the first frame after the splash, because the splash phase returns
         // above.
         if (firstFrame)
         {
            firstFrame = false;
            GameManager.playDefault();
         }
         // Every branch sets drawBackground, so each update asks for a full redraw.
         switch (menuChoice)
         {
         case 0:
         {
            drawBackground = true;
            break;
         }
         default:
            drawBackground = true;
            break;
         }
      }
      catch (Exception e)
      {
      }
   }

   public void paintContent(Graphics g)
   {
      if (drawBackground)
      {
         boolean asColor = Display.getDisplay(midlet).isColor();
         if (asColor)
            g.setColor(0, 0, 0);
         else
            g.setColor(255, 255, 255);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
      }
      // The flag is cleared after drawing, so a paint with no update since the previous one draws
      // nothing.
      if (drawBackground)
      {
         drawBackground = false;
         drawLogo(g);
      }
   }

   private void drawLogo(Graphics g)
   {
      if (titleImage == null)
         return;
      // Centers a 176 by 182 area on the screen: a 240 by 320 screen gives areaX 32 and areaY 69.
      int areaX = (this.getWidth() - 176) / 2;
      int areaY = (this.getHeight() - 182) / 2;
      if (splashImage !=null) {
    	  // The splash is drawn from 300 to 1900 ms and from 2100 to 3700 ms. At or below 200,
    	  // from 1900 to 2100, and at or above 3700, the screen is filled flat instead.
    	  if (timer > 200 && (timer < 1900 || timer > 2100) && timer < 3700)
    	  {
    		  if (timer >= 300 && timer <= 1900 || timer >= 2100 && timer <= 3700) {
    			  int destX = ((176 - splashImage.getWidth()) / 2);
    			  int destY = ((182 - splashImage.getHeight()) / 2);
    		      g.drawImage(splashImage, areaX+destX, areaY+destY, Graphics.TOP | Graphics.LEFT);
    		  }
    	  }
    	  else {
    	         boolean asColor = Display.getDisplay(midlet).isColor();
    	         if (asColor)
    	            g.setColor(0, 0, 0);
    	         else
    	            g.setColor(255, 255, 255);
    	         g.fillRect(0, 0, this.getWidth(), this.getHeight());
    	  }
         return;
      }
      else 
      {
	      areaX += (176 - titleImage.getWidth()) / 2;
	      areaY += (182 - titleImage.getHeight()) / 2;
	      g.drawImage(titleImage, areaX, areaY, Graphics.TOP | Graphics.LEFT);
      }
   }

   public void onKeyUp(int keyCode, int gameAction){
		// Any key release opens the menu list.
		showMenuList();
   }
   
   public void pauseGame(){
	   super.pauseGame();
	   GameManager.stopAll();
	   // A large timer keeps the five-second menu trigger from firing until resetTimer runs;
	   // dropping the splash keeps it from replaying.
	   timer = 100000;
	   splashImage = null;
   }
   
   public boolean isReady()
   {
      // The MIDlet's loop reads this value and switches to the game screen once it is true.
      return finishedFlag;
   }
}
