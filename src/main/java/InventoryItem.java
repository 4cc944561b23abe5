/*
 * Holds one inventory entry as a type index and a count, and uses the type to index two static
 * tables: a display name split from resource string 5 and an effect label returned on use. Types 0
 * to 2 are equipment, which using never consumes, while every other type loses one per use. save
 * writes type then count as two ints, the same order the stream constructor reads them back in, so
 * the two must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class InventoryItem
{
	private int count;
	private int type;
	/**
	 * Indexed by type, so a type outside 0..6 throws on use; entries 3 to 6 carry a number after
	 * their tag.
	 */
	private static final String[] typeLabels = new String[] { "[EQUIP]", "[EQUIP]", "[EQUIP]", "[RECUPERATE]30", "[RECUPERATE]60", "[RECUPERATE]120", "[RECUPERATE]200" };
	private static final String[] typeNames = Utils.splitText(Resources.getString(5), "/");

	
	public InventoryItem(int t) {
		type = t;
		count = 1;
	}
          
	public InventoryItem(DataInputStream in) throws IOException {
		type=in.readInt();
		count=in.readInt();
	}
	
	public final void setCount(int amount){
		count = amount;
	}
	
	

	/** 返回物品数量. */
	public final int getCount(){
		return count;
	}
	/** 返回物品类型. */
	public final int getType(){
		return type;
	}
	/** 返回物品的名称. */
	public final String getName(){
		return typeNames[type];
	}
	/* 使用物品的操作（非装备品减少物品数量），返回使用效果文本 */
	public final String useItem()
	{
		if(!isEquipment()){
			// Only non-equipment loses one here; the label is returned either way, and no lower
			// bound is applied to count.
			count--;
		}
		
		return typeLabels[type];
	}

	/** 返回是否是装备品. */
	public final boolean isEquipment()
	{
		switch (type)
		{
			case 0:
			case 1:
			case 2:
				return true;
		}
		return false;
	}

	/** 返回物品是否是相同的类型. */
	public final boolean isSameType(InventoryItem item)
	{
		//如果物品是null 或者物品的类型不等于当前物品的类型
		if (item == null || item.type != this.type)
			return false;
		return true;
	}
	
	/** 保存此物品到储存流 */
	public final void save(DataOutputStream out)throws IOException{
		out.writeInt(type);
		out.writeInt(count);
	}
}
