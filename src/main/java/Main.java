/*
 * Entry point that creates the single 240x320 game canvas, starts it with sound on and shows a
 * splash canvas first; startLevel installs the cover scene and resumes the canvas, while pause and
 * destroy are forwarded to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point and root display owner.
 */
public final class Main extends MIDlet{
    private GameCanvas gameView;
    
    /**
     * Static reference that lets other code reach this object, e.g. to call startLevel.
     */
    static Main instance;
    private static Display display;

    public Main() {
        instance = this;
        display = Display.getDisplay(this);
        gameView = GameCanvas.create(this, 240, 320, -6, -7);
        gameView.setFullScreen(true);
        gameView.setSoundEnabled(true);
        gameView.start();
        // The splash canvas is shown instead of the game canvas here.
        display.setCurrent(new SplashCanvas(240, 320));        
    }

    protected final void startApp() {
    }
    
    public final void startLevel() {
        gameView.setScene(new CoverScene());
        gameView.start();
        gameView.resume();
    }

    protected final void pauseApp() {
        gameView.pause();
    }

    protected final void destroyApp(boolean unconditional) {
        gameView.shutdown();
    }
}
