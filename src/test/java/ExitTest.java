/*
 * Drives the main menu's exit entry. UP then FIRE puts the menu in state 6, and right soft returns
 * it to state 0. Asking again and pressing left soft shows an image, checked by one pixel's
 * colour, without quitting. Right soft there quits, and no portal message is sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class ExitTest {

	/** Job 7: 退出游戏 asks 确定退出; right soft goes back, left soft shows xjoy.png, whose right soft quits. */
	@Test
	public void exitAsksThenShowsMoreGamesAndQuits() throws Exception {
		MenuScreen menu = Phone.toMenu();
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals("确定退出", 6, Phone.field(menu, "state"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.field(menu, "state"));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("xjoy.png", 0x206080, Phone.pixel(120, 200));
		assertFalse(OnPhone.quit());
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(OnPhone.quit());
		assertFalse("no portal", OnPhone.messages.toString().contains("portal.example"));
	}
}
