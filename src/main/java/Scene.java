/*
 * Base for screens that load in numbered steps, which a runner drives through loadStep and
 * getLoadSteps while painting progress. It then forwards key, visibility and tick events to hooks
 * that do nothing by default.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene {

	public abstract boolean loadStep(int step);

	public abstract int getLoadSteps();

	public abstract void paint(Graphics g);

	/**
	 * Draws a progress bar three quarters of the screen wide, filled with a 1 px inset; total must
	 * not be 0. Example: on a 240 px screen the bar is 180 px, and done=3 of 6 shows 50% with a
	 * fill of 3*178/6 = 89 px.
	 */
	public void paintLoading(Graphics g, int done, int total) {
		GameCanvas screen = GameCanvas.getInstance();
		int width = screen.width - (screen.width >> 2);
		// Clears the screen with whatever colour the caller left set.
		g.fillRect(0, 0, screen.width, screen.height);
		g.setColor(0xeeeeee);
		g.fillRect(screen.centerX - (width >> 1), screen.centerY + 5, width, 6);
		g.setColor(0xa3b8cc);
		g.drawString("载入数据", screen.centerX - (width >> 1), screen.centerY - 5,
				Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(done * 100 / total + "%",
				screen.centerX + (width >> 1), screen.centerY - 5, Graphics.BOTTOM
						| Graphics.RIGHT);
		g.fillRect(screen.centerX - ((width >> 1) - 1), screen.centerY + 6, done
				* (width - 2) / total, 4);
	}

	public void onKeyPressed(int keyCode, boolean pressed) {
	}

	public void onKeyReleased(int keyCode) {
	}

	public void onKeyHeld(int keyCode) {
	}

	public void onShow() {
	}

	public void onHide() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStart() {
	}

	public void onLoaded() {
	}

	public void onTick() {
	}

}
