import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class MainMenuTest {

	static int menuState(MenuScreen menu) throws Exception {
		return ((Integer) Phone.field(menu, "state")).intValue();
	}

	static int selected(MenuScreen menu) throws Exception {
		return ((Integer) Phone.field(menu, "selected")).intValue();
	}

	static boolean audioOff() throws Exception {
		return new DataInputStream(new ByteArrayInputStream(Phone.record("audio"))).readBoolean();
	}

	/** Job 2: the cursor wraps over the 7 items; 新游戏 loads the world and starts map 0's story. */
	@Test
	public void cursorWrapsAndNewGameStartsOnMapZero() throws Exception {
		MenuScreen menu = Phone.toMenu();
		Phone.select(menu, 0);
		// UP from item 0 wraps to the last of the 7 items, index 6.
		Phone.press(Phone.UP);
		assertEquals(6, selected(menu));
		Phone.press(Phone.DOWN);
		assertEquals(0, selected(menu));
		Phone.press(Phone.FIRE);
		assertNull("the world loads", Phone.scene());
		// This is the colour of the progress bar at (15, 160) while the world loads.
		assertEquals("the progress bar", 0xa3b8cc, Phone.pixel(15, 160));
		StoryScreen story = Phone.waitForScene(StoryScreen.class);
		assertEquals(0, Phone.level(Phone.map(story)));
		assertEquals(1, Phone.state(story));
		Vector<?> items = (Vector<?>) Phone.field(Phone.field(story, "menuPanel"), "items");
		// There are seven entries: the two starting potions share one entry, with count 2 at index
		// 3.
		assertEquals("the starting items, the two potions stacked", 7, items.size());
		assertEquals(2, ((InventoryItem) items.elementAt(3)).getCount());
		assertEquals(1, Phone.hero(story).getWeapon().getType());
	}

	/** Job 4: 基本信息 and 说明 show pages that UP/DOWN turn, with arrows; right soft goes back. */
	@Test
	public void infoAndHelpPagesTurnAndGoBack() throws Exception {
		for (int item : new int[] {2, 5}) {
			MenuScreen menu = Phone.toMenu();
			Phone.select(menu, item);
			Phone.press(Phone.FIRE);
			assertEquals(1, menuState(menu));
			int pages = ((TextPaginator) Phone.field(menu, "currentMenu")).getPageCount();
			assertTrue(pages >= 2);
			Phone.press(Phone.UP);
			// Pages count from 1. The DOWN presses go one past the last page to check that the
			// index stays at the page count.
			assertEquals("no page before the first", 1, Phone.field(menu, "index"));
			// White pixels in the 12 by 8 box at (114, 308) mean the down arrow is shown.
			assertTrue("arrow down", Phone.white(114, 308, 12, 8));
			for (int i = 0; i < pages; i++) {
				Phone.press(Phone.DOWN);
			}
			assertEquals("no page after the last", pages, Phone.field(menu, "index"));
			assertTrue("arrow up", Phone.white(114, 300, 12, 8));
			assertFalse("no arrow down", Phone.white(114, 308, 12, 8));
			Phone.press(Phone.UP);
			assertEquals(pages - 1, Phone.field(menu, "index"));
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals(0, menuState(menu));
		}
	}

	/** Job 5: 开关音乐 toggles the music with FIRE or left soft and saves it in "audio". */
	@Test
	public void musicScreenTogglesAndSavesTheChoice() throws Exception {
		MenuScreen menu = Phone.toMenu();
		// "audio" holds one boolean, which is true when the music is off.
		assertTrue("the splash's right soft turned the music off", MusicManager.isMusicOff() && audioOff());
		Phone.select(menu, 4);
		Phone.press(Phone.FIRE);
		assertEquals(2, menuState(menu));
		Phone.press(Phone.FIRE);
		assertFalse(audioOff());
		assertNotNull("the menu music plays", Phone.field(null, MusicManager.class, "player"));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(audioOff());
		assertNull("the menu music stops", Phone.field(null, MusicManager.class, "player"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, menuState(menu));
	}

	/** What a save keeps: the map, story flags, hero, weapon, items and the monsters' kinds and HP. */
	static String describe(StoryScreen story) throws Exception {
		TileMap map = Phone.map(story);
		GameWorld hero = Phone.hero(story);
		StringBuffer text = new StringBuffer(Phone.level(map) + " " + java.util.Arrays.toString(Phone.flags(map)));
		text.append(" hero " + hero.getPosX() + "," + hero.getPosY() + " hp " + hero.getHp() + " weapon "
				+ hero.getWeapon().getType() + " items");
		Vector<?> items = (Vector<?>) Phone.field(Phone.field(story, "menuPanel"), "items");
		for (int i = 0; i < items.size(); i++) {
			InventoryItem item = (InventoryItem) items.elementAt(i);
			text.append(" " + item.getType() + "x" + item.getCount());
		}
		java.util.Vector<String> monsters = new java.util.Vector<String>();
		for (Creature monster : Phone.sprites(map, Creature.class)) {
			monsters.add(Phone.field(monster, "type") + ":" + Phone.field(monster, "hp"));
		}
		// Sorted so the sprite order does not affect the comparison.
		java.util.Collections.sort(monsters);
		return text + " monsters " + monsters;
	}

	/** Job 3: 载入进度 with no save starts a new game; after 退出/是 it restores the saved game. */
	@Test
	public void continueRestoresTheSaveOrStartsANewGame() throws Exception {
		StoryScreen story = Phone.play(1);
		assertEquals("no save: map 0's opening story", 1, Phone.state(story));
		Phone.talkThrough(story);
		synchronized (Phone.canvas()) {
			Phone.map(story).loadLevel(3);
			Creature monster = Phone.sprites(Phone.map(story), Creature.class).elementAt(0);
			monster.takeHit(monster.getPosX(), monster.getPosY(), 1, 1, 30, 0, null);
		}
		// Left soft opens the game menu, and DOWN then FIRE saves. The description is taken right
		// after saving.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		String saved = describe(story);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScene(MenuScreen.class);

		StoryScreen restored = Phone.play(1);
		// State 0 means a restored game skips the opening story.
		assertEquals(0, Phone.state(restored));
		assertEquals(saved, describe(restored));
	}

	/** Hidden, the cover holds its timer and the main menu its music; shown again, both go on. */
	@Test
	public void coverAndMenuHoldWhileHidden() throws Exception {
		MenuScreen menu = Phone.toMenu();
		Phone.select(menu, 4);
		Phone.press(Phone.FIRE);
		// Makes sure the music is on, so hiding has a player to stop.
		if (MusicManager.isMusicOff()) {
			Phone.press(Phone.FIRE);
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.hide();
		assertNull(Phone.field(null, MusicManager.class, "player"));
		Phone.show();
		assertNotNull(Phone.field(null, MusicManager.class, "player"));

		// as at start-up, the cover follows another screen: on the canvas already shown, setCurrent
		// makes MicroEmulator call showNotify and then hideNotify, which would leave the game paused
		Phone.hide();
		Main.instance.startLevel();
		Phone.waitForScene(CoverScene.class);
		Phone.hide();
		// The cover stays hidden for 2.5 s; if it is still showing afterwards, its timer was held.
		Thread.sleep(2500);
		Phone.show();
		assertTrue("the cover waited", Phone.scene() instanceof CoverScene);
		menu = Phone.waitForScene(MenuScreen.class);
		Phone.select(menu, 4);
		Phone.press(Phone.FIRE);
		// Turns the music back off, as the splash left it.
		Phone.press(Phone.FIRE);
		assertTrue("the music off again", MusicManager.isMusicOff());
	}
}
