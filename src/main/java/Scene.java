import javax.microedition.lcdui.Graphics;

public abstract class Scene {

	public abstract boolean handleKey(int keyCode);

	public abstract int getResult();

	public abstract void paint(Graphics g);

	public void paintLoading(Graphics g, int percent, int maxPercent) {
		GameCanvas screen = GameCanvas.getInstance();
		int width = screen.width - (screen.width >> 2);
		g.fillRect(0, 0, screen.width, screen.height);
		g.setColor(0xeeeeee);
		g.fillRect(screen.centerX - (width >> 1), screen.centerY + 5, width, 6);
		g.setColor(0xa3b8cc);
		g.drawString("载入数据", screen.centerX - (width >> 1), screen.centerY - 5,
				Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(percent * 100 / maxPercent + "%",
				screen.centerX + (width >> 1), screen.centerY - 5, Graphics.BOTTOM
						| Graphics.RIGHT);
		g.fillRect(screen.centerX - ((width >> 1) - 1), screen.centerY + 6, percent
				* (width - 2) / maxPercent, 4);
	}

	public void onFocusChanged(int direction, boolean visible) {
	}

	public void onKeyPressed(int keyCode) {
	}

	public void onKeyReleased(int keyCode) {
	}

	public void onShow() {
	}

	public void onHide() {
	}

	public void onEnter() {
	}

	public void onLeave() {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onTick() {
	}

}
