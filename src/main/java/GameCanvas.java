/*
 * Holds one canvas whose current scene a game-loop thread steps frame by frame. setScene queues a
 * scene, switchScene makes it current and resets loading, and updateScene runs one load step per
 * call until loading ends, then ticks the scene and repeats the held key. The phone's paint, key
 * and show/hide callbacks reach the scene only once it is loaded. Most methods that read or change
 * the scene lock the canvas, so these callbacks and the loop's steps never interleave. Static
 * helpers draw a transformed image region and outlined text.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏画布类<code>GameCanvas</code>，继承于<code>Canvas</code>类.
 * 持有当前场景，由主程序线程<code>GameLoop</code>逐帧驱动场景的加载、更新和重绘，并把按键和显示事件交给场景.
 * @see GameLoop
 * @see Scene
 */

public final class GameCanvas extends Canvas
{
	/** 默认字体. */
	static Font defaultFont = Font.getDefaultFont();
	/** 唯一的游戏画布. */
	private static GameCanvas instance;
	/** 图片变换：0:不变,1:左右镜像,2:上下翻转. */
	private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180};

	/** 画布宽度、高度和中心坐标. */
	final int width, height, centerX, centerY;
	/** 所属MIDlet及其显示对象. */
	final MIDlet midlet;
	final Display display;
	/** 左右软键的键码. */
	private final int leftSoftKey, rightSoftKey;
	/** 帧定时器,每帧约66毫秒(每秒约15帧). */
	private final CountdownTimer frameTimer = new CountdownTimer(66);
	/** 当前场景、下一帧切换到的场景、当前场景结束后的场景. */
	private Scene scene, pendingScene, nextScene;
	/** 当前场景已完成的加载步数. */
	private int loadedSteps;
	/** 当前场景是否已加载完毕,游戏是否暂停,主程序线程是否运行,声音开关. */
	private boolean loaded, paused, running, soundEnabled;
	/** 正被按住的键码,0表示没有. */
	private int heldKey;

	private GameCanvas(MIDlet midlet, int width, int height, int leftSoftKey, int rightSoftKey)
	{
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		this.width = width;
		this.height = height;
		// Halving by shift: a width of 240 gives centerX 120, and an odd width such as 175 rounds
		// down to 87.
		this.centerX = width >> 1;
		this.centerY = height >> 1;
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;
	}

	/** 创建唯一的游戏画布. */
	static GameCanvas create(MIDlet midlet, int width, int height, int leftSoftKey, int rightSoftKey)
	{
		// Each call replaces the stored canvas, and getInstance returns null until the first call.
		instance = new GameCanvas(midlet, width, height, leftSoftKey, rightSoftKey);
		return instance;
	}

	/** 返回唯一的游戏画布. */
	static GameCanvas getInstance()
	{
		return instance;
	}

	final void setFullScreen(boolean fullScreen)
	{
		setFullScreenMode(fullScreen);
	}

	final void setSoundEnabled(boolean enabled)
	{
		soundEnabled = enabled;
	}

	/** 显示画布,第一次调用时启动主程序线程. */
	final void start()
	{
		// The canvas is made current on every call, but the running flag lets only the first call
		// after a shutdown start a loop thread.
		display.setCurrent(this);
		if (!running)
		{
			running = true;
			new Thread(new GameLoop(this)).start();
		}
	}

	final boolean isRunning()
	{
		return running;
	}

	/** 结束主程序线程. */
	final void shutdown()
	{
		// Only the flag changes; the loop thread is not interrupted here.
		running = false;
	}

	/** 退出游戏:结束主程序线程并通知手机MIDlet已销毁. */
	final void goBack()
	{
		shutdown();
		midlet.notifyDestroyed();
	}

	/** 指定下一帧开始的场景. */
	final synchronized void setScene(Scene next)
	{
		// Only the last scene queued before the next switchScene takes effect, and queuing null
		// drops a pending switch.
		pendingScene = next;
	}

	/** 指定当前场景结束后的场景. */
	final void setNextScene(Scene next)
	{
		nextScene = next;
	}

	/** 结束当前场景,转到其后的场景. */
	final void finishScene()
	{
		setScene(nextScene);
	}

	/** 转变场景:新场景开始并准备加载. */
	final synchronized void switchScene()
	{
		if (pendingScene != null)
		{
			// The old scene gets no callback; the new one restarts loading from step 0 before its
			// onStart runs.
			scene = pendingScene;
			pendingScene = null;
			loaded = false;
			loadedSteps = 0;
			scene.onStart();
		}
	}

	/** 执行一帧:加载中的场景加载一步,已加载的场景更新一帧并处理按住的键. */
	final synchronized void updateScene()
	{
		if (scene == null)
			return;
		if (!loaded)
		{
			// With getLoadSteps() of 3, calls one to three run steps 0, 1 and 2, the fourth calls
			// onLoaded, and ticks begin on the fifth. A failed step clears the scene, so later
			// frames, paints and keys do nothing, because loaded stays false.
			if (loadedSteps < scene.getLoadSteps())
			{
				//加载失败时错误已显示,停止这个场景
				if (scene.loadStep(loadedSteps))
					loadedSteps++;
				else
					scene = null;
			}
			else
			{
				scene.onLoaded();
				loaded = true;
			}
		}
		else if (!paused)
		{
			// Pausing stops ticks and held-key repeats, but loading goes on while paused.
			scene.onTick();
			if (heldKey != 0)
				scene.onKeyHeld(heldKey);
		}
	}

	final CountdownTimer getFrameTimer()
	{
		return frameTimer;
	}

	/** 加载中的场景每帧都要重绘进度. */
	final boolean isDirty()
	{
		return scene != null && !loaded;
	}

	/** 显示中的场景每帧都要重绘光标、定时器和动画. */
	final boolean hasPendingRedraw()
	{
		return loaded && isShown();
	}

	protected final synchronized void paint(Graphics g)
	{
		if (scene == null)
			return;
		if (loaded)
			scene.paint(g);
		else
			scene.paintLoading(g, loadedSteps, scene.getLoadSteps());
	}

	protected final synchronized void keyPressed(int keyCode)
	{
		// The key is recorded even while loading, so a key held through the end of loading starts
		// repeating on the first tick.
		heldKey = keyCode;
		if (loaded)
			scene.onKeyPressed(keyCode, true);
	}

	protected final synchronized void keyReleased(int keyCode)
	{
		// Only releasing the held key clears it: press A, press B, release A, and B still repeats.
		if (heldKey == keyCode)
			heldKey = 0;
		if (loaded)
			scene.onKeyReleased(keyCode);
	}

	/** 返回游戏键值:0-4位为确定、上、下、左、右,15位为*键,17、18位为左右软键. */
	public final int getGameAction(int keyCode)
	{
		// Soft keys and `*` are checked before the phone's game-action mapping, so they win if
		// their codes also map to an action. The values are bits 17, 18 and 15, and any unmapped
		// key gives 0.
		if (keyCode == leftSoftKey)
			return 131072;
		if (keyCode == rightSoftKey)
			return 262144;
		if (keyCode == KEY_STAR)
			return 32768;
		switch (super.getGameAction(keyCode))
		{
			case FIRE:
				return 1;
			case UP:
				return 2;
			case DOWN:
				return 4;
			case LEFT:
				return 8;
			case RIGHT:
				return 16;
		}
		return 0;
	}

	protected final synchronized void showNotify()
	{
		if (loaded)
			scene.onShow();
	}

	protected final synchronized void hideNotify()
	{
		if (loaded)
			scene.onHide();
	}

	/** 暂停游戏. */
	final synchronized void pause()
	{
		// Repeated pause calls send onPause only once. The flag survives scene switches, because
		// switchScene does not reset it.
		if (!paused)
		{
			paused = true;
			if (loaded)
				scene.onPause();
		}
	}

	/** 继续游戏. */
	final synchronized void resume()
	{
		if (paused)
		{
			paused = false;
			if (loaded)
				scene.onResume();
		}
	}

	/** 输出并向玩家显示错误. */
	final void showError(Throwable e, String where)
	{
		reportError(e, where, display);
	}

	static void reportError(Throwable e, String where, Display display)
	{
		e.printStackTrace();
		// The alert replaces the canvas as the current screen.
		display.setCurrent(new Alert(where, e.toString(), null, AlertType.ERROR));
	}

	/**
	 * 按变换绘制图片的一部分:0:不变,1:左右镜像,2:上下翻转.
	 * 剪裁区设为绘制的区域,调用者绘制完后自行恢复剪裁区.
	 */
	static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
	{
		//由锚点求出绘制区域的左上角
		x -= (anchor & Graphics.HCENTER) != 0 ? width >> 1 : (anchor & Graphics.RIGHT) != 0 ? width : 0;
		// With HCENTER, a 32-wide region anchored at x 100 starts at 84, and RIGHT would start it
		// at 68. The vertical anchors work the same way with the height.
		y -= (anchor & Graphics.VCENTER) != 0 ? height >> 1 : (anchor & Graphics.BOTTOM) != 0 ? height : 0;
		// The clip keeps pixels outside the region from being drawn and is left set for the caller
		// to restore.
		g.setClip(x, y, width, height);
		// transform indexes the three-entry table, so values outside 0 to 2 throw an
		// ArrayIndexOutOfBoundsException.
		g.drawRegion(image, srcX, srcY, width, height, TRANSFORMS[transform], x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** 用当前颜色绘制带一像素描边的文字. */
	static void drawText(Graphics g, int outlineColor, String text, int x, int y, int anchor)
	{
		int color = g.getColor();
		// The outline is drawn at four one-pixel offsets, and the saved colour is restored for the
		// last pass so the text sits on top.
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
}
