/*
 * Plays game music through the Mobile Media API, one player at a time. playTrack stops a running
 * player, builds a MIDI player from a bundled resource chosen by track number and starts it, with
 * the level tracks set to loop. All players share one listener instance, whose playerUpdate
 * restarts a looping track at end of media and closes players that stopped or finished, clearing
 * the current reference when it matches. init must run before any player is created, since it sets
 * the MIDlet used to load resources and the listener.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameManager implements PlayerListener
{
   private static boolean soundEnabled = true;
   private static Player currentPlayer = null; //We can only play one sound/music at a time.
   private static GameManager listener;
   private static MIDlet midlet;
   /**
    * A single flag for whichever player is current; playerUpdate reads it to decide whether to
    * restart at end of media.
    */
   private static boolean looping;
   
   
   public static void init(MIDlet midlet)
   {
      GameManager.midlet = midlet;
      listener = new GameManager(); 
      looping = false;
   }
  
   
   /**
    * Creates a MIDI player object for the given resource name.
    */
   public static Player createPlayer(String resName) throws Exception{
      Player p = Manager.createPlayer(midlet.getClass().getResourceAsStream(resName), "audio/midi");
      p.addPlayerListener(listener);
      return p;
   }
   
   public static void stopMusic()
   {
      // Cleared before stopping, so playerUpdate does not restart the track.
      looping = false;
      try
      {
         if (currentPlayer != null)
         {
            currentPlayer.stop();
            currentPlayer.deallocate();
            currentPlayer.close();
         }
      }
      catch (Exception e)
      {
      }
      // Dropped even when a stop or close call threw.
      currentPlayer = null;
   }
   
   public static void setSoundEnabled(boolean enabled){
      // Any track is stopped whether sound is turned on or off; turning it on plays nothing until
      // the next playTrack.
      stopMusic();
      soundEnabled = enabled;
      if (!soundEnabled && currentPlayer != null){
         try
         {
            currentPlayer.stop();
         }
         catch (Exception e)
         {
         }
      }
   }
   
   public static void playDefault(){
      // Cue 10 is the title track.
      playCue(10);
   }
   
   public static void playCue(int cue){
      playTrack(cue, 1);
   }
   
   /**
    * Plays one of the music tracks; the level tracks loop until stopped.
    */
   public static void playTrack(int track, int volume){
     if (soundEnabled){
        try
        {
           // Only a started player is stopped, closed and dropped. It is read once, as playerUpdate
           // may clear currentPlayer meanwhile.
           Player playing = currentPlayer;
           if (playing != null && playing.getState() == Player.STARTED){
              playing.stop();
              playing.close();
              currentPlayer = null;
           }
           
           looping = false;
           // An unlisted number creates no player, and the calls below act on whatever
           // currentPlayer holds. A null player throws into the catch.
           switch (track){
              case 4:
                 currentPlayer = createPlayer("/endtheme.mid");
                break;
              case 6:
                 currentPlayer = createPlayer("/gameover.mid");
              	break;
              case 8:
                 currentPlayer = createPlayer("/phasesolved.mid");
              	break;
              case 10:
                 currentPlayer = createPlayer("/title.mid");
                 break;
              case 100:
                  currentPlayer = createPlayer("/frozenlake.mid");
                  looping = true;
                  break;
               case 101:
                  currentPlayer = createPlayer("/mountainside.mid");
                  looping = true;
                  break;  
               case 102:
                  currentPlayer = createPlayer("/icecaves.mid");
                  looping = true;
                  break;
               case 103:
                  currentPlayer = createPlayer("/mountaintop.mid");
                  looping = true;
                  break;
               case 104:
                  currentPlayer = createPlayer("/frosttemple.mid");
                  looping = true;
                  break;
               case 105:
                  currentPlayer = createPlayer("/boss.mid");
                  looping = true;
                  break;
           }
           // A loop count of -1 makes the player repeat until it is stopped.
           if (looping)
              currentPlayer.setLoopCount(-1);
           currentPlayer.prefetch();
           currentPlayer.start();
        }
        catch (Exception e)
        {
           // A player that cannot be prefetched or started is closed and dropped.
           stopMusic();
        }
      }
   }
   
   public static void stopAll(){
	   stopMusic();
   }

   public void playerUpdate(Player player, String event, Object eventData){
      
      // A looping track is restarted. If that fails, the player is deallocated and then closed
      // below, because it is no longer started.
      if (event == PlayerListener.END_OF_MEDIA && looping){
         try
         {
            player.start();
            return;
         }
         catch (Exception e)
         {
            player.deallocate();
         }
      }
      if ((event == PlayerListener.END_OF_MEDIA && player.getState() != Player.STARTED) ||
            event == PlayerListener.STOPPED){
         // Only a matching current reference is cleared, so a newer track started meanwhile is
         // kept.
         if (player == currentPlayer)
            currentPlayer = null;
         player.close();
      }
   }

}
