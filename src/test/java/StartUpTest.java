/*
 * Runs the start-up sequence and checks each stage in three ways: by sampling one pixel at the
 * screen centre, by reading the saved "audio" record, and by reading static player fields
 * reflectively. The test first follows the splash's own stages, logo to music question to intro.
 * It then waits for the cover and the menu scenes, timing how long the cover stays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class StartUpTest {

	/**
	 * Paints the splash into a fresh 240x320 image and reads the centre pixel at (120,160),
	 * masking off alpha so it compares with plain 0xRRGGBB constants; each call repaints, so it
	 * shows the current stage.
	 */
	static int splashPixel(SplashCanvas splash) {
		Image image = Image.createImage(240, 320);
		splash.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 120, 160, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** Job 1: logo, music question (left soft = on), intro, cover for 2 s, main menu with its music. */
	@Test
	public void startUpShowsLogoAsksForMusicAndReachesTheMenu() throws Exception {
		final SplashCanvas splash = Phone.splash();
		assertEquals("the logo (xingji.png)", 0x203060, splashPixel(splash));
		// The question follows the logo on its own, so the test polls instead of sleeping a fixed
		// time.
		Phone.waitFor("the music question", new Phone.Until() {
			public boolean holds() {
				return splashPixel(splash) == 0x305020;
			}
		});
		splash.keyPressed(Phone.LEFT_SOFT);
		// The record holds a "disabled" boolean, so choosing music on must store false.
		assertFalse("music on is kept as not disabled",
				new DataInputStream(new ByteArrayInputStream(Phone.record("audio"))).readBoolean());
		assertNotNull("xjoy.mid plays", Phone.field(null, SplashCanvas.class, "musicPlayer"));
		assertEquals("the intro (laohuji.png)", 0x604020, splashPixel(splash));

		Phone.waitForScene(CoverScene.class);
		long shown = System.currentTimeMillis();
		assertEquals("the cover", 0x802020, Phone.pixel(120, 160));
		Phone.waitForScene(MenuScreen.class);
		// The time runs from when the cover is first seen to when the menu is seen, so the 1800 to
		// 3000 ms window allows for polling delay on both ends.
		long held = System.currentTimeMillis() - shown;
		assertTrue("the cover stays about 2 s, not " + held, held > 1800 && held < 3000);
		assertEquals("/menu.mid", Phone.field(null, MusicManager.class, "resourcePath"));
		assertNotNull("the menu music plays", Phone.field(null, MusicManager.class, "player"));
	}
}
