import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * 工具类，用于文本处理，产生随机数等.
 */

public final class Utils
{
	private static final Random random;

	private Utils()
	{
	}

	/**
	 * 静态字段：Random 随机数产生器.
	 */
	static
	{
		random = new Random();
	}

	/**
	 * 将整段文本拆分成若干行字符串.该方法一般用于字符在一段文本中超出一屏幕时将文本转化成分行字符串.
	 * @param text 整段文本.
	 * @param width 文本每一行的最大像素宽度.
	 * @param f 文本所用的字体.
	 * @return 分行后的文本字符串.
	 */
	public static String[] wrapText(String text, int width, Font f)
	{
		//预设文本对象
		Vector result = new Vector();
		//预设换行标记为<code>false</code>(不换行)
		boolean needBreak = false;
		//预设字体常量
		if (f == null)
			f = GameCanvas.defaultFont;
		//文本当前处理位置,文本每个字符的像素宽度
		int p0 = 0, p1 = 0;
		//字符长度
		int length = text.length();
		//逐字叠加,直至超过给定像素宽度width
		while (p0 < length)
		{
			//叠加一个字符到下一个像素位置处理
			p1++;
			//如果尚未达到width极限
			if (p0 + p1 < length && f.substringWidth(text, p0, p1+1) < width)
				//继续叠加
				continue;
			//插入一段字符
			p1 = (length - p0) > p1 ? (p0 + p1) : length;
			//文本是否有返回符"\n"
			String s;
			int index;
			// A chunk grows until it reaches the pixel width or the end of the text. If it holds a
			// '\n', it is cut there and the next chunk starts after that character.
			if ((index = (s = text.substring(p0, p1)).indexOf('\n')) == -1)
			{
				//没有返回符
				//设置换行标志<code>true</code>(换行)
				needBreak = true;
				//合并进文本
				result.addElement(s);
			}
			else
			{
				//有返回符
				//从返回符开始重新处理
				p1 = (p1 - (s.length() - index)) + 1;
				//得到实际的文本长度
				s = s.substring(0, index);
				//如果此行文本字符数为<code>0</code>,则不换行
				if (needBreak && s.length() == 0)
					needBreak = false;
				else
				{
					//否则，重建文本长度，换行,并将处理完的文本合并进文本
					needBreak = false;
					// An empty line is dropped only when it directly follows a width-wrapped line,
					// so a '\n' that lands at a wrap point adds no blank line.
					result.addElement(s);
				}
			}
			p0 = p1;
			p1 = 0;
		}
		//得到换行的文本字符串
		String[] retValue = new String[result.size()];
		//将Vector对象转化成数组对象
		result.copyInto(retValue);
		return retValue;
	}

	/**
	 * 文本拆分,根据指定的分隔符<code>divider</code>将<code>content</code>文本拆分成字符串数组.
	 * @param content 整段文本.
	 * @param divider 文本分隔符<code>String</code>类型.
	 * @return 字符串数组.
	 */
	public static String[] splitText(String content, String divider)
	{
		//字符串数组矢量
		Vector texts = new Vector();
		//初始位置
		int first = 0, last;
		//执行文本的拆分工作直到文本结束
		//当最后一个字符后不再有分隔符时,将不再继续此循环
		while ((last = content.indexOf(divider, first)) != -1)
		{
			//按分隔符拆分字符串
			texts.addElement(content.substring(first, last));
			//重置初始位置
			first = last + divider.length();
		}
		//合并最后一个字符串
		texts.addElement(content.substring(first));
		//转化成静态字符串数组
		String[] retStrings = new String[texts.size()];
		// The result always has at least one element. Empty content gives {""}, "a//b" gives
		// {"a","","b"}, and a trailing divider gives a trailing "".
		texts.copyInto(retStrings);
		return retStrings;
	}

	/**
	 * 检测两条一维线段是否重叠.
	 * 若两个一维线段相交，则必然满足以下条件中的一个：
	 * 1条件 AO大于等于VO并且小于等于VE；
	 * or 2条件 VO大于等于AO并且小于等于AE。
	 * 当然，AO，AE,分别表示线段A的起点（或称原点）和终点，
	 * VO，VE则表示线段V的起点（或称原点）和终点。
	 * @param start1 线段1的起始位置.
	 * @param length1 线段1的长度.
	 * @param start2 线段2的起始位置.
	 * @param length2 线段2的长度.
	 * @return 是否有重叠.
	 */
	public static boolean rectsOverlap(int start1, int length1, int start2, int length2)
	{
		if (start1 <= start2)
		{
			// Touching ends count as overlap: start 0 length 5 and start 5 return true.
			if (start2 <= (start1 + length1))
				return true;
		}
		else
		{
			if (start1 <= (start2 + length2))
				return true;
		}
		return false;
	}

	/**
	 * 返回一个在指定范围内的随机数 .
	 * @param min 随机数下限值.
	 * @param max 随机数上限值.
	 * @return 随机数.
	 */
	public static int randomInt(int min, int max)
	{
		if (max < min)
			throw new IllegalArgumentException("此异常由Assistant的getRandomInt(int min,int max)方法抛出,参数max不能小于参数min。");
		// The result counts down from max. With min 1 and max 6, it is 6 minus 0..5, so it stays
		// within 1..6 inclusive.
		return max - Math.abs(random.nextInt() % (max - min + 1));
	}

	/**
	 * 返回根据给定的除数判断的两个可能性中的某一个.
	 * @param poss 未使用.
	 * @param d 除数.
	 * @return 随机数对d取模为0时返回true.
	 */
	public static boolean randomChance(int poss, int d)
	{
		if (d <= 0)
			throw new IllegalArgumentException("此异常由Assistant的getRandom(int n,int d)方法抛出,参数d必须大于0。");
		// True about once in d calls. With d = 1 it is always true.
		return ((Math.abs(random.nextInt()) % d) <= 0);
	}

	/**
	 * 获取指定数据数组的数据输入流 .
	 * @param data 指定数据.
	 * @return 数据流 .
	 */
	public static DataInputStream openDataStream(byte[] data)
	{
		return (new DataInputStream(new ByteArrayInputStream(data)));
	}
}
