/*
 * Holds one map level and everything on it. loadLevel reads two tile layers from a binary
 * resource, derives a collision flag for each cell from the overlay layer, loads the tileset image
 * and any level script, then builds the level's triggers, NPCs and monsters. One sprite vector
 * holds the player, NPCs, monsters and fireballs; sortSprites orders it by y so paint draws lower
 * sprites over higher ones, between the base layers and the covering tiles. Movement code queries
 * checkCollision, isBlocked, findTrigger and findNpcAt against the same grid and sprite list, and
 * writeState/readState round-trip the flags, level, player, creatures and fireballs.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	// 每个关卡使用的地图贴图编号
	private static final byte[] TILESET_BY_LEVEL = new byte[] { 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3 };

	// 标记为1（阻挡）的地图块
	private static final byte[][] BLOCKING_TILES = new byte[][]{
		new byte[] { 0, 8, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 21, 22, 23, 24, 27, 28, 29, 30, 31, 32, 34, 35, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71 },
		new byte[] { 33, 34, 36, 37, 42, 43, 44, 45, 46, 51, 52, 53, 54, 55, 56, 61, 62, 63, 64, 65, 72, 73, 74, 81, 82, 83, 104, 105, 113, 114 },
		new byte[] { 5, 6, 7, 8, 9, 12, 14, 15, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 39, 40, 41, 42, 43, 44, 48, 58, 59, 60, 61, 62, 67, 68, 69, 70, 71, 76, 77, 78, 79, 80 },
		new byte[] { 1, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 31, 32, 33, 34, 35, 39, 40, 41, 42, 43, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78 }
	};

	// 标记为2（绘制在精灵之上）的地图块
	private static final byte[][] COVERING_TILES = new byte[][] {
		new byte[] { 1, 2, 3, 4, 5, 6, 7, 16, 26, 36, 37, 57, 58, 59 },
		new byte[] { 35, 58, 59, 60, 66, 67, 68, 69, 70, 75, 76, 77, 78, 79, 80, 84, 85, 86, 87, 88, 89, 93, 94, 95, 96, 97, 98, 102, 103, 106, 107 },
		new byte[] { 16, 17, 49, 50, 51, 52, 53 },
		new byte[] { 2, 3, 4, 5, 6, 7, 28, 29, 30, 44, 45, 46, 47 }
	};

	// 每个场景刷出的怪物所在的列和行
	private static final byte[][][] SPAWN_DATA = new byte[][][] {
		new byte[][] {}, // 场景0
		new byte[][] {}, // 场景1
		new byte[][] {}, // 场景2
		new byte[][] { new byte[] { 5, 3 }, new byte[] { 4, 11 }, new byte[] { 11, 7 }, new byte[] { 13, 7 }, new byte[] { 9, 4 } }, // 场景3
		new byte[][] { new byte[] { 4, 10 }, new byte[] { 9, 4 }, new byte[] { 14, 9 }, new byte[] { 16, 14 }, new byte[] { 9, 10 } }, // 场景4
		new byte[][] { new byte[] { 3, 6 }, new byte[] { 10, 3 }, new byte[] { 7, 15 }, new byte[] { 14, 8 }, new byte[] { 8, 10 } }, // 场景5
		new byte[][] { new byte[] { 4, 4 }, new byte[] { 10, 8 }, new byte[] { 17, 3 }, new byte[] { 6, 12 }, new byte[] { 4, 19 } }, // 场景6
		new byte[][] { new byte[] { 7, 10 }, new byte[] { 17, 4 }, new byte[] { 13, 7 }, new byte[] { 7, 17 } }, // 场景7
		new byte[][] { new byte[] { 2, 13 }, new byte[] { 6, 9 }, new byte[] { 6, 15 } }, // 场景8
		new byte[][] { new byte[] { 3, 2 }, new byte[] { 9, 4 }, new byte[] { 4, 18 }, new byte[] { 12, 19 }, new byte[] { 22, 20 } }, // 场景9
		new byte[][] { new byte[] { 29, 22 }, new byte[] { 26, 17 }, new byte[] { 18, 21 }, new byte[] { 16, 28 },
			new byte[] { 2, 23 }, new byte[] { 7, 21 }, new byte[] { 7, 17 }, new byte[] { 13, 8 }, new byte[] { 20, 8 } }, // 场景10
		new byte[][] { new byte[] { 29, 23 }, new byte[] { 27, 10 }, new byte[] { 22, 15 }, new byte[] { 23, 8 }, new byte[] { 19, 7 },
			new byte[] { 15, 13 }, new byte[] { 19, 23 }, new byte[] { 15, 27 }, new byte[] { 19, 30 }, new byte[] { 6, 20 }, new byte[] { 7, 24 }, 
			new byte[] { 1, 23 }, new byte[] { 2, 9 } }, // 场景11
		new byte[][] { new byte[] { 6, 16 }, new byte[] { 16, 16 }, new byte[] { 6, 8 }, new byte[] { 16, 8 } } // 场景12
	};

	// 真实地图的坐标以左上角为基准点
	private byte[][] baseTiles;
	/**
	 * Second tile layer, where -1 means empty; which pass draws a cell depends on its
	 * collisionFlags value.
	 */
	private byte[][] overlayTiles;
	/**
	 * 0 means a plain overlay drawn with the base layer, 1 means blocking and drawn under sprites,
	 * 2 means drawn over sprites without blocking.
	 */
	private byte[][] collisionFlags;
	private int rowCount;
	private int columnCount;
	/**
	 * Map size in pixels at 16 per tile; it bounds the camera clamp, the coordinate conversions
	 * and collision checks.
	 */
	private int pixelWidth;
	private int pixelHeight;

	/**
	 * Stays -1 until the first load, which forces the tileset image to be read.
	 */
	private int currentLevel;
	private Vector scriptLines;
	private Image tileImage;
	private StoryScreen owner;

	private Image[] images;
	private Hashtable imageTable;
	private GameWorld player;
	private Vector sprites;
	/**
	 * Rebuilt by initLevelEntities on each load; findTrigger returns the first matching entry.
	 */
	private Hitbox[] triggers;
	/**
	 * Cleared while loadLevel rebuilds the arrays; checkCollision and findTrigger report nothing
	 * until it is set again.
	 */
	private boolean loaded;
	/**
	 * One progress value per level, 13 entries like the level tables; levels 0, 1, 2 and 6 start
	 * at 1. Scripts, NPCs and triggers are chosen from it, and writeState saves it.
	 */
	private int[] levelFlags;
	private GameCanvas camera;

	public TileMap (StoryScreen owner, Image[] npcImages, Hashtable npcImageTable) {
		this.owner = owner;
		this.images = npcImages;
		this.imageTable = npcImageTable;
		this.camera = GameCanvas.getInstance();

		levelFlags = new int[] { 1, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 };
		sprites = new Vector();
		scriptLines = new Vector();
		currentLevel = -1;
	}

	/**
	 * The resource holds a row count byte, a column count byte, then rows*columns bytes for the
	 * base layer and the same for the overlay. Any failure, checked or unchecked, is rethrown
	 * unchanged through sneakyThrow, and loaded then stays false.
	 */
	public final synchronized void loadLevel (int level) throws IOException {
		try {
			DataInputStream stream = null;

			// 以二进制形式读出地图文件的内容
			loaded = false;
			stream = new DataInputStream(getClass().getResourceAsStream("/" + level + ".map"));

			try {
				// Clearing sprites also drops the player; initLevelEntities appends it again at
				// the end.
				scriptLines.removeAllElements();
				sprites.removeAllElements();
				rowCount = stream.readByte();
				columnCount = stream.readByte();
				// A 20-column, 15-row map gives 320 by 240 pixels.
				pixelWidth = columnCount << 4; // 16 * columnCount
				pixelHeight = rowCount << 4; // 16 * rowCount

				baseTiles = null;
				baseTiles = new byte[rowCount][columnCount];
				for (int row = 0; row < rowCount; row++)
					for (int col = 0; col < columnCount; col++)
						baseTiles[row][col] = (byte) (stream.readByte() - 1); // 文件中0表示空，减1后为-1

				overlayTiles = null;
				overlayTiles = new byte[rowCount][columnCount];
				for (int row = 0; row < rowCount; row++)
					for (int col = 0; col < columnCount; col++)
						overlayTiles[row][col] = (byte) (stream.readByte() - 1); // 文件中0表示空，减1后为-1

				collisionFlags = null;
				collisionFlags = new byte[rowCount][columnCount];
				// Each cell is tested against the blocking set first, so a tile that appears in
				// both sets counts as blocking.
				byte[] blockingSet = BLOCKING_TILES[TILESET_BY_LEVEL[level]];
				byte[] coveringSet = COVERING_TILES[TILESET_BY_LEVEL[level]];
				for (int row = 0; row < rowCount; row++)
					for (int col = 0; col < columnCount; col++)
						// 阻挡图块标记为1，绘制在精灵之上的图块标记为2
						if (containsTile(blockingSet, overlayTiles[row][col]))
							collisionFlags[row][col] = 1;
						else if (containsTile(coveringSet, overlayTiles[row][col]))
							collisionFlags[row][col] = 2;
			} finally {
				try {
					// A close failure is only printed, so a fully read map still loads.
					stream.close();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}

			// 无论本次读档读入的还是多少张地图，只有换贴图的时候才会重新读取
			if (currentLevel == -1 || TILESET_BY_LEVEL[currentLevel] != TILESET_BY_LEVEL[level]) {
				tileImage = null;
				tileImage = Image.createImage("/map_" + TILESET_BY_LEVEL[level] + ".png");
			}

			// Levels 0 and 1 always get a script when their flag is positive. Level 2 gets one
			// only while levelFlags[1] is 0, and its own flag, 1 or 2, picks the file.
			if (levelFlags[level] > 0) {
				TextResource script = null;
				switch (level) {
				case 2:
					if (levelFlags[1] == 0) {
						switch (levelFlags[level]) {
						case 1:
							script = new TextResource("/script_map_2_0.str");
							break;
						case 2:
							script = new TextResource("/script_map_2_1.str");
							break;
						}
					}
					break;
				case 0:
				case 1:
					script = new TextResource("/script_map_" + level + ".str");
					break;
				}

				if (script != null)
					for (int i = 0; i < script.size(); i++)
						scriptLines.addElement(script.get(i));
			}

			// Set before initLevelEntities, which switches on it.
			currentLevel = level;
			initLevelEntities();

			loaded = true;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/** 将Sprites按照高度进行排序，使靠屏幕下方的游戏元素能挡住上方的元素 */
	public final void sortSprites() {
		// Each sprite is updated first so the sort uses current positions.
		for (int i = 0; i < sprites.size(); i++)
			((GameScene) sprites.elementAt(i)).update();

		// Insertion sort by ascending getPosY. A sprite moves only when the one before it is
		// strictly greater, so sprites with equal y keep their order. For example, y values 30,
		// 10, 20 become 10, 30, 20 and then 10, 20, 30.
		for (int i = 1; i < sprites.size(); i++) {
			for (int j = i; j > 0; j--) {
				GameScene front = (GameScene) sprites.elementAt(j - 1);
				GameScene back = (GameScene) sprites.elementAt(j);
				if (front.getPosY() > back.getPosY()) {
					sprites.removeElement(back);
					sprites.insertElementAt(back, j - 1);
				}
			}
		}
	}

	/**
	 * playerX/playerY give the screen spot where the player should appear; the difference from the
	 * player's map position is the map offset. It is clamped between camera size minus map size
	 * and 0, so the view never leaves the map. Example: with a 240-wide screen and a 640-wide map
	 * the range is -400 to 0, and a player at map x 600 shown at screen x 120 gives -480, clamped
	 * to -400.
	 */
	public final synchronized void paint(Graphics g, int playerX, int playerY) {
		if (player == null)
			return;

		GameScene s;
		int focusX = playerX - player.getPosX();
		int focusY = playerY - player.getPosY();
		int mapOffsetX = Math.min(0, Math.max(camera.width - pixelWidth, focusX));
		int mapOffsetY = Math.min(0, Math.max(camera.height - pixelHeight, focusY));
		// Draw order: base plus plain overlay, then blocking overlay, then sprites in y order,
		// then covering tiles.
		paintLayer(g, mapOffsetX, mapOffsetY, (byte) 0);
		paintLayer(g, mapOffsetX, mapOffsetY, (byte) 1);
		for (int i = 0; i < sprites.size(); i++) {
			s = (GameScene) sprites.elementAt(i);
			s.paint(g, mapOffsetX + s.getPosX(), mapOffsetY + s.getPosY());
		}

		// 最后绘制遮挡精灵的前景图块
		paintLayer(g, mapOffsetX, mapOffsetY, (byte) 2);
	}

	/** 绘制指定层的图块 */
	private void paintLayer(Graphics g, int drawXOffset, int drawYOffset, byte type) {
		// 多算一个图块以覆盖屏幕边缘
		int startY = toRow(Math.abs(drawYOffset));
		int startX = toColumn(Math.abs(drawXOffset));
		// The offsets are zero or negative, so their absolute value is the scrolled distance.
		// toRow and toColumn clamp the end values to rowCount and columnCount, which keeps the
		// loops inside the arrays.
		int endY = toRow(Math.abs(drawYOffset) + camera.height + 16);
		int endX = toColumn(Math.abs(drawXOffset) + camera.width + 16);
		for (int row = startY; row < endY; row++)
			for (int col = startX; col < endX; col++) {
				// Pass 0 also draws overlay cells flagged 0, so unflagged overlay tiles sit under
				// the sprites together with the base.
				if (type == 0) { // 第一步时要绘制baseTiles
					if (baseTiles[row][col] != -1)
						drawTile(g, baseTiles[row][col], drawXOffset + col * 16, drawYOffset + row * 16);
					if (overlayTiles[row][col] != -1 && collisionFlags[row][col] == 0)
						drawTile(g, overlayTiles[row][col], drawXOffset + col * 16, drawYOffset + row * 16);
				} else if (overlayTiles[row][col] != -1 && collisionFlags[row][col] == type)
					drawTile(g, overlayTiles[row][col], drawXOffset + col * 16, drawYOffset + row * 16);
			}
	}

	/** i表示贴图在整个地图贴图上是第几张，以0为基数 */
	private void drawTile(Graphics g, int i, int drawXStart, int drawYStart) {
		// The tileset is one horizontal strip of 16-pixel tiles. Clipping to the cell and shifting
		// the image left by i*16 shows only tile i; tile 3 puts the image 48 pixels left of the
		// cell.
		g.setClip(drawXStart, drawYStart, 16, 16);
		g.drawImage(tileImage, drawXStart - (i << 4), drawYStart, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Clamped to 0..pixelWidth: column 5 gives 80, and column 100 on a 40-column map gives 640.
	 */
	public final int toPixelX (int col) {
		if (col <= 0)
			return 0;

		if (col >= columnCount)
			return pixelWidth;

		return col << 4;
	}

	public final int toPixelY (int row) {
		if (row <= 0)
			return 0;

		if (row >= rowCount)
			return pixelHeight;

		return row << 4;
	}

	/**
	 * Returns columnCount for x at or past the right edge, which callers use as an exclusive loop
	 * end; x 37 gives column 2.
	 */
	public final int toColumn (int x) {
		if (x <= 0)
			return 0;

		if (x >= pixelWidth)
			return columnCount;

		return x / 16;
	}

	public final int toRow (int y) {
		if (y <= 0)
			return 0;

		if (y >= pixelHeight)
			return rowCount;

		return y / 16;
	}

	/**
	 * Returns 2 when the box leaves the map or overlaps a blocking tile, 1 when it overlaps any
	 * sprite other than ignoredGameScene, and 0 otherwise, including before a level has loaded.
	 * Covering tiles, flag 2, never block.
	 */
	public final int checkCollision (int x, int y, int w, int h, GameScene ignoredGameScene) {
		if (!loaded)
			return 0;

		// 超出地图边界视为完全阻挡
		if (x < 0 || y < 0 || (x + w > pixelWidth) || (y + h > pixelHeight))
			return 2;

		int startY = toRow(Math.abs(y));
		int startX = toColumn(Math.abs(x));
		int endY = toRow(Math.abs(y) + h + 16);
		// The scan window reaches one tile past the box; exact overlap is then tested cell by
		// cell.
		int endX = toColumn(Math.abs(x) + w + 16);

		GameScene scene;
		// 先检测阻挡图块
		for (int row = startY; row < endY; row++) {
			for (int col = startX; col < endX; col++) {
				if (collisionFlags[row][col] != 1)
					continue;

				if (Utils.rectsOverlap(x, w, toPixelX(col), 16) && Utils.rectsOverlap(y, h, toPixelY(row), 16))
					return 2;
			}
		}

		// Tiles are tested before sprites, so a box touching both reports 2.
		for (int i = 0; i < sprites.size(); i++) {
			scene = (GameScene) sprites.elementAt(i);

			if (scene == ignoredGameScene)
				continue;

			if (scene.containsArea(x, y, w, h))
				return 1;
		}

		return 0;
	}

	public final boolean isBlocked (int x, int y) {
		if (x < 0 || y < 0 || (x > pixelWidth) || (y > pixelHeight))
			return true;

		// x equal to pixelWidth passes the bounds test, and toColumn then returns columnCount, so
		// min clamps the index to the last column; the same holds for rows.
		return collisionFlags[Math.min(toRow(y), rowCount - 1)][Math.min(toColumn(x), columnCount - 1)] == 1;
	}

	/** 对所有怪物进行命中判定 */
	public final boolean hitMonsters (int x, int y, int width, int height, int damage, int direction,
			FrameAnimation effect) {
		boolean processed = false;
		for (int i = 0; i < sprites.size(); i++) {
			GameScene scene = (GameScene) sprites.elementAt(i);
			if (scene instanceof Creature) {
				// Only the first creature reporting a hit receives the effect; later ones get
				// null. The result is true if any creature was hit.
				if (((Creature) scene).takeHit(x, y, width, height, damage, direction, effect)) {
					effect = null;
					processed = true;
				}
			}
		}
		return processed;
	}

	/**
	 * Triggers are checked in array order; the result is null before loading or when none matches.
	 */
	public final Hitbox findTrigger (int direction, int x, int y, int w, int h) {
		if (!loaded)
			return null;

		Hitbox currentTrigger;
		for (int i = 0; i < triggers.length; i++) {
			currentTrigger = triggers[i];

			if (currentTrigger.matches(direction, x, y, w, h))
				return triggers[i];
		}

		return null;
	}

	public final void setPlayer (GameWorld player) {
		// Swaps the player in the sprite list; passing null only removes the current one.
		sprites.removeElement(this.player);

		this.player = player;
		if (player != null)
			this.sprites.addElement(player);

		sortSprites();
	}

	public final GameWorld getPlayer () {
		return player;
	}

	/**
	 * Needs a player to be set, since adding a monster marks the player active.
	 */
	public final void addMonster (Creature creature) {
		sprites.addElement(creature);
		player.setActive(true);
		sortSprites();
	}

	public final void removeMonster (Creature creature) {
		sprites.removeElement(creature);
		// The player becomes inactive once the last Creature leaves; the removed creature's
		// messages then start as a script on the owning screen.
		if (countMonsters() == 0)
			player.setActive(false);

		owner.startScript(creature.getMessages());
	}

	public final void addEffect (Fireball fireball) {
		sprites.addElement(fireball);
		sortSprites();
	}

	public final void removeEffect (Fireball fireball) {
		sprites.removeElement(fireball);
	}

	private void addNpc (Image image, int col, int row, String path, int moveRange) {
		// The grid cell is converted to pixels, and path and moveRange are passed to the new Npc
		// along with this map.
		sprites.addElement(new Npc(image, toPixelX(col), toPixelY(row), path, moveRange, this));
		sortSprites();
	}

	public final void removeNpc (Npc sprite) {
		sprites.removeElement(sprite);
	}

	/**
	 * Matches NPCs against the pixel origin of the given cell and returns the first one in sprite
	 * order.
	 */
	public final Npc findNpcAt (int col, int row) {
		GameScene scene;
		for (int i = 0; i < sprites.size(); i++) {
			scene = ((GameScene) sprites.elementAt(i));
			if (scene instanceof Npc)
				if (((Npc) scene).isAt(toPixelX(col), toPixelY(row)))
					return (Npc) scene;
		}

		return null;
	}

	public final void resumeSprites() {
		for (int i = 0; i < sprites.size(); i++)
			((GameScene) sprites.elementAt(i)).resume();
	}

	public final void pauseSprites() {
		for (int i = 0; i < sprites.size(); i++)
			((GameScene) sprites.elementAt(i)).pause();
	}

	/** 检测给定玩家所在的位置是否与目标对象能进行互动 */
	public final boolean canInteract (int playerX, int playerY, int playerW, int playerH) {
		// Level 2 matches a 48-pixel span starting at column 6 (x 96) on row 7, unless
		// levelFlags[1] is 2. Level 1 matches 64 pixels from column 31 (x 496) on row 7. Any other
		// level returns false.
		switch (currentLevel) {
		case 2:
			if (levelFlags[1] == 2)
				break;
			if (!Utils.rectsOverlap(playerX, playerW, toPixelX(6), 48))
				break;
			if (!Utils.rectsOverlap(playerY, playerH, toPixelY(7), 16))
				break;
			return true;
		case 1:
			if (!Utils.rectsOverlap(playerX, playerW, toPixelX(31), 64))
				break;
			if (!Utils.rectsOverlap(playerY, playerH, toPixelY(7), 16))
				break;
			return true;
		}
		return false;
	}

	/**
	 * Uses currentLevel and levelFlags to choose triggers and NPCs, adds the SPAWN_DATA monsters
	 * with a type from Utils.randomInt(0, 2), and finally appends the player that loadLevel
	 * removed.
	 */
	private void initLevelEntities() {
		switch (currentLevel) {
		case 0:
			triggers = new Hitbox[] { new Hitbox(1, toPixelX(23), toPixelY(13), 16, 64, 1, 16, 272) };
			addNpc((Image) imageTable.get("/npc_mo_right.png"), 5, 11, "/script_npc_mo.str", 0);
			if (levelFlags[currentLevel] == 1)
				addNpc((Image) imageTable.get("/npc_ling_up.png"), 6, 13, null, 0);
			break;
		case 1:
			// While levelFlags[2] is 1, the third trigger is left out, and two extra NPCs appear
			// if level 1's own flag is 1.
			if (levelFlags[2] == 1) {
				triggers = new Hitbox[] { new Hitbox(0, 0, toPixelY(15), 16, 48, 0, 368, 240),
						new Hitbox(1, toPixelX(41), toPixelY(13), 16, 64, 2, 16, 272) };
				if (levelFlags[currentLevel] == 1) {
					addNpc((Image) imageTable.get("/npc_madam_down.png"), 32, 5, null, 0);
					addNpc((Image) imageTable.get("/npc_ling_up.png"), 32, 7, null, 0);
				}
			} else {
				triggers = new Hitbox[] {
						new Hitbox(0, 0, toPixelY(15), 16, 48, 0, 368, 240),
						new Hitbox(1, toPixelX(41), toPixelY(13), 16, 64, 2, 16, 272),
						new Hitbox(3, toPixelX(21), toPixelY(23), 64, 16, 3, 112, 32)
				};
			}

			addNpc((Image) imageTable.get("/npc_boy_left.png"), 14, 11, "/script_npc_boy.str", 112);
			addNpc((Image) imageTable.get("/npc_lei_down.png"), 10, 11, "/script_npc_lei.str", 0);
			addNpc((Image) imageTable.get("/npc_yu_down.png"), 24, 18, "/script_npc_yu.str", 0);
			break;
		case 2:
			triggers = new Hitbox[] {
					new Hitbox(0, toPixelX(0), toPixelY(15), 16, 32, 1, 656, 240)
			};
			addNpc((Image) imageTable.get("/npc_elder_down.png"), 7, 7, "/script_npc_elder.str", 0);
			break;
		case 3:
			triggers = new Hitbox[] { new Hitbox(2, toPixelX(6), toPixelY(0), 64, 16, 1, 368, 384),
					new Hitbox(1, toPixelX(15), toPixelY(10), 16, 48, 4, 16, 192)
			};
			break;
		case 4:
			triggers = new Hitbox[] {
					new Hitbox(0, toPixelX(0), toPixelY(11), 16, 32, 3, 240, 192),
					new Hitbox(1, toPixelX(19), toPixelY(12), 16, 48, 5, 16, 224)
			};
			break;
		case 5:
			triggers = new Hitbox[] {
					new Hitbox(0, toPixelX(0), toPixelY(11), 16, 32, 4, 304, 224),
					new Hitbox(3, toPixelX(4), toPixelY(19), 32, 16, 6, 80, 32)
			};
			break;
		case 6:
			// The two trigger sets differ only in the sixth argument of the second trigger: 8 when
			// the flag is 0, 7 otherwise.
			if (levelFlags[currentLevel] == 0) {
				triggers = new Hitbox[] { 
						new Hitbox(2, toPixelX(4), toPixelY(2), 32, 16, 5, 80, 304),
						new Hitbox(1, toPixelX(23), toPixelY(7), 16, 32, 8, 16, 155),
						new Hitbox(3, toPixelX(4), toPixelY(23), 32, 16, 6, 80, 32) 
				};
			} else {
				triggers = new Hitbox[] { 
						new Hitbox(2, toPixelX(4), toPixelY(2), 32, 16, 5, 80, 304),
						new Hitbox(1, toPixelX(23), toPixelY(7), 16, 32, 7, 16, 155), 
						new Hitbox(3, toPixelX(4), toPixelY(23), 32, 16, 6, 80, 32)
				};
			}

			// Flags 1 to 3 pick the boss NPC's script; flag 0 adds no boss NPC.
			switch (levelFlags[currentLevel]) {
			case 1:
				addNpc((Image) imageTable.get("/npc_boss_down.png"), 14, 13, "/script_npc_boss_0.str", 0);
				break;
			case 2:
				addNpc((Image) imageTable.get("/npc_boss_down.png"), 14, 13, "/script_npc_boss_1.str", 0);
				break;
			case 3:
				addNpc((Image) imageTable.get("/npc_boss_down.png"), 14, 13, "/script_npc_boss_2.str", 0);
				break;
			}
			break;
		case 7:
			triggers = new Hitbox[] {
					new Hitbox(2, toPixelX(17), toPixelY(0), 32, 16, 7, 288, 368),
					new Hitbox(3, toPixelX(17), toPixelY(23), 32, 16, 7, 288, 32),
					new Hitbox(0, toPixelX(0), toPixelY(8), 16, 32, 6, 368, 139) 
			};

			break;
		case 8:
			triggers = new Hitbox[] {
					new Hitbox(0, toPixelX(0), toPixelY(8), 16, 32, 6, 368, 139),
					new Hitbox(1, toPixelX(23), toPixelY(8), 16, 32, 9, 16, 75)
			};
			break;
		case 9:
			triggers = new Hitbox[] {
					new Hitbox(0, toPixelX(0), toPixelY(2), 16, 32, 8, 368, 155),
					new Hitbox(2, toPixelX(20), toPixelY(16), 48, 16, 10, 464, 496)
			};
			break;
		case 10:
			triggers = new Hitbox[] {
					new Hitbox(3, toPixelX(27), toPixelY(31), 64, 16, 9, 344, 288),
					new Hitbox(2, toPixelX(25), toPixelY(4), 48, 16, 11, 472, 496)
			};
			break;
		case 11:
			triggers = new Hitbox[] {
					new Hitbox(3, toPixelX(27), toPixelY(31), 64, 16, 10, 424, 80),
					new Hitbox(2, toPixelX(3), toPixelY(4), 48, 16, 12, 192, 368)
			};
			break;
		case 12:
			// Level 12 has no triggers, so findTrigger finds nothing there.
			triggers = new Hitbox[] {};

			addMonster(new Creature(4, toPixelX(12), toPixelY(8), "/script_boss_1.str", this, images));
			break;
		}

		// 小怪
		for (int i = 0; i < SPAWN_DATA[currentLevel].length; i++) {
			byte[] spawn = SPAWN_DATA[currentLevel][i];
			addMonster(new Creature(Utils.randomInt(0, 2), toPixelX(spawn[0]), toPixelY(spawn[1]), null, this, images));
		}

		// 重新加入玩家，并按是否有怪物设置其状态
		if (player != null) {
			// Appended without re-sorting, so the player stays last until the next sortSprites
			// call.
			sprites.addElement(player);
			player.setActive(countMonsters() > 0);
		}
	}

	public final Vector getScriptLines() {
		return scriptLines;
	}

	/**
	 * Asks each NPC in sprite order and returns the first non-null message list.
	 */
	public final Vector findDialog(int x, int y, int direction) {
		GameScene scene;
		Vector dialogs;
		for (int i = 0; i < sprites.size(); i++) {
			scene = ((GameScene) sprites.elementAt(i));
			if (scene instanceof Npc) {
				dialogs = ((Npc) scene).getMessagesNear(x, y, direction);
				if (dialogs != null)
					return dialogs;
			}
		}

		return null;
	}

	public final void setLevelFlag (int level, int flag) {
		levelFlags[level] = flag;
	}

	public final int countMonsters() {
		int total = 0;
		for (int i = 0; i < sprites.size(); i++) {
			if (sprites.elementAt(i) instanceof Creature)
				total++;
		}
		return total;
	}

	/**
	 * Must read in exactly the order writeState writes, and needs the player to be set. loadLevel
	 * spawns fresh random monsters, so all Creatures are removed and replaced with the saved ones;
	 * fireballs need no removal because loadLevel emptied the sprite list.
	 */
	public final void readState (DataInputStream in) throws IOException {
		for (int i = 0; i < levelFlags.length; i++)
			levelFlags[i] = in.readInt();

		loadLevel(in.readInt());

		player.load(in);

		for (int i = 0; i < sprites.size();)
			if (sprites.elementAt(i) instanceof Creature)
				sprites.removeElementAt(i); // 移除所有NPC
			else
				i++;

		// NPC
		int npcCount = in.readInt();
		for (int i = 0; i < npcCount; i++)
			addMonster(new Creature(in, this, images));

		// 特效
		int effectCount = in.readInt();
		for (int i = 0; i < effectCount; i++)
			addEffect(new Fireball(in, this, images));

		sortSprites();
	}

	/**
	 * Layout: one int per level flag, the level number, the player's state, the creature count and
	 * records, then the fireball count and records.
	 */
	public final void writeState(DataOutputStream out) throws IOException {
		// 标志
		for (int i = 0; i < levelFlags.length; i++)
			out.writeInt(levelFlags[i]);

		// 地图
		out.writeInt(currentLevel);

		// 人物
		player.writeState(out);

		// NPC
		out.writeInt(countMonsters());
		GameScene scene;
		for (int i = 0; i < sprites.size(); i++)
			if ((scene = (GameScene) sprites.elementAt(i)) instanceof Creature)
				scene.writeState(out);

		// 特效
		int effectCount = 0;
		// Fireballs are counted in a separate pass because their count is written before their
		// records.
		for (int i = 0; i < sprites.size(); i++)
			if (sprites.elementAt(i) instanceof Fireball)
				effectCount++;

		out.writeInt(effectCount);
		for (int i = 0; i < sprites.size(); i++)
			if ((scene = (GameScene) sprites.elementAt(i)) instanceof Fireball)
				scene.writeState(out);
	}

	/** 检测给定的数组中是否包含给定的数值 */
	private static boolean containsTile (byte[] tiles, byte tile) {
		for (int i = 0; i < tiles.length; i++)
			if (tiles[i] == tile)
				return true;

		return false;
	}

	/** 不声明受检异常地重新抛出 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original Throwable, checked or not, is thrown
		// as is; the RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
