/*
 * Wraps text to a width and splits the lines into 1-based pages of as many lines as fit the
 * height, using GameCanvas.defaultFont when no font is given.
 */
import javax.microedition.lcdui.Font;

public final class TextPaginator
{
	
	private String[] lines;
	private int linesPerPage;
	private int pageCount;
	
	public TextPaginator(String text, int width, int height, Font font)
	{
		String[] result = Utils.wrapText(text, width, font == null ? GameCanvas.defaultFont : font);
		this.lines = result;
		this.linesPerPage = height / (font == null ? GameCanvas.defaultFont : font).getHeight();
		if (this.linesPerPage <= 0)
		{
			throw new IllegalArgumentException("此异常由Book的构造函数抛出," +
																					"参数pageHeight不能小于" +
																					(font == null ? GameCanvas.defaultFont :
																							font).getHeight() + "。");
		}
		// For example 25 lines at 10 per page give 24 / 10 + 1 = 3 pages; with no lines there is
		// still one page.
		this.pageCount = Math.max(1, 
									(this.lines.length - 1) / this.linesPerPage + 1);
	}
	
	public final int getPageCount()
	{
		return this.pageCount;
	}
	
	public final String[] getPage(int page)
	{
		if (page > this.pageCount)
		{
			throw new IllegalArgumentException("此异常由Book的getPage(int pageNumber)方法抛出,参数pageNumber不能大于总页数。");
		}
		else
		{
			int startLine = (page - 1) * this.linesPerPage;
			String[] pageLines = new String[Math.min(this.lines.length, page * this.linesPerPage) - startLine];
			for (int i = 0; i < pageLines.length; i++)
			{
				pageLines[i] = this.lines[i + startLine];
			}
			return pageLines;
		}
	}
	
}
