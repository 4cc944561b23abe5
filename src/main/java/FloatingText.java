/*
 * A coloured label that drifts upward by speed pixels every 100 ms tick while drawn at a fixed
 * anchor. The owner calls isExpired once per update both to move it and to learn when to drop it.
 * Its timer is not saved, so a restored label starts a fresh tick.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class FloatingText {
	
	private String text;
    private int color;
    private int size;
    private int offsetY;
    private int speed;
    private CountdownTimer timer;

    public FloatingText(String text, int color, int fontsize, int speed){
        this.text = text;
        this.color = color;
        this.size = fontsize;
        this.speed = speed;
        this.timer = new CountdownTimer(100);
        this.timer.resume();
    }
    
    public FloatingText(DataInputStream dataIn) throws IOException{
        this.text = dataIn.readUTF();
        this.color = dataIn.readInt();
        this.size = dataIn.readInt();
        this.offsetY = dataIn.readInt();
        this.speed = dataIn.readInt();
        this.timer = new CountdownTimer(100);
        this.timer.resume();
    }
	
	/**
	 * Moves the text and tests it in one call. Example with size 12 and speed 3: offsetY goes 0,
	 * -3, -6, -9, -12, -15, and only the check after -15 < -12 returns true.
	 */
	public final boolean isExpired(){
		if (timer.getRemaining() == 0){
            if (offsetY < -size) return true;
            timer.start();
            timer.resume();
            offsetY -= speed;
        }
		return false;
	}
	
	public final void render(Graphics g, int sx, int sy){
		g.setColor(color);
        GameCanvas.drawText(g, 0, text, sx, sy + offsetY, Graphics.BASELINE | Graphics.HCENTER);
    }
	
	public final void resume(){
        timer.resume();
    }
	
	public final void pause(){
        timer.pause();
    }
	
	public final void writeState(DataOutputStream dataOut) throws IOException{
		dataOut.writeUTF(text);
		dataOut.writeInt(color);
		dataOut.writeInt(size);
		dataOut.writeInt(offsetY);
		dataOut.writeInt(speed);
	}
	
}
