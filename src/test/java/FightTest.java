/*
 * Combat checks on a running game. Each test starts a new game through the Phone helpers, loads a
 * map level, and often strips it down to one monster. It then presses keys on the canvas or calls
 * the damage methods directly. Blocks that lock the canvas hold back updateScene and the key
 * handlers, which take the same lock, so positions set inside cannot move before the keys land.
 * Results come from private fields read by reflection and from sampled screen pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class FightTest {

	static int hp(Creature monster) throws Exception {
		return ((Integer) Phone.field(monster, "hp")).intValue();
	}

	/** Loads the map and leaves only the monster it puts at (x, y), if any (it may have taken a step). */
	static Creature loneMonster(TileMap map, int level, int x, int y) throws Exception {
		map.loadLevel(level);
		Creature lone = null;
		// Only a monster within a sum of axis distances of 30 is kept, and among equal distances
		// the later one wins. Far-off coordinates such as (-100, -100) therefore clear the map of
		// monsters.
		int nearest = 30;
		for (Creature monster : Phone.sprites(map, Creature.class)) {
			int distance = Math.abs(monster.getPosX() - x) + Math.abs(monster.getPosY() - y);
			if (distance <= nearest) {
				lone = monster;
				nearest = distance;
			}
		}
		for (Creature monster : Phone.sprites(map, Creature.class)) {
			if (monster != lone) {
				map.removeMonster(monster);
			}
		}
		return lone;
	}

	/** Strikes the monster from 30 px to its left, once the hero's attack timer has run out. */
	static void strike(GameWorld hero, Creature monster) throws Exception {
		Phone.frames(8);
		synchronized (Phone.canvas()) {
			// The hero stands 30 px to the monster's left with direction 1, the value the captain
			// test expects for RIGHT.
			hero.setPosition(monster.getPosX() - 30, monster.getPosY());
			hero.setDirection(1);
			// Keys go straight to the canvas, not through Phone.press, so no frames pass while the
			// lock is held.
			Phone.canvas().keyPressed(Phone.FIRE);
			Phone.canvas().keyReleased(Phone.FIRE);
		}
	}

	/** Five blows while the world waits (the game loop is held): a full combo. */
	static void fullCombo(GameWorld hero, Creature monster) throws Exception {
		synchronized (Phone.canvas()) {
			for (int i = 0; i < 5; i++) {
				strike(hero, monster);
			}
			Phone.frames(8);
		}
		// Five strikes in a row give a combo of 5, which the star attack needs.
		assertEquals(5, hero.getCombo());
	}

	static int potions(StoryScreen story) throws Exception {
		int count = 0;
		Vector<?> items = (Vector<?>) Phone.field(Phone.field(story, "menuPanel"), "items");
		for (int i = 0; i < items.size(); i++) {
			InventoryItem item = (InventoryItem) items.elementAt(i);
			// Equipment counts nothing, so the sum is the number of potions and other stackable
			// items.
			count += item.isEquipment() ? 0 : item.getCount();
		}
		return count;
	}

	/** Job 11: FIRE hurts, knocks back and counts the combo; monsters strike back and die, maybe dropping a potion. */
	@Test
	public void strikesHurtAndKnockBackMonstersStrikeBackAndDie() throws Exception {
		StoryScreen story = Phone.newGame();
		GameWorld hero = Phone.hero(story);
		TileMap map = Phone.map(story);
		Creature monster;
		int x;
		synchronized (Phone.canvas()) {
			monster = loneMonster(map, 3, 176, 112);
			x = monster.getPosX();
			strike(hero, monster);
			// The monster starts with 80 HP, so a blow of 9 to 11 leaves 69 to 71.
			assertTrue("hurt by 9 to 11", hp(monster) >= 69 && hp(monster) <= 71);
			assertEquals("knocked back", x + 6, monster.getPosX());
			assertEquals("a red number", 1, ((Vector<?>) Phone.field(monster, "floatTexts")).size());
			assertEquals(1, hero.getCombo());
		}
		assertEquals("full HP bar", 0xe02020, Phone.pixel(116, 24));
		final GameWorld struck = hero;
		// Outside the lock the loop runs again, and the monster's counter-attack also resets the
		// combo to 0.
		Phone.waitFor("the monster to strike back", new Phone.Until() {
			public boolean holds() {
				return struck.getHp() < struck.getMaxHp();
			}
		});
		assertEquals(0, hero.getCombo());
		assertEquals("the HP bar falls", 0x404040, Phone.pixel(116, 24));

		int potions = potions(story);
		synchronized (Phone.canvas()) {
			// A blow of 1000 kills at once, and the monster turns to state 4 before it is removed.
			monster.takeHit(monster.getPosX(), monster.getPosY(), 1, 1, 1000, 1, null);
		}
		assertEquals("vanishing", 4, Phone.field(monster, "state"));
		final TileMap left = map;
		Phone.waitFor("the monster gone", new Phone.Until() {
			public boolean holds() {
				return left.countMonsters() == 0;
			}
		});
		// Stage 1 needs 1 + 5 = 6 kills, so one kill leaves 5.
		assertEquals("one kill towards the next level", 5, Phone.field(hero, "killsToNextLevel"));
		assertTrue("at most one potion", potions(story) - potions <= 1 && potions(story) >= potions);
	}

	/** Job 12: `*` at full combo fires by the weapon: four fireballs for the starting 丈八蛇矛. */
	@Test
	public void specialAttackAtFullComboFiresByTheWeapon() throws Exception {
		StoryScreen story = Phone.newGame();
		GameWorld hero = Phone.hero(story);
		TileMap map = Phone.map(story);
		Creature monster;
		synchronized (Phone.canvas()) {
			monster = loneMonster(map, 3, 176, 112);
		}
		// With combo 0 the star key fires nothing.
		Phone.press(Phone.STAR);
		assertEquals("no combo, no fire", 0, Phone.sprites(map, Fireball.class).size());
		synchronized (Phone.canvas()) {
			fullCombo(hero, monster);
			Phone.canvas().keyPressed(Phone.STAR);
			Phone.canvas().keyReleased(Phone.STAR);
		}
		assertEquals(0, hero.getCombo());
		Vector<Fireball> fired = Phone.sprites(map, Fireball.class);
		// The starting weapon is type 1, whose special attack fires four fireballs of kind 1.
		assertEquals(4, fired.size());
		assertEquals(1, Phone.field(fired.elementAt(0), "kind"));
	}

	/** 火龙枪 fires one fireball ahead; 寒冰枪 fires ice four ways, which freezes a monster it meets, unharmed. */
	@Test
	public void eachWeaponFiresItsOwnWay() throws Exception {
		StoryScreen story = Phone.newGame();
		GameWorld hero = Phone.hero(story);
		TileMap map = Phone.map(story);
		// Weapons 0 and 2 are tried, stepping past the starting type 1.
		for (int weapon = 0; weapon <= 2; weapon += 2) {
			hero.setWeapon(new InventoryItem(weapon));
			Creature monster;
			synchronized (Phone.canvas()) {
				fullCombo(hero, loneMonster(map, 3, 176, 112));
				// The level is reloaded so the special attack meets a fresh monster at full HP, 80
				// px ahead.
				monster = loneMonster(map, 3, 176, 112);
				hero.setPosition(monster.getPosX() - 80, monster.getPosY());
				hero.setDirection(1);
				Phone.canvas().keyPressed(Phone.STAR);
				Phone.canvas().keyReleased(Phone.STAR);
				Vector<Fireball> fired = Phone.sprites(map, Fireball.class);
				assertEquals(weapon == 0 ? 1 : 4, fired.size());
				assertEquals(weapon, Phone.field(fired.elementAt(0), "kind"));
			}
			if (weapon == 0) {
				// Weapon 0's single fireball starts 32 px ahead of the hero.
				assertEquals("ahead", hero.getPosX() + 32, Phone.sprites(map, Fireball.class).elementAt(0).getPosX());
			} else {
				final Creature iced = monster;
				Phone.waitFor("the ice to freeze the monster", new Phone.Until() {
					public boolean holds() throws Exception {
						return ((Vector<?>) Phone.field(iced, "effects")).size() == 1;
					}
				});
				// The ice adds one effect to the monster but leaves all 80 HP.
				assertEquals("unharmed", 80, hp(monster));
			}
		}
	}

	/** What is left of a blow after the defence, never less than 1, for the hero and for monsters. */
	@Test
	public void damageLessDefenceIsAtLeastOne() throws Exception {
		StoryScreen story = Phone.newGame();
		GameWorld hero = Phone.hero(story);
		TileMap map = Phone.map(story);
		synchronized (Phone.canvas()) {
			// Six kills raise the hero to stage 2, whose defence is 10.
			for (int i = 0; i < 6; i++) {
				hero.addKill();
			}
			int hp = hero.getHp();
			assertTrue(hero.takeDamage(hero.getPosX(), hero.getPosY(), 1, 1, 30, null));
			assertEquals("30 less the defence 10", hp - 20, hero.getHp());
			hero.takeDamage(hero.getPosX(), hero.getPosY(), 1, 1, 4, null);
			// 4 less 10 would be negative, so the hero loses the minimum of 1.
			assertEquals(hp - 21, hero.getHp());
			// A blow 50 px to the side misses, returns false and changes nothing.
			assertTrue("a miss", !hero.takeDamage(hero.getPosX() + 50, hero.getPosY(), 1, 1, 30, null));
			assertEquals(hp - 21, hero.getHp());

			Creature monster = loneMonster(map, 3, 176, 112);
			int before = hp(monster);
			monster.takeHit(monster.getPosX(), monster.getPosY(), 1, 1, 20, 0, null);
			assertEquals("20 less the level 2 defence 5", before - 15, hp(monster));
			monster.takeHit(monster.getPosX(), monster.getPosY(), 1, 1, 3, 0, null);
			// 3 less the defence of 5 is clamped to 1.
			assertEquals(before - 16, hp(monster));
		}
	}

	/** Each level takes stage + 5 kills: more HP, attack and defence, up to level 9. */
	@Test
	public void levelRisesAfterStagePlusFiveKillsUpToNine() throws Exception {
		GameWorld hero = Phone.hero(Phone.newGame());
		synchronized (Phone.canvas()) {
			for (int i = 0; i < 5; i++) {
				hero.addKill();
			}
			assertEquals(1, hero.getStage());
			hero.addKill();
			assertEquals(2, hero.getStage());
			// At stage 2: (2 / 2 × 5 + 5) × (2 + 10) = 10 × 12 = 120.
			assertEquals("(2/2*5+5)*(2+10)", 120, hero.getMaxHp());
			assertEquals(hero.getMaxHp(), hero.getHp());
			assertEquals(20, hero.getAttack());
			assertEquals(10, hero.getDefence());
			// Stages 2 to 8 need 7 to 13 kills, 70 in all, so 69 leave stage 8 one kill short of
			// 9.
			for (int i = 0; i < 7 + 8 + 9 + 10 + 11 + 12 + 13 - 1; i++) {
				hero.addKill();
			}
			assertEquals(8, hero.getStage());
			hero.addKill();
			assertEquals(9, hero.getStage());
			// Twenty more kills stay at stage 9, the cap.
			for (int i = 0; i < 20; i++) {
				hero.addKill();
			}
			assertEquals(9, hero.getStage());
		}
	}

	/** The final boss strikes the hero anywhere on the screen. */
	@Test
	public void finalBossStrikesAcrossTheScreen() throws Exception {
		StoryScreen story = Phone.newGame();
		final GameWorld hero = Phone.hero(story);
		synchronized (Phone.canvas()) {
			loneMonster(Phone.map(story), 12, 192, 128);
			// y 350 lies past the bottom of the 320-pixel screen, far from the boss.
			hero.setPosition(100, 350);
		}
		Phone.waitFor("the boss's blow", new Phone.Until() {
			public boolean holds() {
				return hero.getHp() < hero.getMaxHp();
			}
		});
		assertEquals("far away", 350, hero.getPosY());
		assertEquals("its blow shows", 1, ((Vector<?>) Phone.field(hero, "effects")).size());
	}

	/** The captain on map 6: [SAY], [NPC]REMOVE, [BOSS], [TAG]; beaten, his script [TAG]s, [MAP]s and places the hero. */
	@Test
	public void captainScriptsStartTheFightAndMoveOn() throws Exception {
		StoryScreen story = Phone.newGame();
		GameWorld hero = Phone.hero(story);
		TileMap map = Phone.map(story);
		synchronized (Phone.canvas()) {
			loneMonster(map, 6, -100, -100);
			// Tiles are 16 px, so (224, 240) is the tile just below the NPC at tile (14, 13), and
			// direction 2 faces it.
			hero.setPosition(224, 240);
			hero.setDirection(2);
		}
		Phone.press(Phone.FIRE);
		Phone.talkThrough(story);
		assertNull("[NPC]REMOVE,14,13", map.findNpcAt(14, 13));
		Creature captain = Phone.sprites(map, Creature.class).elementAt(0);
		assertEquals("[BOSS]0", 3, Phone.field(captain, "type"));
		// Tile (14, 13) is at (224, 208), and the captain may have moved up to 9 px.
		assertTrue("at 14,13", Math.abs(captain.getPosX() - 224) + Math.abs(captain.getPosY() - 208) <= 9);
		assertEquals("[TAG]6,2", 2, Phone.flags(map)[6]);
		synchronized (Phone.canvas()) {
			captain.takeHit(captain.getPosX(), captain.getPosY(), 1, 1, 10000, 0, null);
		}
		Phone.waitFor("his last words", new Phone.Until() {
			public boolean holds() throws Exception {
				return Phone.state(Phone.waitForScene(StoryScreen.class)) == 1;
			}
		});
		Phone.talkThrough(story);
		assertEquals("[TAG]6,0", 0, Phone.flags(map)[6]);
		assertEquals("[MAP]8", 8, Phone.level(map));
		// Tile (1, 9) is (16, 144).
		assertEquals("[PLAYER]RIGHT,1,9", "16,144,1", hero.getPosX() + "," + hero.getPosY() + "," + Phone.field(hero, "direction"));
	}

	/** Job 15: HP 0 shows the ending text, the final boss beaten the victory text; paged through, the main menu. */
	@Test
	public void gameOverAndVictoryEndInTheMainMenu() throws Exception {
		StoryScreen story = Phone.newGame();
		GameWorld hero = Phone.hero(story);
		synchronized (Phone.canvas()) {
			// A blow of 10000 takes the hero to 0 HP, and the story turns to state 3 at once.
			hero.takeDamage(hero.getPosX(), hero.getPosY(), 1, 1, 10000, null);
		}
		assertEquals("the ending", 3, Phone.state(story));
		pageToTheMenu();

		story = Phone.newGame();
		Creature boss;
		synchronized (Phone.canvas()) {
			boss = loneMonster(Phone.map(story), 12, 192, 128);
			boss.takeHit(boss.getPosX(), boss.getPosY(), 1, 1, 100000, 0, null);
		}
		final StoryScreen won = story;
		Phone.waitFor("the victory", new Phone.Until() {
			public boolean holds() throws Exception {
				if (Phone.state(won) == 1) {
					// DOWN pages the dialog in state 1 until the story reaches the victory state,
					// 2.
					Phone.press(Phone.DOWN);
				}
				return Phone.state(won) == 2;
			}
		});
		pageToTheMenu();
	}

	static void pageToTheMenu() throws Exception {
		Phone.waitFor("the main menu", new Phone.Until() {
			public boolean holds() throws Exception {
				Scene now = Phone.scene();
				if (now instanceof StoryScreen) {
					// DOWN pages on until the story gives way to the main menu.
					Phone.press(Phone.DOWN);
				}
				return now instanceof MenuScreen;
			}
		});
	}
}
