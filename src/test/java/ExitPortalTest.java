import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class ExitPortalTest {

	/** On the more-games screen after 退出游戏, left soft hands the portal address to the phone and quits. */
	@Test
	public void moreGamesScreenLeftSoftOpensThePortalAndQuits() throws Exception {
		Phone.toMenu();
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		// The first left soft confirms 退出游戏 and shows the more-games screen; the second one opens
		// the portal.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the portal address", new Phone.Until() {
			public boolean holds() {
				return OnPhone.messages.toString().contains("http://portal.example/gamecms/go/jpgd");
			}
		});
		assertTrue(OnPhone.quit());
	}
}
