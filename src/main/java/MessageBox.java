/*
 * Shows a paged text box. setText splits the text into pages sized to the box. handleKey moves one
 * page forward on each press of game action 4 and clears the text after the last page. paint draws
 * the frame, the current page and a cursor that moves between two heights each time the blink
 * timer runs out.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {
	private int x;
	private int y;
	private int width;
	private int height;

	private Font font;
	private GameCanvas keys;
	private TextPaginator text;

	private int page;

	private boolean cursorVisible;
	private CountdownTimer blinkTimer;
	
	public MessageBox(int screenW, int top, int boxW, int boxH, Font messageFont) {
		this.keys = GameCanvas.getInstance();
		this.blinkTimer = new CountdownTimer(300L);
		this.blinkTimer.resume();

		this.x = 10;
		this.y = top;
		this.width = boxW;
		this.height = 50;

		this.font = messageFont;
	}

	public final void handleKey (int keyCode, boolean pressed) {
		if (!pressed)
			return;

		switch (keys.getGameAction(keyCode)) {
		case 4:
			// Pages count from 1, so with 3 pages the presses go 1→2→3, and a fourth press clears
			// the text, which also makes getPageCount return 0.
			if (page < getPageCount()) {
				page++;
				break;
			}

			// 已是最后一页时关闭对话框
			text = null;
			break;
		}
	}

	public final void paint (Graphics g, Image top, Image cursor) {
		// 绘制对话框背景和边框
		g.setClip(x, y, width, height);
		g.setColor(142, 112, 74);
		g.fillRect(x, y, width, height);
		Resources.drawFrame(g, top, x, y, width, height, 0);

		// 绘制当前页文字和闪烁的翻页提示
		if (text != null) {
			g.setClip(x, y, width, height);
			g.setColor(0xFFFFFF);
			Resources.drawText(g, text.getPage(page), x + 10, y + 5, 1);

			// The timer restarts each time it reaches zero, so the cursor switches between 5 and 7
			// pixels above the bottom once per timer period, but only while text is shown.
			if (blinkTimer.getRemaining() == 0) {
				cursorVisible = !cursorVisible;
				blinkTimer.start();
				blinkTimer.resume();
			}

			GameCanvas.drawRegion(g, cursor, 0, 0, cursor.getWidth(), cursor.getHeight(), 2, x + width - 10,
					y + height - (cursorVisible ? 5 : 7), Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/** 给对话框填充文字 */
	public final void setText (String text) {
		// Pages are laid out in the box minus a 20-pixel width and 15-pixel height margin; null
		// clears the box.
		this.text = text == null ? null : new TextPaginator(text, width - 20, height - 15, font);
		// 从第一页开始
		page = 1;
	}

	/** 返回总页数 */
	public final int getPageCount () {
		if (text == null)
			return 0;

		return text.getPageCount();
	}
}
