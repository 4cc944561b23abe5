/*
 * Static helpers load images and strings from the application's resources and draw multi-line
 * text, tiled borders and a progress bar. They keep no state apart from one shared small system
 * font.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 资源工具类，加载图片和字符串表，绘制文本、边框和进度条.
 * @see TextResource
 */

public final class Resources
{
	/** 菜单、分页文本和对话框的字体. */
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** 字符串表的资源路径. */
	private static final String STRINGS_PATH = "/text.str";

	private Resources()
	{
	}

	/** 加载指定路径的图片. */
	static Image loadImage(String path) throws IOException
	{
		return Image.createImage(path);
	}

	/** 返回字符串表中指定序号的字符串. */
	static String getString(int index)
	{
		try
		{
			// The string table is opened and read again on each call, and an IOException becomes
			// an unchecked exception that carries only its message.
			return TextResource.readString(STRINGS_PATH.getClass().getResourceAsStream(STRINGS_PATH), index);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	/** 从(x,y)开始逐行绘制文本,行距为字体高度加spacing. */
	static void drawText(Graphics g, String[] lines, int x, int y, int spacing)
	{
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], x, y + i * (font.getHeight() + spacing), Graphics.TOP | Graphics.LEFT);
	}

	/** 用border.png中第style块方形图块围绕矩形绘制边框. */
	static void drawFrame(Graphics g, Image border, int x, int y, int width, int height, int style)
	{
		// The border image holds square tiles the size of its height, and style selects the tile
		// at style × size across.
		int size = border.getHeight();
		// The top and bottom rows step by whole tiles, so a width that is not a multiple of the
		// tile size overhangs at the right.
		for (int i = 0; i < width; i += size)
		{
			g.drawRegion(border, style * size, 0, size, size, 0, x + i, y, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(border, style * size, 0, size, size, 0, x + i, y + height - size, Graphics.TOP | Graphics.LEFT);
		}
		// The side columns skip the first and last tile rows, which the top and bottom rows have
		// already drawn.
		for (int i = size; i < height - size; i += size)
		{
			g.drawRegion(border, style * size, 0, size, size, 0, x, y + i, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(border, style * size, 0, size, size, 0, x + width - size, y + i, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** 绘制按done/total填充的进度条. */
	static void drawProgressBar(Graphics g, int x, int y, int width, int done, int total)
	{
		g.drawRect(x, y, width, 6);
		// With width 100, done 3 and total 4, the fill is 97 × 3 / 4 = 72 px. A total of 0 throws
		// an ArithmeticException.
		g.fillRect(x + 2, y + 2, (width - 3) * done / total, 3);
	}
}
