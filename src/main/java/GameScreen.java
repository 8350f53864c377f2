public class GameScreen extends BaseCanvas
{

	public boolean isEnabled()
	{
		return true;
	}

	/**
	 * The flags are read before super.hideNotify so the menu opens only if the screen was running
	 * (started and not idle).
	 */
	public void hideNotify()
	{
		boolean showMenu = started && !isIdle();
		super.hideNotify();
		if (showMenu)
			showMenuList();
	}

}
