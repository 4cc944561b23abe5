import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** The player's hands on the running game: keys, the phone's show/hide, frames passing, the screen. */
final class Phone {

	/**
	 * The negative codes are the phone's raw codes for the arrows, fire and soft keys; 42 is the
	 * character '*'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

	interface Until {
		boolean holds() throws Exception;
	}

	static GameCanvas canvas() {
		return GameCanvas.getInstance();
	}

	/** The scene the canvas runs once it has loaded it (null while it loads). */
	static Scene scene() throws Exception {
		// Until loaded is true the scene is reported as null, so waits keep polling instead of
		// seeing a scene still loading.
		return Boolean.TRUE.equals(field(canvas(), "loaded")) ? (Scene) field(canvas(), "scene") : null;
	}

	static void press(int key) throws Exception {
		canvas().keyPressed(key);
		canvas().keyReleased(key);
		// Two frames after the release let the game loop handle both the press and the release.
		frames(2);
	}

	static void hold(int key, int frames) throws Exception {
		canvas().keyPressed(key);
		frames(frames);
		canvas().keyReleased(key);
		// One more frame so the release is handled before the caller reads positions.
		frames(1);
	}

	static void frames(int n) throws InterruptedException {
		// A frame is taken as 70 ms; the tests count their timings in these.
		Thread.sleep(n * 70L);
	}

	static void waitFor(String what, Until until) throws Exception {
		// Polls every 20 ms for up to 20 s; holds() may itself press keys, as talkThrough does.
		for (long end = System.currentTimeMillis() + 20000; !until.holds(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
		}
	}

	static <T extends Scene> T waitForScene(final Class<T> type) throws Exception {
		waitFor(type.getName(), new Until() {
			public boolean holds() throws Exception {
				return type.isInstance(scene());
			}
		});
		return type.cast(scene());
	}

	/** Answers the splash's music question (if it is still asking) and waits for the main menu. */
	static MenuScreen toMenu() throws Exception {
		waitFor("the logo to pass", new Until() {
			public boolean holds() throws Exception {
				return !field(null, SplashCanvas.class, "state").equals(new Byte((byte) 1));
			}
		});
		// The question is asked only once per JVM; later tests find the splash already past it.
		if (field(null, SplashCanvas.class, "state").equals(new Byte((byte) 2))) {
			splash().keyPressed(RIGHT_SOFT);
		}
		Scene now = scene();
		// A story left by an earlier test, or a menu away from state 0, is replaced by a fresh
		// MenuScreen, with its music stopped first.
		if (now instanceof StoryScreen || now instanceof MenuScreen && !field(now, "state").equals(new Integer(0))) {
			MusicManager.stopMusic();
			canvas().setScene(new MenuScreen());
			frames(2);
		}
		return waitForScene(MenuScreen.class);
	}

	static SplashCanvas splash() throws Exception {
		waitFor("the splash", new Until() {
			public boolean holds() {
				return canvas().display.getCurrent() instanceof SplashCanvas;
			}
		});
		return (SplashCanvas) canvas().display.getCurrent();
	}

	/** Moves the main menu's cursor down to the item. */
	static MenuScreen select(MenuScreen menu, int item) throws Exception {
		// Only ever presses DOWN until the cursor reaches the item.
		while (!field(menu, "selected").equals(new Integer(item))) {
			press(DOWN);
		}
		return menu;
	}

	/** From the main menu, picks item 0 (new game) or 1 (continue) and waits for the world. */
	static StoryScreen play(int item) throws Exception {
		select(toMenu(), item);
		press(FIRE);
		return waitForScene(StoryScreen.class);
	}

	/** A new game from the main menu, its opening story paged through. */
	static StoryScreen newGame() throws Exception {
		StoryScreen story = play(0);
		talkThrough(story);
		return story;
	}

	/** Pages every dialog on with DOWN until the story hands the world back to the player. */
	static void talkThrough(final StoryScreen story) throws Exception {
		waitFor("the story to end", new Until() {
			public boolean holds() throws Exception {
				// State 0: the story has handed the world back to the player.
				if (state(story) == 0) {
					return true;
				}
				// DOWN is pressed only while a dialog shows; otherwise the loop waits for the
				// script to go on.
				if (((MessageBox) field(story, "dialogBox")).getPageCount() > 0) {
					press(DOWN);
				}
				return false;
			}
		});
	}

	static int state(StoryScreen story) throws Exception {
		return ((Integer) field(story, "state")).intValue();
	}

	static GameWorld hero(StoryScreen story) throws Exception {
		return (GameWorld) field(story, "hero");
	}

	static TileMap map(StoryScreen story) throws Exception {
		return (TileMap) field(story, "map");
	}

	static int level(TileMap map) throws Exception {
		return ((Integer) field(map, "currentLevel")).intValue();
	}

	static int[] flags(TileMap map) throws Exception {
		return (int[]) field(map, "levelFlags");
	}

	/** The people and monsters of the map, of the given kind. */
	static <T> java.util.Vector<T> sprites(TileMap map, Class<T> type) throws Exception {
		java.util.Vector<T> found = new java.util.Vector<T>();
		java.util.Vector<?> all = (java.util.Vector<?>) field(map, "sprites");
		for (int i = 0; i < all.size(); i++) {
			if (type.isInstance(all.elementAt(i))) {
				found.addElement(type.cast(all.elementAt(i)));
			}
		}
		return found;
	}

	/** The phone puts something else on the screen, then the game again. */
	static void hide() throws Exception {
		canvas().display.setCurrent(new Form("call"));
		waitFor("the game hidden", new Until() {
			public boolean holds() {
				return !canvas().isShown();
			}
		});
		settle();
	}

	static void show() throws Exception {
		canvas().display.setCurrent(canvas());
		waitFor("the game shown", new Until() {
			public boolean holds() {
				return canvas().isShown();
			}
		});
		settle();
	}

	/** Waits for the phone's event thread to have run what it queued: it calls hideNotify after isShown() has changed. */
	static void settle() throws Exception {
		final java.util.Vector<Object> done = new java.util.Vector<Object>();
		// callSerially runs after the events already queued, so once done fills, the show or hide
		// events have been handled.
		canvas().display.callSerially(new Runnable() {
			public void run() {
				done.add(Boolean.TRUE);
			}
		});
		waitFor("the phone's events", new Until() {
			public boolean holds() {
				return !done.isEmpty();
			}
		});
	}

	/** The colour the game paints at (x, y). */
	static int pixel(int x, int y) {
		return screen(x, y, 1, 1)[0];
	}

	/** Whether the game paints the whole rectangle white. */
	static boolean white(int x, int y, int w, int h) {
		int[] rgb = screen(x, y, w, h);
		for (int i = 0; i < rgb.length; i++) {
			if (rgb[i] != 0xffffff) {
				return false;
			}
		}
		return true;
	}

	static int[] screen(int x, int y, int w, int h) {
		// Paints a fresh frame into a 240x320 off-screen image instead of reading the phone's
		// display.
		Image image = Image.createImage(240, 320);
		canvas().paint(image.getGraphics());
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, x, y, w, h);
		for (int i = 0; i < rgb.length; i++) {
			// Drops the alpha byte so colours compare as 0xRRGGBB.
			rgb[i] &= 0xffffff;
		}
		return rgb;
	}

	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			// Record IDs start at 1; null means nothing has been saved yet.
			return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	static Object field(Object o, String name) throws Exception {
		// Finds only fields declared by the object's own class; inherited ones need the
		// three-argument form.
		return field(o, o.getClass(), name);
	}

	static Object field(Object o, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
