/**
 * Static hooks for game events; every method body here is empty, so calls have no effect.
 */
public class GameEvents {
	public static void onGameStart()
	{
	}

	public static void onGameEnd()
	{
	}

	public static void setMusicEnabled(boolean enabled)
	{
	}
	
	public static void onScore(int world, int level)
	{
	}

	public static void onPause()
	{
	}

}
