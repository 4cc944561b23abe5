/*
 * A map character that either stands still or paces horizontally within moveRange pixels of its
 * start, optionally holding dialogue lines read from a text resource. update advances the walk on
 * a timer, turning around when TileMap.checkCollision returns 1 for the next step or when offsetX
 * reaches an end of the range; paint then cuts a frame from a three-frame strip and picks its
 * transform from the walking direction. getMessagesNear returns a copy of the lines when the asker
 * faces the character within 40 pixels and marks it to turn toward them. resume, pause and
 * writeState do nothing.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Npc implements GameScene
{
	/**
	 * Frame order through the three-frame strip, cycling 1, 0, 2, 0 so frame 0 shows between the
	 * two side frames.
	 */
	private static final byte[] frameSequence = new byte[] { 1, 0, 2, 0 };
	/**
	 * Offsets from the feet point as x, y, width, height: a 26 by 26 box centred on x and standing
	 * above y.
	 */
	private static final int[] hitBox = new int[] { -13, -26, 26, 26 };
	private int x;
	private int y;
	private int frameIndex;
	private int moveRange;
	private int offsetX;
	private int speed;
	private boolean bounced;
	private TileMap world;
	private Image image;
	private Vector messages;
	private CountdownTimer timer;

	public Npc(Image image, int x, int y, String messagePath, int moveRange, TileMap world)
	{
		this.image = image;
		this.x = x;
		this.y = y;
		this.moveRange = moveRange;
		this.world = world;
		if (moveRange != 0)
		{
			// Only moving characters get a timer, so update tests moveRange before touching it.
			timer = new CountdownTimer(200);
			timer.resume();
			speed = 3;
		}
		if (messagePath != null)
		{
			messages = new Vector();
			try
			{
				TextResource text = new TextResource(messagePath);
				for (int i = 0; i < text.size(); i++)
					messages.addElement(text.get(i));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/** 返回当前角色的位置是否在指定的位置. */
	public final boolean isAt(int cellX, int cellY)
	{
		return (x == cellX && y == cellY);
	}
	/** 返回当前角色含移动偏移的横坐标. */
	public final int getPosX()
	{
		return x + offsetX;
	}
	/** 返回当前角色的纵坐标. */
	public final int getPosY()
	{
		return y;
	}
	/** 设置角色的图片对象. */
	public final void setImage(Image image)
	{
		this.image = image;
	}
	/** 检测当前角色是否与指定的矩形范围重叠. */
	public final boolean containsArea(int px, int py, int width, int height)
	{
		// Each axis is checked with rectsOverlap; e.g. at x + offsetX = 100 the box spans 87..113,
		// so a test rectangle starting at 110 overlaps.
		return (Utils.rectsOverlap(px, width, x + offsetX + hitBox[0], hitBox[2]) && Utils.rectsOverlap(py, height, y + hitBox[1], hitBox[3]));
	}

	/**
	 * 更新状态.
	 * 角色帧图循环变化[左中右中],角色自动移动位置(左，右)[moveRange]个像素.
	 */
	public final void update()
	{
		//不反转[反转:从左到右]
		bounced = false;
		//如果不移动或定时未到,则返回
		if (moveRange == 0 || timer.getRemaining() != 0L)
			return;
		//重置定时器
		timer.start();
		// Each timer expiry advances one frame and moves speed pixels.
		timer.resume();
		//帧序号循环变化
		frameIndex = (frameIndex + 1) % frameSequence.length;
		//向左移动
		if (speed < 0)
		{
			//检测碰撞后
			if (world.checkCollision(x + offsetX + hitBox[0] - Math.abs(speed), y + hitBox[1], hitBox[2], hitBox[3], this) == 1)
				//反转
				speed=-speed;
		}
		else if (world.checkCollision(x + offsetX + hitBox[0] + Math.abs(speed), y + hitBox[1], hitBox[2], hitBox[3], this) == 1)
			speed = -speed;
		//如果moveRange小于0,即向左移动
		if (moveRange < 0)
		{
			//当移动距离超过moveRange时,向右移动
			if (offsetX <= moveRange)
				//反转，向右移动
				speed = Math.abs(speed);
			else if (offsetX >= 0)
				//反转，向左移动
				speed = -Math.abs(speed);
		}
		//向右移动的范围
		else
		{
			// For a positive range offsetX walks 0..moveRange; e.g. moveRange 30 and speed 3 go
			// right until offsetX reaches 30, then back. This clamp runs after the collision
			// check, so at the range ends it decides the direction.
			if (offsetX <= 0)
				speed = Math.abs(speed);
			else if (offsetX >= moveRange)
				speed = -Math.abs(speed);
		}
		//移动像素[左：负数，右：正数]
		offsetX += speed;
	}

	/**
	 * 绘制画面.
	 * 在指定位置绘制角色的当前帧图片。
	 */
	public final void paint(Graphics g, int x, int y)
	{
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
		//如果移动范围是0,没有左右移动
		if (moveRange == 0)
			//如此,无需特殊图像裁剪
			GameCanvas.drawRegion(g, image, 0, 0, imgWidth, imgHeight, 0, x, y, Graphics.BOTTOM | Graphics.HCENTER);
		else
		{
			//裁剪
			int frameWidth = imgWidth / 3;
			// Transform 1 is chosen while speed is positive; after getMessagesNear sets bounced
			// the choice is inverted until the next update clears it.
			int transform = 0;
			if (!bounced)
				transform = (speed > 0) ? 1 : 0;
			else
				transform = (speed < 0) ? 1 : 0;
			//绘制图片
			GameCanvas.drawRegion(g, image, (frameSequence[frameIndex]) * frameWidth, 0, frameWidth, imgHeight, transform, x, y, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public final void resume()
	{
	}

	public final void pause()
	{
	}

	/**
	 * 获取于游戏人机对话的内容.
	 * @param cellX 对话者的横坐标.
	 * @param cellY 对话者的纵坐标.
	 * @param direction 对话者的朝向.
	 * @return 游戏人机对话的内容,不在范围内时为null.
	 */
	public final Vector getMessagesNear(int cellX, int cellY, int direction)
	{
		Vector retVector = null;
		//如果当前角色消息非空
		if (messages != null)
		{
			//判断是否属于当前方向的一个角色
			boolean inDirection = false;
			switch (direction)
			{
				case 0:
					// Direction 0 accepts a character with smaller x than cellX, 1 larger x, 2
					// smaller y, 3 larger y, using the current walking position.
					inDirection = (x + offsetX < cellX);
					break;
				case 1:
					inDirection = (x + offsetX > cellX);
					break;
				case 2:
					inDirection = (y < cellY);
					break;
				case 3:
					inDirection = (y > cellY);
					break;
			}
			if (!inDirection)
				return retVector;
			//判断当前角色是否在指定的范围内
			int dx = x + offsetX - cellX;
			int dy = y - cellY;
			//40*40
			if ((dx * dx + dy * dy < 1600))
			{
				retVector = new Vector();
				for (int i = 0; i < messages.size(); i++)
					retVector.addElement(messages.elementAt(i));
				// Sequence entry 1 is frame 0, the middle image.
				frameIndex = 1;
				// bounced is set when the character is walking away from the asker, so paint flips
				// it to face them.
				if (speed > 0 && x + offsetX > cellX || speed < 0 && x + offsetX < cellX)
					bounced = true;
				return retVector;
			}
		}
		return retVector;
	}

	public final void writeState(DataOutputStream dos)
	{
	}
}
