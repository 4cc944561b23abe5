/*
 * Moves the main-menu cursor to item 3 and checks the game is still running. FIRE then hands the
 * portal address to the phone and quits. The wait times out after 20 seconds, and the loop's
 * running flag is cleared.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class MoreGamesTest {

	/** Job 6: 更多精彩游戏 hands the portal address to the phone and quits. */
	@Test
	public void moreGamesOpensThePortalAndQuits() throws Exception {
		MenuScreen menu = Phone.toMenu();
		Phone.select(menu, 3);
		assertFalse(OnPhone.quit());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the portal address", new Phone.Until() {
			public boolean holds() {
				return OnPhone.messages.toString().contains("http://portal.example/gamecms/go/jpgd");
			}
		});
		assertTrue(OnPhone.quit());
		assertFalse("the game loop ends", Phone.canvas().isRunning());
	}
}
