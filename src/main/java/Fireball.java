/*
 * A moving spell effect that steps through animation frames on a 200 ms countdown and passes a
 * 20x20 box around its position to the tile map's monster hit check. Kinds 0 and 1 hit with damage
 * when leaving frame 0 and jump 16 pixels after each finished cycle. Kind 2 deals no damage, moves
 * 5 pixels on every update and hands a timed frame animation to any monster it touches. The effect
 * removes itself from the map when it hits, runs out of cycles or lands on a blocked cell.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Fireball
implements GameScene
{
	private int posX;
	
	private int posY;
	
	private int damage;
	
	private int direction;
	
	private int kind;
	
	/**
	 * Remaining animation cycles; update decrements it after each last frame and removes the
	 * effect only when it reaches exactly 0.
	 */
	private int shotsLeft;
	
	private int frameIndex;
	
	private int level;
	
	private TileMap world;
	
	private Image[] images;
	
	private CountdownTimer timer;
	
	// animation frame order for each kind
	private static final byte[][] frameTable = {
			{ 0, 1, 2 },
			{ 0, 1, 2 },
			{ 0, 1, 2, 3 }
	};
	
	public Fireball(int x, int y, int direction, int kind, int level,
			TileMap world, Image[] images) {
		this.posX = x;
		this.posY = y;
		this.direction = direction;
		this.kind = kind;
		this.level = level;
		this.world = world;
		this.images = images;
		
		switch (kind) {
		case 0:
			this.damage = 10 * level;
			this.shotsLeft = level;
			break;
			
		// Half the level, rounded up: level 3 gives (3+1)/2 = 2 cycles.
		case 1:
			this.damage = 10 * level;
			this.shotsLeft = (level + 1) / 2;
			break;
			
		// Starting at 0, the first decrement gives -1, so the zero check never fires and this kind
		// ends only on a hit or a blocked cell.
		case 2:
			this.damage = 0;
			this.shotsLeft = 0;
			break;
		}
		
		this.timer = new CountdownTimer(200L);
		this.timer.resume();
	}
	
	public final int getPosX() {
		return posX;
	}
	
	public final int getPosY() {
		return posY;
	}
	
	/**
	 * Reads the fields in the same order writeState writes them; the timer starts again from a
	 * full 200 ms.
	 */
	public Fireball(DataInputStream input, TileMap world, Image[] images)
			throws IOException
	{
		this.world = world;
		this.images = images;
		
		posX = input.readInt();
		posY = input.readInt();
		damage = input.readInt();
		direction = input.readInt();
		kind = input.readInt();
		shotsLeft = input.readInt();
		frameIndex = input.readInt();
		level = input.readInt();
		
		timer = new CountdownTimer(200L);
		timer.resume();
	}
	
	public final void update() {
		if (timer.getRemaining() == 0) {
			if ((kind != 2) && (frameIndex == 0)) {
				world.hitMonsters(posX - 10, posY - 10, 20, 20, damage,
						direction, null);
			}
			
			// On the last frame of the kind's sequence a cycle ends, and the effect either stops
			// or restarts at frame 0.
			if (frameIndex == (frameTable[kind].length - 1)) {
				shotsLeft--;
				if (shotsLeft == 0) {
					world.removeEffect(this);
					
					return;
				}
				
				frameIndex = 0;
				timer.start();
				timer.resume();
				
				if (kind != 2) {
					switch (direction) {
					case 0:
						posX -= 16;
						break;
						
					case 1:
						posX += 16;
						break;
						
					case 2:
						posY -= 16;
						break;
						
					case 3:
						posY += 16;
						break;
					}
					
					if (world.isBlocked(posX, posY)) {
						world.removeEffect(this);
					}
				}
				
				return;
			}
			else {
				timer.start();
				timer.resume();
				frameIndex++;
			}
		}
		
		// Runs on every update, not only when the timer expires.
		if (kind == 2) {
			// Effect duration grows by one second every three levels: level 6 gives (1 + 2) * 1000
			// = 3000.
			FrameAnimation effect = new FrameAnimation(0,
					(1 + (level / 3)) * 1000, images);
			
			if (world.hitMonsters(posX - 10, posY - 10, 20, 20, 0,
					direction, effect))
			{
				world.removeEffect(this);
				
				return;
			}
			
			switch (direction) {
			case 0:
				posX -= 5;
				break;
				
			case 1:
				posX += 5;
				break;
				
			case 2:
				posY -= 5;
				break;
				
			case 3:
				posY += 5;
			}
			
			if (world.isBlocked(posX, posY)) {
				world.removeEffect(this);
			}
		}
	}
	
	public final void paint(Graphics g, int x, int y) {
		// Each kind has one horizontal strip image, starting at index 26.
		Image image = images[26 + kind];
		
		// The strip is split into equal frames, four for kind 2 and three for the others.
		int frameWidth = image.getWidth() / frameTable[kind].length;
		int frameHeight = image.getHeight();
		
		GameCanvas.drawRegion(g, image, frameTable[kind][frameIndex] * frameWidth, 0, frameWidth, frameHeight, 0,
				x, y, Graphics.HCENTER | Graphics.BOTTOM);
	}
	
	public final boolean containsArea(int x, int y, int width, int height) {
		return false;
	}
	
	public final void resume() {
		timer.resume();
	}
	
	public final void pause() {
		timer.pause();
	}
	
	/**
	 * The field order must match the stream constructor.
	 */
	public final void writeState(DataOutputStream state) throws IOException {
		state.writeInt(posX);
		state.writeInt(posY);
		state.writeInt(damage);
		state.writeInt(direction);
		state.writeInt(kind);
		state.writeInt(shotsLeft);
		state.writeInt(frameIndex);
		state.writeInt(level);
	}
}
