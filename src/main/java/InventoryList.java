/*
 * Holds a scrolling list of inventory items, shown a fixed number of rows at a time. The selected
 * item sits at index cursor + scrollOffset, where cursor is the row within the visible window, and
 * the move methods keep that index inside the list. Using an item passes equip and heal results to
 * the GameWorld handler set through setHandler, and render asks that handler for the current
 * weapon. State is saved and restored as four ints, a count and then the items, in that order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class InventoryList
{
	
	private int visibleRows;
	private int lineHeight;
	private Vector items;
	private int scrollOffset;
	private int cursor;
	private GameWorld handler;
	
	public InventoryList(int height, Font font)
	{
		this.lineHeight = font.getHeight() + 5;
		// A height of 100 with a 15-pixel font gives a line height of 20 and 5 visible rows; at
		// least one row is always kept.
		this.visibleRows = Math.max(1, height / this.lineHeight);
		this.items = new Vector();
	}
	
	public final void setHandler(GameWorld handler)
	{
		this.handler = handler;
	}
	
	public final void moveUp()
	{
		if (this.cursor + this.scrollOffset > 0)
		{
			if (this.cursor > 0)
			{
				this.cursor--;
			}
			else this.scrollOffset--;
		}
	}
	
	public final void moveDown()
	{
		// The cursor moves down until it reaches the last visible row, after which the window
		// scrolls instead.
		if (this.cursor + this.scrollOffset < this.items.size() - 1)
		{
			if (this.cursor < this.visibleRows - 1)
			{
				this.cursor++;
			}
			else this.scrollOffset++;
		}
	}
	
	public final void useSelected()
	{
		String result;
		if (this.items.size() > 0)
		{
			InventoryItem selectedItem = (InventoryItem) this.items.elementAt(this.cursor + this.scrollOffset);
			if ((result = selectedItem.useItem()).equals("[EQUIP]"))
			{
				this.handler.setWeapon(selectedItem);
			}
			else if (result.startsWith("[RECUPERATE]"))
			{
				// the text after the keyword is the amount to heal
				result = result.substring("[RECUPERATE]".length());
				this.handler.heal(Integer.parseInt(result));
			}
			// Before a used-up item is removed, the cursor or offset is shifted so the selection
			// still lands on a real row: removing the last item steps back by one, and a window
			// that would show an empty bottom row scrolls up while the cursor moves down to keep
			// the same index.
			if (selectedItem.getCount() == 0)
			{
				if (this.cursor + this.scrollOffset == this.items.size() - 1)
				{
					if (this.scrollOffset > 0)
					{
						this.scrollOffset--;
					}
					else if (this.cursor > 0) this.cursor--;
				}
				else if (this.items.size() - this.scrollOffset == this.visibleRows &&
										this.scrollOffset > 0)
				{
					this.scrollOffset--;
					this.cursor++;
				}
				this.items.removeElement(selectedItem);
			}
		}
	}
	
	public final void render(Graphics graphics, int x, int y)
	{
		for (int i = 0; i < this.visibleRows; i++)
		{
			if (i + this.scrollOffset < this.items.size())
			{
				if (i == this.cursor)
				{
					graphics.setColor(0xff0000);
				}
				else graphics.setColor(0xffffff);
				InventoryItem item = (InventoryItem) this.items.elementAt(i + this.scrollOffset);
				GameCanvas.drawText(graphics, 0, item.getName() +
															(item.isEquipment() ? (item.isSameType(this.handler.getWeapon()) ? "（已装备）" : "") :
																									"（" + item.getCount() + "个）"), 10, 100 + this.lineHeight * i, Graphics.TOP | Graphics.LEFT);
			}
			else break;
		}
	}
	
	public final void addItem(InventoryItem newItem)
	{
		for (int i = 0; i < this.items.size(); i++)
		{
			InventoryItem existingItem = (InventoryItem) this.items.elementAt(i);
			if (existingItem.isSameType(newItem))
			{
				// Matching items are merged into one entry whose count stops at 99; further copies
				// are dropped.
				if (existingItem.getCount() < 99)
				{
					existingItem.setCount(existingItem.getCount() + 1);
				}
				return;
			}
		}
		this.items.addElement(newItem);
	}
	
	public final void readState(DataInputStream in)
			throws IOException
	{
		// Fields must be read in the order writeState writes them; the items are appended to
		// whatever the list already holds.
		this.cursor = in.readInt();
		this.scrollOffset = in.readInt();
		this.lineHeight = in.readInt();
		this.visibleRows = in.readInt();
		
		int count = in.readInt();
		
		for (int i = 0; i < count; i++)
		{
			this.items.addElement(new InventoryItem(in));
		}
	}
	
	public final void writeState(DataOutputStream out)
			throws IOException
	{
		out.writeInt(this.cursor);
		out.writeInt(this.scrollOffset);
		out.writeInt(this.lineHeight);
		out.writeInt(this.visibleRows);
		
		out.writeInt(this.items.size());
		for (int i = 0; i < this.items.size(); i++)
		{
			((InventoryItem) this.items.elementAt(i)).save(out);
		}
	}
	
}
