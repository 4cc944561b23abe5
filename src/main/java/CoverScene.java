import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen intro showing the cover frames.
 *
 * The scene switches frames automatically using {@link CountdownTimer}
 * and can also advance to the next frame when a key is pressed. After
 * the final frame, control is transferred to the menu screen.
 */ 
public final class CoverScene extends Scene {
    // Loaded cover frames for the intro.
    private Image[] images;
    // Resource paths for the cover frames.
    private String[] imagePaths;
    // Index of the frame currently shown on screen.
    private int frameIndex;
    // Automatic advance timer for the cover scene.
    private CountdownTimer timer;
    // Active canvas/view receiving the scene output.
    private final GameCanvas view;
    
    /**
     * Creates the cover scene and binds it to the active canvas.
     */
    public CoverScene() {
        // The canvas is a shared single instance, so this scene draws into the same view as every
        // other scene.
        view = GameCanvas.getInstance();
    }

    /**
     * Sets up the cover-frame resource paths, image slots and timer.
     */
    public final void onStart() {
        imagePaths = new String[] {
            "/cover.png"
        };
        // One image slot per path, so getLoadSteps and the indexes passed to loadStep always match
        // the path list.
        images = new Image[imagePaths.length];
        // The timer is only started once loading ends, in onLoaded, so frames do not auto-advance
        // while images load.
        timer = new CountdownTimer(2000);
    }

    /**
     * Releases cover data and transfers control to the menu screen.
     */
    public final void onLoaded() {
        // Paths are needed only by loadStep, so loadStep must not run again after this point.
        imagePaths = null;
        timer.start();
        timer.resume();
        view.repaint();
        // The menu is only queued here; finishScene in advance is what leaves the cover after the
        // last frame.
        view.setNextScene(new MenuScreen());
    }

    /**
     * Returns the number of loadable cover images.
     */
    public final int getLoadSteps() {
        return images.length;
    }

    /**
     * Loads one cover image.
     */
    public final boolean loadStep(int imageIndex) {
        try {
            images[imageIndex] = Resources.loadImage(imagePaths[imageIndex]);
            return true;
        } catch (IOException e) {
            view.showError(e, getClass().getName());
            // The error is shown before false is returned, so the caller only has to stop loading.
            return false;
        }
    }

    /**
     * Draws the current cover frame centered on the screen.
     */
    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        // Clearing to white first keeps a smaller frame from leaving the previous frame visible
        // around it.
        g.fillRect(0, 0, view.width, view.height);
        g.drawImage(images[frameIndex], view.centerX, view.centerY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * No loading overlay is needed for this screen.
     */
    public final void paintLoading(Graphics g, int w, int h) {
    }

    /**
     * Advances to the next cover frame when the timer expires.
     */
    public final void onTick() {
        if (timer.getRemaining() == 0) {
            advance();
        }
    }

    /**
     * Allows a key press to advance the intro immediately.
     */
    public final void onKeyPressed(int keyCode, boolean pressed) {
        // Only presses count, not releases, and either raw key code 131072 or game action 1 skips
        // ahead.
        if (pressed && (keyCode == 131072 || view.getGameAction(keyCode) == 1)) {
            advance();
        }
    }

    /**
     * Pauses the intro timer.
     */
    public final void onPause() {
        timer.pause();
    }

    /**
     * Resumes the intro timer.
     */
    public final void onResume() {
        timer.resume();
    }

    /**
     * Pauses the game canvas.
     */
    public final void onHide() {
        view.pause();
    }

    /**
     * Resumes the game canvas.
     */
    public final void onShow() {
        view.resume();
    }
    
    private void advance() {
        // Restarting the timer on every advance, including key skips, gives each frame a full
        // interval.
        timer.start();
        timer.resume();
        // Any advance on the last frame ends the scene instead of indexing past the array; with
        // one path, the first advance ends it.
        if (frameIndex < images.length - 1) {
            ++frameIndex;
            view.repaint();
        } else {
            view.finishScene();
        }
    }
}
