import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
	private Display display;
	private BattleScene gameView;
	private TitleScreen titleScreen;
	private boolean firstRun = true;

	private int state = -1;

	private volatile boolean exitRequested = false;
	private volatile boolean finished = false;
	private boolean newGameRequested;
	private volatile Thread gameThread;
	private static String[] strings;
	private volatile int pendingTransition = -1;
	private volatile boolean exiting = false;
	private volatile boolean paused = false;

	public String getString(int id)
	{
		return strings[id];
	}

	/**
	 * Game texts are stored after the first 20 strings, so text 0 is strings[20].
	 */
	public static String getText(int textId)
	{
		return strings[20 + textId];
	}

	/**
	 * Number of entries past the first 20; a file of 23 strings gives 3 game texts.
	 */
	public static int getStringCount()
	{
		return strings.length - 20;
	}

	/**
	 * Creates a new GameMIDlet instance.
	 */
	public GameMIDlet()
	{
		try
		{
			String language = null;
			try
			{
				//Keep only the two-letter language code.
				language = System.getProperty("microedition.locale");
				// Trims a locale such as "en-US" to "en". If the property is null, length()
				// throws, the catch leaves language null, and the "/en" default is used.
				if (language.length() > 2)
					language = language.substring(0, 2);
			}
			catch (Exception e)
			{
			}

			//If we got the language code, use it.  Otherwise, fall back to English.
			if (language != null)
				language = "/" + language.toLowerCase();
			else
				language = "/en";

			//Load in string data -- fall back to English if language is not supported.
			InputStream is = getClass().getResourceAsStream(language);
			if (is == null)
				is = getClass().getResourceAsStream("/en");
			DataInputStream dis = new DataInputStream(is);
			// The count is a signed byte, so one file holds at most 127 strings. A read failure is
			// caught below and ends the MIDlet.
			strings = new String[dis.readByte()];
			for (int i = 0; i < strings.length; ++i)
				strings[i] = dis.readUTF();
			is.close();
			is = null;

			//Load in the help text -- fall back to English if language is not supported.
			is = getClass().getResourceAsStream(language + ".hlp");
			if (is == null)
				is = getClass().getResourceAsStream("/en.hlp");
			dis = new DataInputStream(is);
			String helpText = dis.readUTF();
			is.close();
			dis = null;
			is = null;

			//initialize display
			display = Display.getDisplay(this);

			//Create views
			titleScreen = new TitleScreen();
			titleScreen.setMidlet(this);
			titleScreen.setHelpText(helpText);
			titleScreen.init(null);
			titleScreen.setCommandListener(titleScreen);

			GameEvents gameListener = new GameEvents();

			gameView = new BattleScene();
			gameView.setMidlet(this);
			gameView.init(this);
			gameView.setGameListener(gameListener);
			gameView.setCommandListener(titleScreen);
			GameManager.init(this);
			titleScreen.setGameCanvas(gameView);
			BaseCanvas.setResumeEnabled(gameView.isResumable());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	/*
	 * Starts or resumes the current view and the game thread.
	 */
	public void startApp()
	{
		try
		{
			exiting = false;
			paused = false;
			finished = false;

			// firstRun stays true until showGameScreen runs, so a resume before the game screen
			// was ever shown restarts the title screen.
			if (firstRun)
			{
				titleScreen.start();
				GameEvents.onGameStart();
				display.setCurrent(titleScreen);
				pendingTransition = -1;
				state = 0;
			}
			else
			{
				if (state == 0)
					titleScreen.resumeGame();
				else
					gameView.resumeGame();
			}

			// A new thread starts only when none is recorded. pauseApp clears the reference and
			// run() exits on the paused flag, so each startApp after a pause gets a fresh loop. A
			// loop that missed the flag ends too, as it is no longer the recorded thread.
			if (gameThread == null)
			{
				gameThread = new Thread(this);
				gameThread.start();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	public void pauseApp()
	{
		paused = true;
		gameThread = null;
	}

	public void destroyApp(boolean unconditional)
	{
		exitRequested = true;
		try
		{
			// exiting tells run() not to call notifyDestroyed itself. join() waits until the loop
			// has seen exitRequested and stopped both views.
			if (gameThread != null)
			{
				exiting = true;
				gameThread.join();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Only records the request; the game thread carries it out on its next pass (1 leads to
	 * showGameScreen).
	 */
	public synchronized void requestGameScreen(boolean newGame)
	{
		this.newGameRequested = newGame;
		pendingTransition = 1;

	}

	/**
	 * Shows the title screen and sets state 0; does nothing when the title screen is already the
	 * state.
	 */
	private void showTitleScreen()
	{
		if (state == 0)
			return;
		state = 0;
		if (gameView.isReady() && !gameView.isResumable())
		{
			gameView.pauseGame();
			BaseCanvas.setResumeEnabled(gameView.isResumable());
		}
		else
		{
			if (!gameView.isIdle())
			{
				gameView.suspend();
				BaseCanvas.setResumeEnabled(gameView.isResumable());
			}
			else
				BaseCanvas.setResumeEnabled(gameView.isResumable());
		}
		titleScreen.start();
		titleScreen.resetTimer();
		display.setCurrent(titleScreen);
	}

	/**
	 * -1 means nothing pending. It is reset before the switch, so each request is handled once and
	 * one made meanwhile waits for the next pass.
	 */
	private void processPendingTransition()
	{
		int transition;
		synchronized (this)
		{
			transition = pendingTransition;
			pendingTransition = -1;
		}
		switch (transition)
		{
		case 0:
			showTitleScreen();
			break;
		case 1:
			showGameScreen();
			break;
		}
	}

	public void requestExit()
	{
		exitRequested = true;
	}

	/**
	 * Sets state 1. When newGameRequested is true, the view is restarted with start(); otherwise a
	 * view that is not ready is resumed instead.
	 */
	private void showGameScreen()
	{
		BaseCanvas.setResumeEnabled(true);
		titleScreen.pauseGame();
		state = 1;
		if (newGameRequested)
		{
			if (!gameView.isReady() && !firstRun)
				gameView.pauseGame();

			gameView.repaint();
			gameView.start();
			display.setCurrent(gameView);
		}
		else
		{
			if (gameView.isReady())
				gameView.start();
			else
				gameView.resumeGame();
			display.setCurrent(gameView);
		}
		firstRun = false;
	}

	/**
	 * Main gameplay loop.  This thread just runs continuously, calling gameLoop on the
	 * currently active view as fast as possible.
	 */
	public void run()
	{
		// Tracks the game view's resumable flag, so the Resume entry is switched only when that flag
		// changes.
		boolean gameResumable = gameView.isResumable();
		while (!finished && !this.paused && gameThread == Thread.currentThread())
		{
			boolean ready = false;
			if (state == 0)
			{
				titleScreen.gameLoop();
				ready = titleScreen.isReady();
				// A ready view asks for the other screen, unless a request is already pending.
				if (ready && pendingTransition == -1)
					pendingTransition = 1;
			}
			else if (state == 1)
			{
				gameView.gameLoop();
				ready = gameView.isReady();
				if (ready && pendingTransition == -1)
					pendingTransition = 0;
			}
			if (ready || pendingTransition != -1)
				processPendingTransition();
			else
			{
				if (gameResumable != gameView.isResumable())
				{
					gameResumable = gameView.isResumable();
					BaseCanvas.setResumeEnabled(gameResumable);
				}
			}

			// The current view is paused before finishing, so the loop ends after this pass.
			if (exitRequested)
			{
				if (state == 0)
					titleScreen.pauseGame();
				else
					gameView.pauseGame();
				finished = true;
			}
		}
		if (finished)
		{
			gameView.onStop();
			titleScreen.onStop();
			// When destroyApp started the exit, it already owns shutdown, so notifyDestroyed is
			// skipped.
			if (!exiting)
				notifyDestroyed();
		}
		// suspend() sets the view's idle flag, and BaseCanvas.gameLoop then only sleeps until
		// start or resumeGame clears it.
		if (this.paused)
		{
			if (state == 0)
				titleScreen.suspend();
			else
				gameView.suspend();
		}
	}
}
