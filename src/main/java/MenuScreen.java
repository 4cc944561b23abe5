/*
 * Runs the title menu as a scene: onStart lists four image paths and sizes the image array to
 * match, loadStep fills one slot per index up to getLoadSteps, and onLoaded then drops the paths,
 * builds two text paginators from resource strings 0 and 1 and starts the menu music. Key presses
 * move an int state among the main list (0), a paged text view (1), the music toggle (2), an exit
 * prompt (6) and a promotion page (7), and paint draws whichever screen state names. The cursor
 * index, the page index and the blink flag are shared between key handling and painting.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 程序主菜单场景类，继承于<code>Scene</code>类.
 * @see GameCanvas
 * @see Scene
 * @see Resources
 */

public final class MenuScreen extends Scene
{
	/** 图片数组：0:背景图,1:菜单字图,2:翻页箭头,3:菜单光标. */
	private Image[] images;
	/** 图片路径数组,0:背景图路径,1:菜单字图路径,2:翻页箭头路径,3:菜单光标路径. */
	private String[] imagePaths;
	/** 文本数组: 0:返回,1:开关音乐,2:开,3:关. */
	private String[] labels;
	/** 场景状态：0:主菜单,1:文本分页显示,2:开关音乐,6:确认退出,7:更多精彩游戏. */
	private int state;
	/** 当前菜单条目索引,0-6:新游戏,载入进度,基本信息,更多精彩游戏,开关音乐,说明,退出游戏. */
	private int selected;
	/** 当前文本内容页面索引. */
	private int index;
	/** 基本信息内容分页器. */
	private TextPaginator itemLeft;
	/** 说明内容分页器. */
	private TextPaginator itemRight;
	/** 当前文本内容分页器. */
	private TextPaginator currentMenu;
	/** 光标闪烁开关. */
	private boolean blinkOn;
	/** 光标闪烁定时器. */
	private CountdownTimer blinkTimer;
	/** 游戏画布缓存. */
	private GameCanvas canvas;
	/**
	 * Fixed 240 by 320 bounds used by the exit prompt and by the background and image of the
	 * promotion page, while the other screens use the canvas size.
	 */
	private int width=240;
	private int height=320;
	/**
	 * Loaded the first time the promotion page is painted and kept afterwards; it stays null if
	 * loading throws.
	 */
	private Image creditsImage;
	/** 构造函数，构造一个<code>MenuScreen</code>类型的场景. */
	public MenuScreen()
	{
		// Sets the track before any playMusic call; onLoaded and onResume both play whatever path
		// is set here.
		MusicManager.setResourcePath("/menu.mid");
		//指定场景缓存
		canvas=GameCanvas.getInstance();
		//设置光标闪烁的定时器
		blinkTimer=new CountdownTimer(300);
		// The blink timer runs from construction; paint flips the cursor offset each time it
		// reaches zero.
		blinkTimer.resume();
	}

	/** 重载父类<code>onStart()</code>方法,初始化菜单所需数据. */
	public final void onStart()
	{
		//初始化图片路径数组
		imagePaths = new String[]{
					"/mnu_bg_0.png",
					"/mnu_txt.png",
					"/arrow_0.png",
					"/arrow_1.png"
					};
		// Sizing images from the path list makes getLoadSteps return four, one per path, so
		// onStart must run before getLoadSteps or loadStep.
		images = new Image[imagePaths.length];
	}

	/** 重载父类<code>onLoaded()</code>方法,释放菜单使用过的资源,初始化场景所需数据. */
	public final void onLoaded()
	{
		//释放资源
		imagePaths = null;
		//初始化基本信息和说明内容的分页器
		itemLeft = new TextPaginator(Resources.getString(0),canvas.width-30,canvas.height-60,Resources.font);
		// Both paginators use the canvas size less 30 pixels across and 60 down, leaving the
		// margin where paint places the back label and page arrows.
		itemRight = new TextPaginator(Resources.getString(1),canvas.width-30,canvas.height-60,Resources.font);
		//设置文本内容数组
		labels = Utils.splitText(Resources.getString(2), "/");
		//播放音乐
		MusicManager.playMusic();
	}

	/** 重载父类<code>getLoadSteps()</code>方法,返回需要加载的图片数量. */
	public final int getLoadSteps()
	{
		// Depends on onStart having run, since images is null before it.
		return images.length;
	}

	/**
	 * 重载父类<code>loadStep()</code>方法,加载指定序号的图片.
	 * @param key 图片序号.
	 * @return 是否加载成功.
	 */
	public final boolean loadStep(int key)
	{
		//通过图片路径加载图片
		try
		{
			// key indexes both arrays in step; imagePaths is cleared in onLoaded, so this works
			// only before loading finishes.
			images[key] = Resources.loadImage(imagePaths[key]);
		}
		catch (IOException e)
		{
			canvas.showError(e,getClass().getName());
			// false reports the failed step after the error is shown; the image slot is left
			// unset.
			return false;
		}
		return true;
	}

	/**
	 * 重载父类<code>onKeyPressed()</code>方法,按键事件的处理过程.
	 * @param keyCode 按键码.
	 * @param pressed 是否为按下事件.
	 */
	public final void onKeyPressed(int keyCode, boolean pressed)
	{
		//只处理按下事件
		if (pressed)
		{
			//获取游戏键值
			int gameAction = canvas.getGameAction(keyCode);
			//判断当前状态
			switch (state)
			{
				//当前状态为一级游戏菜单
				case 0:
					// In the main list, confirm acts on selected, while up and down move the
					// cursor through seven entries with wrap-around, e.g. up from 0 gives (0 - 1 +
					// 7) % 7 = 6.
					switch (gameAction)
					{
						//如果是确定键
						case 1:
						case 131072:
							// Entries 0 and 1 stop music and replace the scene with a StoryScreen
							// given false or true; 2 and 5 open a text view, 4 the music toggle, 6
							// the exit prompt.
							switch (selected)
							{
								case 0:
									MusicManager.stopMusic();
									canvas.setScene(new StoryScreen(false));
									break;
								case 1:
									MusicManager.stopMusic();
									canvas.setScene(new StoryScreen(true));
									break;
								case 2:
									//读取基本信息的文本内容
									currentMenu = itemLeft;
									//切换到状态1,显示基本信息
									index = 1;
									state = 1;
									break;
								case 3:
									String url = "http://portal.example/gamecms/go/jpgd";   
									try{
										// A failed platform request is only logged; goBack runs in
										// either case.
										Main.instance.platformRequest(url);
									}catch( ConnectionNotFoundException ce ) {   
										ce.printStackTrace();
									} 

									canvas.goBack();
									break;
								case 4:
									//切换到状态2,开关音乐
									state = 2;
									break;
								case 5:
									currentMenu = itemRight;
									//切换到状态1,显示说明
									index = 1;
									state = 1;
									break;
								case 6:
									state = 6;
									break;
							}
							
							
							break;
						//如果是向上
						case 2:
							//向上移动光标
							selected = (selected - 1 + 7) % 7;
							//减去1 出现负值,就通过+7再模7来处理
							break;
						//如果是向下
						case 4:
							//向下移动光标
							selected = (selected + 1) % 7;
							break;
					}
					break;
				//当前状态为文本分页显示状态
				case 1:
					// Paging clamps index to 1..getPageCount(): up from page 1 stays on 1, and
					// down from the last page of a 3-page text stays on 3.
					switch (gameAction)
					{
						//如果是向前
						case 2:
							//向前翻页
							index = Math.max(index - 1, 1);
							break;
						//如果是向后
						case 4:
							//向后翻页
							index = Math.min(index + 1, currentMenu.getPageCount());
							break;
						//如果是返回键
						case 262144:
							//返回到游戏菜单
							state = 0;
							break;
					}
					break;
				//当前状态为开关音乐状态
				case 2:
					// Only the music-off flag changes here; paint reads it back to pick the on or
					// off label.
					switch (gameAction)
					{
						//如果是确定键
						case 1:
						case 131072:
							//改变音乐开关状态
							MusicManager.setMusicOff(!MusicManager.isMusicOff());
							break;
						//如果是返回键
						case 262144:
							//返回到游戏菜单
							state = 0;
							break;
					}
					break;
				//退出游戏状态
				case 6:
					// Confirming the exit prompt moves to the promotion page rather than ending at
					// once; back returns to the main list.
					switch (gameAction)
					{
						case 131072:
							state=7;
							 
							break;
						case 262144:
							state=0;
							break;
					}
					break;
					
				//更多精彩游戏状态
				case 7:
					
					// On the promotion page, confirm tries to open the address and then ends the
					// application whether or not the request throws; back calls goBack.
					switch (gameAction)
					{
						case 131072:
						{
							String url = "http://portal.example/gamecms/go/jpgd";
							try {
								canvas.midlet.platformRequest(url);
							} catch (Exception ce) {
							}
							Main.instance.notifyDestroyed();
							break;
						}
						case 262144:
							canvas.goBack();
							break;
					}
					break;
			}
		}
	}

	/** 重载父类<code>paint()</code>方法,实现具体的各状态画面绘制效果. */
	public final void paint(Graphics g)
	{
		//设置字体,画出背景图片
		g.setFont(Resources.font);
		// The background is drawn first in every state; states 6 and 7 then cover it with a black
		// fill.
		g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		//根据当前菜单状态执行不同的<code>paint()</code>过程
		switch (state)
		{
			//0:主菜单状态
			case 0:
				//确定菜单字图的开始绘制位置
				int fnpLeft = canvas.centerX - 30;
				// >> binds looser than -, so this is (canvas.height - image height) / 2; for a
				// 320-high canvas and 140-high label image it gives 90, and each of the seven
				// entries then gets 140 / 7 = 20 pixels, placing the cursor at 90 + 10 + 20 *
				// selected.
				int fnpTop=canvas.height - images[1].getHeight() >> 1;
				
				//确定光标移动像素
				int fnpMove=(images[1].getHeight() / 7);
				
				// 光标闪烁效果
				if (blinkTimer.getRemaining() == 0L)
				{
					// 开关切换
					blinkOn = !blinkOn;
					// 重置定时器，准备下次切换
					blinkTimer.start();
					// Restarting here ties blinking to repaints: the flag flips only on a paint
					// after the timer has run out, moving the cursor between 5 and 7 pixels left
					// of the labels.
					blinkTimer.resume();
				}
				
				//画出菜单字图
				g.drawImage(images[1], fnpLeft, fnpTop, Graphics.TOP | Graphics.LEFT);
				//画出光标
				g.drawImage(images[3], (fnpLeft-(blinkOn ? 5 : 7)), fnpMove/2+fnpTop+fnpMove*selected, Graphics.VCENTER | Graphics.RIGHT);
				
				break;
			//1:文本分页显示状态
			case 1:
				//设置颜色
				g.setColor(0xffffff);
				//画出当前页文本
				Resources.drawText(g, currentMenu.getPage(index), 15, 20, 0x2);
				g.setColor(0xffff00);
				//画出“返回”文字
				GameCanvas.drawText(g, 0x808080, labels[0], canvas.width-10, canvas.height-5, Graphics.BOTTOM | Graphics.RIGHT);
				//如果不是第一页
				if (index > 1)
					//画出上页箭头
					GameCanvas.drawRegion(g, images[2], 0, 0, images[2].getWidth(), images[2].getHeight(), 0, canvas.centerX, canvas.height-12, Graphics.BOTTOM | Graphics.HCENTER);
				// Arrows appear only where paging can move: the arrow image above when index is
				// past 1, and the same image with transform 2 below when pages remain.
				if (index < currentMenu.getPageCount())
					//画出下页箭头
					GameCanvas.drawRegion(g, images[2], 0, 0, images[2].getWidth(), images[2].getHeight(), 2, canvas.centerX, canvas.height-12, Graphics.TOP | Graphics.HCENTER);
				break;
			//2:开关音乐状态
			case 2:
				//设置颜色
				g.setColor(0xffffff);
				//画出"开关音乐"
				GameCanvas.drawText(g, 0x0, labels[1], canvas.centerX, canvas.centerY, Graphics.BASELINE | Graphics.RIGHT);
				//设置颜色,画出"开"或"关"
				g.setColor(0xff0000);
				// Label 3 is shown when music is off and label 2 when it is on.
				GameCanvas.drawText(g, 0x0, labels[MusicManager.isMusicOff() ? 3 : 2], canvas.centerX, canvas.centerY, Graphics.BASELINE | Graphics.LEFT);
				//设置颜色
				g.setColor(0xffff00);
				g.drawString("更改", 10, canvas.height-5, Graphics.BOTTOM | Graphics.LEFT);
				//画出"返回",
				GameCanvas.drawText(g, 0x808080, labels[0], canvas.width-10, canvas.height-5, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			
			case 6:
				// The exit prompt clips and fills the fixed 240 by 320 area and places its text
				// against those bounds, not the canvas size.
				g.setClip(0, 0, width, height); 
				g.setColor(0x000000); 
				//对话框背景 
					
				
				g.fillRect(0, 0, width, height ); 
					
				//提示文字 
				g.setColor(0xffffff); 
				g.drawString("确定退出" , width /2 , height/2 ,Graphics.HCENTER|Graphics.BASELINE); 
					
				//左右命令 
				g.drawString("确定" ,  0 , height , Graphics.LEFT|Graphics.BOTTOM); 
				g.drawString("返回" , width , height , Graphics.RIGHT|Graphics.BOTTOM); 
							
				break;
			case 7:
				
				g.setClip(0, 0, width, height); 
				g.setColor(0x000000); 
				//对话框背景 
					
				g.fillRect(0, 0, width, height ); 
					
				if(creditsImage==null){			
					try{	
						creditsImage = Image.createImage("/xjoy.png");	
					}catch(IOException e){  
						e.printStackTrace();			    
					}
				}
				g.drawImage(creditsImage,width/2, height/2, Graphics.HCENTER | Graphics.VCENTER);
				g.setColor(0xffffff);
				// The promotion text is centred on canvas.width, while the image above it is
				// centred on the fixed width.
				g.drawString("更多精彩游戏", canvas.width/2,canvas.height/2-30, Graphics.HCENTER |Graphics.BASELINE);
				g.drawString("尽在游戏频道", canvas.width/2,canvas.height/2-5, Graphics.HCENTER |Graphics.BASELINE);
				g.drawString("wap.portal.example", canvas.width/2,canvas.height/2+20, Graphics.HCENTER |Graphics.BASELINE);
				g.drawString("确定", 0, canvas.height, Graphics.LEFT|Graphics.BOTTOM);
				g.drawString("退出", canvas.width, canvas.height, Graphics.BOTTOM | Graphics.RIGHT);
				
				
			break;
		}
	}

	/** 重载父类<code>paintLoading()</code>方法,实现具体的游戏初始化过程画面. */
	public final void paintLoading(Graphics g, int index, int total)
	{
		//画出黑色背景
		g.setColor(0x0);
		// index * 100 / total uses integer division, e.g. 3 of 4 steps shows 75%; total must be
		// non-zero.
		g.fillRect(0, 0, canvas.width, canvas.height);
		//设置字体颜色
		g.setColor(0xa3b8cc);
		//画出当前进度百分比文字
		g.drawString((index * 100 / total) + "%", canvas.width-15, canvas.centerY, Graphics.BOTTOM | Graphics.RIGHT);
		//画出进度条
		Resources.drawProgressBar(g, 15, canvas.centerY, canvas.width-30, index, total);
	}

	/** 重载父类<code>onResume()</code>方法,播放背景音乐. */
	public final void onResume(){
		// onResume and onPause only start and stop the music, while onShow and onHide resume and
		// pause the whole canvas.
		MusicManager.playMusic();
	}
	/** 重载父类<code>onPause()</code>方法,停止背景音乐. */
	public final void onPause(){
		MusicManager.stopMusic();
	}
	/** 重载父类<code>onHide()</code>方法,场景隐藏发生的事件. */
	public final void onHide(){
		canvas.pause();
	}
	/** 重载父类<code>onShow()</code>方法,场景显示发生的事件. */
	public final void onShow(){
		canvas.resume();
	}
}
