import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class on the phone: starts the MIDlet Main in MicroEmulator's Headless mode once
 * in this JVM, then loads the test class through the game's own MIDletClassLoader, so that the
 * test drives the very Main, GameCanvas and scenes the phone started.
 */
public class OnPhone extends BlockJUnit4ClassRunner {

	/** What the phone told its user (platformRequest asks to open a URL here). */
	public static final List<String> messages = new Vector<String>();

	private static MIDletClassLoader loader;

	/** Whether the game's MIDlet has told the phone it is destroyed (the phone then runs its launcher). */
	public static boolean quit() {
		// Once Main is destroyed the phone runs its launcher, so any other current MIDlet means
		// the game quit.
		return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Main");
	}

	public OnPhone(Class<?> test) throws Exception {
		super(load(test.getName()));
	}

	private static synchronized Class<?> load(String name) throws Exception {
		// The phone starts once per JVM; later test classes reuse this loader and so the same
		// running game.
		if (loader == null) {
			Message.addListener(new MessageListener() {
				public void showMessage(int level, String title, String text, Throwable throwable) {
					messages.add(text);
				}
			});
			Headless.main(new String[] {"Main"});
			// The game's classes live in this loader; a test class loaded anywhere else would see
			// its own idle copies of Main and GameCanvas.
			loader = (MIDletClassLoader) MIDletResourceLoader.classLoader;
			// JUnit and this runner stay shared with the test's side
			for (String shared : new String[] {"org.junit.Test", "org.junit.Assert", "org.junit.runner.RunWith",
					"OnPhone"}) {
				loader.disableClassPreporcessing(shared);
			}
			// Lets the game's loader find the test classes themselves.
			loader.addURL(new File("target/test-classes").toURI().toURL());
		}
		return loader.loadClass(name);
	}
}
