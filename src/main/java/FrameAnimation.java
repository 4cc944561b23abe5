/*
 * Plays a looping sprite-strip animation until a total duration runs out, then reports completion.
 * A 200-tick frame timer steps through a per-animation frame sequence, and a separate duration
 * timer decides whether the last frame wraps back to frame 0. pause, resume and save act on both
 * timers, and the stream constructor reads fields in the order save writes them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation {
	private int animationId;
	private int frameIndex;
	private Image[] images;
	private CountdownTimer frameTimer;
	private CountdownTimer durationTimer;
	/**
	 * Each row is indexed by animationId; its length is both the number of frames cut from the
	 * strip and the last index advance checks for.
	 */
	private static final byte[][] frameSequences=new byte[][]{new byte[]{0,1,2,3},new byte[]{0,1,2},new byte[]{0,1,2},new byte[]{0,1,2}};
	public FrameAnimation(int animationId,int timeout,Image[] images) {
		this.animationId=animationId;
		this.images=images;
		this.frameTimer=new CountdownTimer(200);
		this.durationTimer=new CountdownTimer(timeout);
		this.frameTimer.resume();
		this.durationTimer.resume();
	}
	/**
	 * Returns true only once the last frame is reached with no duration left. Example: a 3-frame
	 * row steps 0→1→2 every 200 ticks, then wraps to 0 while time remains.
	 */
	public final boolean advance() {
		if(this.frameTimer.getRemaining()!=0){
			return false;
		}
		if(this.frameIndex==FrameAnimation.frameSequences[this.animationId].length-1){
			if(this.durationTimer.getRemaining()>0){
				this.frameIndex=0;
				this.frameTimer.start();
				this.frameTimer.resume();
				return false;
			}
			return true;
		}
		this.frameTimer.start();
		this.frameTimer.resume();
		this.frameIndex++;
		return false;
	}
	public final void draw(Graphics g,int x,int y) {
		Image image=this.images[28+this.animationId];
		// Frames are equal slices of one horizontal strip: a 120-pixel strip with 4 frames gives
		// 30-pixel frames, with frame 2 at x=60.
		int frameWidth=image.getWidth()/FrameAnimation.frameSequences[this.animationId].length;
		GameCanvas.drawRegion(g,image,FrameAnimation.frameSequences[this.animationId][this.frameIndex]*frameWidth,0,frameWidth,image.getHeight(),0,x,y,Graphics.BOTTOM | Graphics.HCENTER);
	}
	public final void resume() {
		this.frameTimer.resume();
		this.durationTimer.resume();
	}
	public final void pause() {
		this.frameTimer.pause();
		this.durationTimer.pause();
	}
	public final void save(DataOutputStream dos) throws IOException {
		dos.writeInt(this.animationId);
		dos.writeInt(this.frameIndex);
		dos.writeLong(this.durationTimer.getRemaining());
	}
	/**
	 * The frame timer is not saved, so a restored animation restarts its current frame at the full
	 * 200.
	 */
	public FrameAnimation(DataInputStream dis,Image[] images) throws IOException {
		this.images=images;
		this.animationId=dis.readInt();
		this.frameIndex=dis.readInt();
		this.frameTimer=new CountdownTimer(200);
		this.durationTimer=new CountdownTimer(dis.readLong());
		this.frameTimer.resume();
		this.durationTimer.resume();
	}
}
