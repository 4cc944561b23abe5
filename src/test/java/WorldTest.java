/*
 * Checks the game world through the Phone helpers: walking and collision, exits, talking, scripted
 * scenes, the in-game menu, quit-and-save, and pausing when hidden. Most tests start from
 * Phone.newGame() and read private state by reflection through Phone.field. Direct changes to the
 * map or hero are made while holding the canvas's monitor, so a frame loop that locks the same
 * object cannot run between the steps. Screen checks compare single pixels with expected colours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class WorldTest {

	/**
	 * Expected pixel colours of the hero sprite and of the map's first tiles, used to tell which
	 * one is drawn on top.
	 */
	static final int HERO = 0x2040ff, TILES_0 = 0x508040;

	static Object heroField(StoryScreen story, String name) throws Exception {
		return Phone.field(Phone.hero(story), name);
	}

	/** Job 8: an arrow held walks 5 px a frame with the walking frames, release stops, the exit leads on. */
	@Test
	public void walkingStepsFivePixelsStopsOnReleaseAndTakesTheExit() throws Exception {
		StoryScreen story = Phone.newGame();
		GameWorld hero = Phone.hero(story);
		Phone.canvas().keyPressed(Phone.RIGHT);
		Phone.frames(4);
		int x = hero.getPosX();
		// The hero starts at x 96, so a distance that is a positive multiple of 5 shows whole 5-px
		// steps were taken.
		assertTrue("walked " + (x - 96), x > 96 && (x - 96) % 5 == 0);
		assertEquals("walking frames", 1, heroField(story, "state"));
		assertEquals("faces right", 1, heroField(story, "direction"));
		Phone.canvas().keyReleased(Phone.RIGHT);
		// One frame after release lets any pending step finish before x is sampled; three more
		// frames must then leave it unchanged.
		Phone.frames(1);
		x = hero.getPosX();
		Phone.frames(3);
		assertEquals("stopped", x, hero.getPosX());
		assertEquals("stands", 0, heroField(story, "state"));
		// Per these asserts, direction 0 is left, 1 right and 2 up.
		Phone.hold(Phone.LEFT, 1);
		assertEquals("turned", 0, heroField(story, "direction"));

		final TileMap map = Phone.map(story);
		Phone.canvas().keyPressed(Phone.RIGHT);
		Phone.waitFor("map 1", new Phone.Until() {
			public boolean holds() throws Exception {
				return Phone.level(map) == 1;
			}
		});
		Phone.canvas().keyReleased(Phone.RIGHT);
		assertEquals(272, hero.getPosY());
		// 21 allows one more 5-px step taken before the release reached the game.
		assertTrue("placed at 16", hero.getPosX() == 16 || hero.getPosX() == 21);
	}

	/** The map's blocking tiles, its edge and people stop the hero; tiles marked so are drawn over him. */
	@Test
	public void wallsEdgesAndPeopleStopTheHeroAndSomeTilesCoverHim() throws Exception {
		StoryScreen story = Phone.newGame();
		GameWorld hero = Phone.hero(story);
		TileMap map = Phone.map(story);
		// checkCollision returns 0 for free ground, 1 for a person and 2 for a wall or the map
		// edge, checked here for a 26x26 box.
		assertEquals("ground", 0, map.checkCollision(150, 250, 26, 26, hero));
		assertEquals("a wall", 2, map.checkCollision(200, 90, 26, 26, hero));
		assertEquals("left of the edge", 2, map.checkCollision(-1, 250, 26, 26, hero));
		assertEquals("right of the edge", 2, map.checkCollision(359, 250, 26, 26, hero));
		assertEquals("below the edge", 2, map.checkCollision(150, 295, 26, 26, hero));
		assertEquals("a person", 1, map.checkCollision(80, 170, 26, 26, hero));
		// A tile drawn over the hero does not block him.
		assertEquals("a tile drawn over him", 0, map.checkCollision(260, 140, 26, 26, hero));

		Phone.hold(Phone.UP, 5);
		assertEquals("ling stops him", 235, hero.getPosY());
		hero.setPosition(220, 150);
		Phone.hold(Phone.UP, 10);
		assertEquals("the wall stops him", 122, hero.getPosY());
		// From x 30, ten frames left would pass the edge; the hero is held at 13.
		hero.setPosition(30, 250);
		Phone.hold(Phone.LEFT, 10);
		assertEquals("the edge stops him", 13, hero.getPosX());

		// After two frames the pixel at (136,150) still shows tile colour, while (136,138) just
		// above shows the hero, so the tile covers his lower part.
		hero.setPosition(280, 170);
		Phone.frames(2);
		assertEquals("under the tile", TILES_0, Phone.pixel(136, 150));
		assertEquals("beside the tile", HERO, Phone.pixel(136, 138));
	}

	/** Exits open only with no monster on the map, and only walking their way. */
	@Test
	public void exitsOpenOnlyWithNoMonsterAndInTheirDirection() throws Exception {
		StoryScreen story = Phone.newGame();
		GameWorld hero = Phone.hero(story);
		TileMap map = Phone.map(story);
		// The whole sequence runs under the lock, so the monsters cannot act between the moves.
		synchronized (Phone.canvas()) {
			map.loadLevel(3);
			hero.setPosition(235, 190);
			// With monsters present, walking right into the exit keeps level 3.
			hero.move(1);
			assertEquals("monsters about", 3, Phone.level(map));
			for (Creature monster : Phone.sprites(map, Creature.class)) {
				map.removeMonster(monster);
			}
			// With no monsters left, walking up into the east exit still does not change maps.
			hero.move(2);
			assertEquals("walking up into the east exit", 3, Phone.level(map));
			hero.move(1);
		}
		assertEquals(4, Phone.level(map));
		assertEquals(16, hero.getPosX());
		assertEquals(192, hero.getPosY());
	}

	/** Job 9: FIRE facing a townsperson opens their lines; DOWN closes them; the boy paces. */
	@Test
	public void talkingOpensTheDialogAndTheBoyPaces() throws Exception {
		StoryScreen story = Phone.newGame();
		GameWorld hero = Phone.hero(story);
		MessageBox box = (MessageBox) Phone.field(story, "dialogBox");
		// Placed beside 莫老汉, who stands on the hero's left, so facing right (1) must not start a
		// talk.
		hero.setPosition(110, 176);
		hero.setDirection(1);
		Phone.press(Phone.FIRE);
		assertEquals("facing away", 0, box.getPageCount());
		hero.setDirection(0);
		Phone.press(Phone.FIRE);
		// Per these tests, state 1 is the talking state.
		assertEquals("莫老汉's lines", 1, Phone.state(story));
		assertTrue(box.getPageCount() > 0);
		Phone.talkThrough(story);
		assertEquals(0, box.getPageCount());

		TileMap map = Phone.map(story);
		synchronized (Phone.canvas()) {
			map.loadLevel(1);
		}
		// findNpcAt takes the same column and row that the script commands use.
		Npc boy = map.findNpcAt(14, 11);
		int x = boy.getPosX();
		Phone.frames(10);
		assertTrue("the boy walks", boy.getPosX() != x);
	}

	/** Job 10: the new game's opening script runs [HIDE] [PLAYER] [WAIT] [SHOW] [SAY] [NPC]SET [SAY] [TAG] in order. */
	@Test
	public void openingScriptRunsItsCommandsInOrder() throws Exception {
		StoryScreen story = Phone.play(0);
		GameWorld hero = Phone.hero(story);
		TileMap map = Phone.map(story);
		assertEquals("[HIDE]", 0, Phone.pixel(120, 100));
		// [PLAYER]UP,6,15 gives 96,240 with direction 2 (up): 6 × 16 = 96 and 15 × 16 = 240.
		assertEquals("[PLAYER]UP,6,15", "96,240,2", hero.getPosX() + "," + hero.getPosY() + "," + heroField(story, "direction"));
		Phone.frames(5);
		assertTrue("[WAIT]1000", (Boolean) Phone.field(story, "screenHidden"));
		Phone.frames(12);
		assertFalse("[SHOW]", (Boolean) Phone.field(story, "screenHidden"));
		assertTrue("[SAY]", ((MessageBox) Phone.field(story, "dialogBox")).getPageCount() > 0);
		Object lingDown = ((java.util.Hashtable<?, ?>) Phone.field(story, "imageCache")).get("/npc_ling_down.png");
		// Compared by identity with the cached image; at most five DOWN presses may pass before
		// the [NPC]SET shows.
		for (int i = 0; Phone.field(map.findNpcAt(6, 13), "image") != lingDown; i++) {
			assertTrue("[NPC]SET,/npc_ling_down.png,6,13", i < 5);
			Phone.press(Phone.DOWN);
		}
		assertEquals("the second [SAY] before the [TAG]", 1, Phone.flags(map)[0]);
		Phone.talkThrough(story);
		assertEquals("[TAG]0,0", 0, Phone.flags(map)[0]);
	}

	/** Maps 1 and 2: the story spots start their scripts, and the flags they set change people, scripts and exits. */
	@Test
	public void storySpotsRunTheirScriptsAndFlagsChangeTheMaps() throws Exception {
		StoryScreen story = Phone.newGame();
		GameWorld hero = Phone.hero(story);
		TileMap map = Phone.map(story);
		synchronized (Phone.canvas()) {
			map.loadLevel(1);
			// Before flag 1 is set, map 1 has no trigger of kind 3 in this box.
			assertNull("no south exit yet", map.findTrigger(3, 340, 360, 26, 26));
			hero.setPosition(520, 150);
			// Moving up puts the hero on the story spot, which starts the lady's script.
			hero.move(2);
		}
		assertEquals("the lady's story", 1, Phone.state(story));
		Phone.talkThrough(story);
		assertNull("[NPC]REMOVE,32,5", map.findNpcAt(32, 5));
		assertEquals("[TAG]1,0", 0, Phone.flags(map)[1]);

		synchronized (Phone.canvas()) {
			map.loadLevel(2);
			hero.setPosition(120, 150);
			hero.setDirection(2);
		}
		Phone.press(Phone.FIRE);
		assertEquals("the elder's greeting", 1, Phone.state(story));
		Phone.talkThrough(story);
		assertEquals("[STORY] ran the map's script: [TAG]2,2", 2, Phone.flags(map)[2]);
		synchronized (Phone.canvas()) {
			// Map 2 is reloaded after flag 2 changed, and the move then starts the reminder
			// script.
			map.loadLevel(2);
			hero.move(2);
		}
		assertEquals("the story spot starts the elder's reminder", 1, Phone.state(story));
		assertTrue(((MessageBox) Phone.field(story, "dialogBox")).getPageCount() > 0);
		Phone.talkThrough(story);
		synchronized (Phone.canvas()) {
			// Reloading map 1 rebuilds it from the flags: the south exit now appears, and the
			// removed lady stays gone.
			map.loadLevel(1);
		}
		assertNotNull("the south exit", map.findTrigger(3, 340, 360, 26, 26));
		assertNull("the lady is gone", map.findNpcAt(32, 5));
	}

	/** Job 13: left soft opens the menu and freezes the world; items are used or equipped; right soft closes it. */
	@Test
	public void inGameMenuFreezesTheWorldUsesItemsAndCloses() throws Exception {
		StoryScreen story = Phone.newGame();
		GameWorld hero = Phone.hero(story);
		TileMap map = Phone.map(story);
		synchronized (Phone.canvas()) {
			map.loadLevel(3);
			// The hero takes 40 damage, so the potion's +30 can show in the hp.
			hero.takeDamage(hero.getPosX(), hero.getPosY(), 1, 1, 40, null);
		}
		Phone.frames(5);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue((Boolean) Phone.field(story, "inMenu"));
		Creature monster = Phone.sprites(map, Creature.class).elementAt(0);
		int x = monster.getPosX(), y = monster.getPosY();
		Phone.frames(8);
		assertEquals("frozen", x + "," + y, monster.getPosX() + "," + monster.getPosY());
		assertEquals("the hero in the panel", 0x4060ff, Phone.pixel(27, 70));

		// The menu cursor wraps both ways: left from 0 gives 3, and right from 3 gives 0.
		Phone.press(Phone.LEFT);
		assertEquals(3, Phone.field(story, "menuCursor"));
		Phone.press(Phone.RIGHT);
		assertEquals(0, Phone.field(story, "menuCursor"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("已装备", 0, hero.getWeapon().getType());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Vector<?> items = (Vector<?>) Phone.field(Phone.field(story, "menuPanel"), "items");
		// The potion is the fourth item, held as a stack of 2: one use leaves a count of 1, and
		// the second removes it.
		InventoryItem potion = (InventoryItem) items.elementAt(3);
		int hp = hero.getHp();
		Phone.press(Phone.FIRE);
		assertEquals(hp + 30, hero.getHp());
		assertEquals(1, potion.getCount());
		Phone.press(Phone.FIRE);
		assertFalse("used up", items.contains(potion));

		Phone.press(Phone.RIGHT_SOFT);
		assertFalse((Boolean) Phone.field(story, "inMenu"));
		Phone.frames(15);
		assertFalse("the world goes on", (x + "," + y).equals(monster.getPosX() + "," + monster.getPosY()));
	}

	/** Job 14: 退出 asks 返回主菜单?; 否 stays, 是 writes the game to "zhangfei2" and goes to the main menu. */
	@Test
	public void quitAsksThenSavesAndReturnsToTheMenu() throws Exception {
		StoryScreen story = Phone.newGame();
		GameWorld hero = Phone.hero(story);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertTrue((Boolean) Phone.field(story, "confirmingExit"));
		// Right soft answers 否; the menu stays open, so LEFT and FIRE reach 退出 again.
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse("否", (Boolean) Phone.field(story, "confirmingExit"));
		assertSame(story, Phone.scene());
		assertNull(Phone.record("zhangfei2"));
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		// Left soft answers 是.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForScene(MenuScreen.class);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Phone.record("zhangfei2")));
		// Skips the first thirteen ints (52 bytes); next come the map number and the hero's x and
		// y.
		saved.skip(13 * 4);
		assertEquals("map", 0, saved.readInt());
		assertEquals("hero", hero.getPosX() + "," + hero.getPosY(), saved.readInt() + "," + saved.readInt());
	}

	/** Job 16: hidden during play the music stops, the world freezes and 右软键继续 shows; right soft resumes. */
	@Test
	public void hiddenGamePausesUntilRightSoft() throws Exception {
		StoryScreen story = Phone.newGame();
		TileMap map = Phone.map(story);
		Phone.press(Phone.LEFT_SOFT);
		// The menu's second entry is chosen before closing, after which music is playing.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		synchronized (Phone.canvas()) {
			map.loadLevel(3);
		}
		assertNotNull("music on", Phone.field(null, MusicManager.class, "player"));

		Phone.hide();
		assertNull("music stops", Phone.field(null, MusicManager.class, "player"));
		// Per these asserts, state 100 is the paused state and 0 normal play.
		assertEquals(100, Phone.state(story));
		Creature monster = Phone.sprites(map, Creature.class).elementAt(0);
		int x = monster.getPosX(), y = monster.getPosY();
		Phone.show();
		Phone.frames(8);
		assertEquals("frozen", x + "," + y, monster.getPosX() + "," + monster.getPosY());
		assertEquals("右软键继续 on black", 0, Phone.pixel(5, 5));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.state(story));
		assertNotNull("music again", Phone.field(null, MusicManager.class, "player"));
		Phone.frames(15);
		assertFalse("the world goes on", (x + "," + y).equals(monster.getPosX() + "," + monster.getPosY()));
	}
}
