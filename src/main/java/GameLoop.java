/**
 * 主程序线程类<code>GameLoop</code>，实现<code>Runnable</code>接口.
 * @see Scene
 */

final class GameLoop implements Runnable
{
	/** 游戏画布. */
	private GameCanvas canvas;

	/** 构造函数，根据游戏画布创建主程序线程<code>GameLoop</code>. */
	GameLoop(GameCanvas c)
	{
		//指定主程序线程所拥有的游戏画布
		canvas = c;
	}

	/** 重载<code>Runnable</code>接口的<code>run()</code>方法，逐帧更新并重绘游戏画布. */
	public final void run()
	{
		//游戏未结束
		while (canvas.isRunning())
		{
			//捕获异常
			try
			{
				//重新开始帧定时
				canvas.getFrameTimer().start();
				// Restarting and resuming the frame timer at the top of each pass lets
				// getRemaining() below measure only what is left after the switch, update and
				// repaint.
				canvas.getFrameTimer().resume();
				//转变场景
				canvas.switchScene();
				//执行一帧:加载或更新场景
				canvas.updateScene();
				//执行画面重绘
				if (canvas.isDirty() || canvas.hasPendingRedraw())
					canvas.repaint();
				//等待本帧剩余时间后继续下一帧
				Thread.sleep(canvas.getFrameTimer().getRemaining());
			}
			//检查处理错误代码
			catch (Throwable e)
			{
				// Any Throwable, including an interrupted sleep, is reported and the loop
				// continues while isRunning() holds.
				GameCanvas.reportError(e, getClass().getName(), canvas.display);
			}
		}
	}
}
