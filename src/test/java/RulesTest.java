import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class RulesTest {

	/** Lines break before they grow wider than the width, and at "\n"; an empty line right after a full one is dropped. */
	@Test
	public void wrapTextBreaksAtTheWidthAndAtNewLines() throws Exception {
		Font font = Resources.font;
		String text = Resources.getString(0);
		String[] lines = Utils.wrapText(text, 100, font);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			// Strictly less: a line exactly as wide as the width would already have broken.
			assertTrue(lines[i], font.stringWidth(lines[i]) < 100);
			joined.append(lines[i]);
		}
		// Wrapping removes only the "\n"s; no other character is lost or added.
		assertEquals(text.replace("\n", ""), joined.toString());
		// Two newlines in a row keep their empty line when the line before them is not full.
		assertArrayEquals(new String[] {"ab", "", "c"}, Utils.wrapText("ab\n\nc", 100, font));
		String full = "";
		// Builds the longest run of 一 still narrower than 100, so its newline follows a full line
		// and adds no empty one.
		while (font.stringWidth(full + "一") < 100) {
			full += "一";
		}
		assertArrayEquals(new String[] {full, "二"}, Utils.wrapText(full + "\n二", 100, font));
	}

	@Test
	public void splitTextKeepsEmptyParts() {
		// Trailing empty parts are kept: four separators give five parts.
		assertArrayEquals(new String[] {"a", "b", "", "c", ""}, Utils.splitText("a/b//c/", "/"));
		assertArrayEquals(new String[] {"abc"}, Utils.splitText("abc", "/"));
		// A separator of several characters is matched whole.
		assertArrayEquals(new String[] {"a", "b"}, Utils.splitText("a::b", "::"));
	}

	/** Pages hold height / font height lines, the last one the rest; too low a page or a page past the end is refused. */
	@Test
	public void paginatorPagesAndItsTwoErrors() throws Exception {
		Font font = Resources.font;
		// Pages two lines high: five lines make 2 + 2 + 1 = 3 pages, numbered from 1.
		TextPaginator book = new TextPaginator("1\n2\n3\n4\n5", 200, font.getHeight() * 2, font);
		assertEquals(3, book.getPageCount());
		assertArrayEquals(new String[] {"3", "4"}, book.getPage(2));
		assertArrayEquals(new String[] {"5"}, book.getPage(3));
		// Empty text still makes one page.
		assertEquals(1, new TextPaginator("", 200, 100, font).getPageCount());
		try {
			new TextPaginator("1", 200, font.getHeight() - 1, font);
			fail("a page lower than a line");
		} catch (IllegalArgumentException expected) {
		}
		try {
			book.getPage(4);
			fail("a page past the end");
		} catch (IllegalArgumentException expected) {
		}
	}

	/** The string table read one string at a time gives what reading it whole gives. */
	@Test
	public void eachStringOfTheTableReadsAlone() throws Exception {
		TextResource table = new TextResource("/text.str");
		assertEquals(6, table.size());
		for (int i = 0; i < table.size(); i++) {
			// readString gets a new stream each time and must find string i from the start.
			assertEquals(table.get(i), TextResource.readString("".getClass().getResourceAsStream("/text.str"), i));
		}
		assertEquals(11, Utils.splitText(Resources.getString(3), "/").length);
		assertEquals(7, Utils.splitText(Resources.getString(5), "/").length);
	}

	/** A CountdownTimer counts down only after resume(); start() and pause() hold it. */
	@Test
	public void countdownRunsOnlyWhileResumed() throws Exception {
		CountdownTimer timer = new CountdownTimer(300);
		// The 100 ms before resume() must not count.
		Thread.sleep(100);
		assertEquals("held from the start", 300, timer.getRemaining());
		timer.resume();
		Thread.sleep(100);
		long left = timer.getRemaining();
		// 300 - 100 = 200 expected, with slack for sleep timing.
		assertTrue("left " + left, left < 250 && left > 100);
		timer.pause();
		Thread.sleep(100);
		assertEquals("held again", left, timer.getRemaining(), 10);
		timer.resume();
		Thread.sleep(300);
		// 300 ms is more than was left, so the timer stops at 0 and never goes below it.
		assertEquals(0, timer.getRemaining());
	}

	/** Items of a kind stack up to 99; a used-up item leaves the list and the cursor and scroll follow. */
	@Test
	public void itemsStackAndUsedUpOnesLeaveTheList() throws Exception {
		// Room for three rows of font height plus 5, so five items need scrolling.
		InventoryList list = new InventoryList((Resources.font.getHeight() + 5) * 3, Resources.font);
		GameWorld hero = Phone.hero(Phone.newGame());
		list.setHandler(hero);
		for (int type : new int[] {0, 3, 4, 5, 6}) {
			list.addItem(new InventoryItem(type));
		}
		// 120 more of type 3 on top of the first still make a single stack, capped at 99.
		for (int i = 0; i < 120; i++) {
			list.addItem(new InventoryItem(3));
		}
		Vector<?> items = (Vector<?>) Phone.field(list, "items");
		assertEquals(99, ((InventoryItem) items.elementAt(1)).getCount());
		for (int i = 0; i < 5; i++) {
			list.moveDown();
		}
		// The selected item is at cursor + scroll; with four items left after the removal, scroll
		// can be at most 1, so "2,1,6" still points at index 3.
		list.moveUp();
		list.useSelected();
		assertEquals("a middle one gone: the next one selected", "2,1,6", where(list));
		list.useSelected();
		assertEquals("the last one gone, scrolled: scroll back", "2,0,4", where(list));
		list.useSelected();
		assertEquals("the last one gone: the cursor moves up", "1,0,3", where(list));
		InventoryList one = new InventoryList(100, Resources.font);
		one.setHandler(hero);
		one.addItem(new InventoryItem(3));
		one.useSelected();
		// A list emptied and filled again starts at row 0 with no scroll.
		one.addItem(new InventoryItem(3));
		assertEquals("the only one gone, then a new one", "0,0,3", where(one));
	}

	/** The cursor, the scroll and the type of the selected item. */
	static String where(InventoryList list) throws Exception {
		int cursor = ((Integer) Phone.field(list, "cursor")).intValue();
		int scroll = ((Integer) Phone.field(list, "scrollOffset")).intValue();
		Vector<?> items = (Vector<?>) Phone.field(list, "items");
		return cursor + "," + scroll + "," + ((InventoryItem) items.elementAt(cursor + scroll)).getType();
	}
}
