/*
 * Declares what each scene object must offer: a position, an area overlap test, a per-tick update,
 * painting at an offset, pause and resume, and writing its state.
 */
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public interface GameScene
{
	
	int getPosX();
	
	int getPosY();
	
	boolean containsArea(int x, int y, int width, int height);
	
	void update();
	
	void paint(Graphics graphics, int x, int y);
	
	void resume();
	
	void pause();
	
	void writeState(DataOutputStream out)
			throws IOException;
	
}
