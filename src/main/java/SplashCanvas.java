/*
 * Runs the start-up sequence as a three-state machine: a logo, a prompt asking whether to enable
 * music, then an animated intro that hands over to the game. A background thread repeatedly
 * repaints and sleeps, and moves from logo to prompt on its own; key presses move from prompt to
 * intro and set the music preference. paint both draws and drives the intro, stepping sprite
 * frames, and once the last frame has been held it stops the thread and calls
 * Main.instance.startLevel. All of this state lives in static fields shared with the thread.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SplashCanvas extends Canvas
		implements Runnable
{
	
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static Player musicPlayer = null;
	private static byte state = 0;
	private static boolean running = false;
	private static Image backBuffer = null;
	private static Image logoImage = null;
	private static Image musicIconImage = null;
	private static Image spriteSheet = null;
	private static Sprite sprite = null;
	private static int spriteTicks = 0;
	private static int holdFrames = 0;
	private static final String[] resourcePaths = {"/xingji.png", "/yinyue.png", "/laohuji.png", "xjoy.mid"};
	private static final byte STATE_SHOW_LOGO = 1;
	private static final byte STATE_SHOW_MUSIC_PROMPT = 2;
	private static final byte STATE_PLAYING_INTRO = 3;
	private static final byte SPRITE_FRAME_COUNT = 16;
	private static final int SPRITE_WIDTH = 176;
	private static final int SPRITE_HEIGHT = 208;
	
	public SplashCanvas(int width, int height)
	{
		this.setFullScreenMode(true);
		state = STATE_SHOW_LOGO;
		// The canvas size is fixed at 240 by 320; the constructor arguments are not used.
		screenWidth = 240;
		screenHeight = 320;
		running = true;
		try
		{
			logoImage = Image.createImage(resourcePaths[0]);
			musicIconImage = Image.createImage(resourcePaths[1]);
			spriteSheet = Image.createImage(resourcePaths[2]);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		sprite = new Sprite(spriteSheet, SPRITE_WIDTH, SPRITE_HEIGHT);
		// The shift applies to the whole difference, centring the 176-pixel frame: (240 - 176) >>
		// 1 = 32.
		sprite.setPosition(screenWidth - sprite.getWidth() >> 1, 56);
		backBuffer = Image.createImage(screenWidth, screenHeight);
		new Thread(this).start();
	}
	
	protected final void pointerPressed(int x, int y)
	{
		this.hasPointerEvents();
	}
	
	protected final void keyPressed(int keyCode)
	{
		if (state == STATE_SHOW_MUSIC_PROMPT)
		{
			// Key code -6 plays the intro tune once and turns background music on, -7 skips the
			// tune and turns it off; both move on to the intro, and other keys are ignored.
			if (keyCode == -6)
			{
				state = STATE_PLAYING_INTRO;
				InputStream is = this.getClass().getResourceAsStream(resourcePaths[3]);
				try
				{
					musicPlayer = Manager.createPlayer(is, "audio/midi");
					musicPlayer.realize();
					musicPlayer.prefetch();
					musicPlayer.setLoopCount(1);
					musicPlayer.start();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				catch (MediaException e1)
				{
					e1.printStackTrace();
				}
				finally
				{
					if (is != null)
					{
						try
						{
							is.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
				MusicManager.setMusicOff(false);
			}
			else if (keyCode == -7)
			{
				state = STATE_PLAYING_INTRO;
				MusicManager.setMusicOff(true);
			}
		}
	}
	
	protected final void paint(Graphics graphics)
	{
		graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		switch (state)
		{
			case STATE_SHOW_MUSIC_PROMPT:
				graphics.drawImage(musicIconImage, screenWidth / 2 - musicIconImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
				break;
			case STATE_PLAYING_INTRO:
				sprite.paint(graphics);
				// spriteTicks stops at 10 after ten 150 ms loops in the intro state, so the
				// animation starts after about 1.5 seconds and then advances one frame per paint.
				if (spriteTicks == 10)
				{
					if (sprite.getFrame() != SPRITE_FRAME_COUNT)
					{
						sprite.nextFrame();
					}
				}
				if (sprite.getFrame() == SPRITE_FRAME_COUNT)
				{
					// hold the last frame for a few paints before starting the game
					if (holdFrames < 5 && holdFrames >= 0)
					{
						holdFrames++;
					}
					// After five paints on the final frame the game starts; setting holdFrames to
					// -1 keeps the range check above from counting again, so startLevel runs only
					// once.
					if (holdFrames == 5)
					{
						sprite.setVisible(false);
						running = false;
						if (musicPlayer != null)
						{
							musicPlayer.close();
						}
						Main.instance.startLevel();
						holdFrames = -1;
					}
				}
				break;
			case STATE_SHOW_LOGO:
				graphics.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
				break;
		}
	}
	
	public final void run()
	{
		while (running)
		{
			this.repaint();
			this.serviceRepaints();
			try
			{
				switch (state)
				{
					case STATE_SHOW_LOGO:
						// The logo stays for 1.5 seconds before the prompt is shown; the prompt
						// then only repaints every 100 ms while waiting for a key.
						Thread.sleep(1500L);
						state = STATE_SHOW_MUSIC_PROMPT;
						break;
					case STATE_SHOW_MUSIC_PROMPT:
						Thread.sleep(100L);
						break;
					case STATE_PLAYING_INTRO:
						if (spriteTicks != 10)
						{
							spriteTicks++;
						}
						Thread.sleep(150L);
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
}
