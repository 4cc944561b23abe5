import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public interface GameScene
{
	
	int getState();
	
	int getSelection();
	
	boolean containsArea(int x, int y, int width, int height);
	
	void onEnter();
	
	void paint(Graphics graphics, int width, int height);
	
	void onShow();
	
	void onHide();
	
	void writeState(DataOutputStream out)
			throws IOException;
	
}
