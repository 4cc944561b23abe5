/*
 * Runs the story and exploration scene: it loads images one per step, then wires up the map, the
 * hero world, the inventory and the dialog box, and starts either a new game or a game read from
 * the record store. A queue of tagged script lines drives cutscenes: runScript consumes lines
 * until one must wait for a dialog or a timer, and onTick resumes it. Key presses are routed by
 * priority: exit confirmation, then the info page view, then the pause menu, then the current
 * state. Confirming exit writes the map state to record 1, and that is the record the loader reads
 * back.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class StoryScreen extends Scene {
	private GameCanvas device;
	private CountdownTimer timer;
	private TileMap map;
	private GameWorld hero;
	private MessageBox dialogBox;
	private InventoryList menuPanel;
	private Vector scriptLines;
	/**
	 * Values used here: 0 free play, 1 script running, 2 after the win text, 3 after the ending
	 * text, 100 suspended by onHide.
	 */
	private int state;
	private boolean loadedFromSave;
	/**
	 * Static, so it is shared by every instance; onKeyReleased restores it when leaving state 100.
	 */
	private static int savedState;
	private int originX;
	private int originY;
	private String[] imagePaths;
	private Image images[];
	private Hashtable imageCache;
	private boolean inMenu;
	private String[] labels;
	private int menuCursor;
	/**
	 * Set on press only in state 0, and cleared on release and in onHide; onKeyHeld moves the hero
	 * only while the matching flag is set.
	 */
	private boolean keyLeftHeld=false;
	private boolean keyRightHeld=false;
	private boolean keyUpHeld=false;
	private boolean keyDownHeld=false;
	/**
	 * Toggled by the [HIDE] and [SHOW] script lines; while true, paint draws a black screen in
	 * place of the map.
	 */
	private boolean screenHidden;
	/**
	 * A null or empty script is ignored. Otherwise the state becomes 1 and runScript runs at once,
	 * consuming lines up to the first one that blocks.
	 */
	public final void startScript(Vector script) {
		if(script!=null&&script.size()>0){
			this.scriptLines=script;
			this.state=1;
			this.hero.reset(true);
			this.runScript();
		}
	}
	/**
	 * State 3 makes the next key press that empties the dialog leave for MenuScreen.
	 */
	public final void showEnding() {
		this.dialogBox.setText(this.labels[10]);
		this.state=3;
	}
	public StoryScreen(boolean flag) {
		this.loadedFromSave=flag;
		MusicManager.setResourcePath("/game.mid");
		this.device=GameCanvas.getInstance();
		// runScript proceeds only when this timer reports zero remaining; [WAIT] lines restart it
		// with a new duration.
		this.timer=new CountdownTimer(0);
		this.originX=this.device.centerX;
		// The map is painted around this origin, 20 pixels below the screen centre.
		this.originY=this.device.centerY+20;
		this.state=0;
	}
	public final void onStart() {
		// The order of this table matters. paint reads fixed indices (0 arrow, 2 border, 3 menu
		// background, 4 panel, 5 hp bar, 6 morale icon, 7 level digits), and entries from index 32
		// onward are cached by path for [NPC]SET lookups.
		this.imagePaths=new String[]{"/arrow_0.png","/arrow_1.png","/border.png","/mnu_bg_1.png","/panel.png","/hp.png","/morale.png","/lv_number.png","/ply_normal.png","/ply_guard.png","/ply_attack.png","/ply_hit.png","/eny_disappear.png","/eny_normal_0.png","/eny_normal_1.png","/eny_normal_2.png","/eny_normal_3.png","/eny_normal_4.png","/eny_attack_0.png","/eny_attack_1.png","/eny_attack_2.png","/eny_attack_3.png","/eny_hit_0.png","/eny_hit_1.png","/eny_hit_2.png","/eny_hit_3.png","/eff_0.png","/eff_1.png","/eff_2.png","/eff_3.png","/eff_4.png","/eff_5.png","/npc_elder_down.png","/npc_madam_down.png","/npc_ling_up.png","/npc_ling_down.png","/npc_mo_right.png","/npc_boy_left.png","/npc_lei_down.png","/npc_yu_down.png","/npc_boss_down.png"};
		this.images=new Image[this.imagePaths.length];
		this.imageCache=new Hashtable();
	}
    public final void onLoaded() {
        // The menu's third tab shows these pages in page view.
        this.infoPages=new TextPaginator(Resources.getString(0),this.device.width-30,this.device.height-60,Resources.font);
        MusicManager.playMusic();
    }
    /**
     * Called with arg from 0 up to images.length, matching getLoadSteps. Each lower arg loads one
     * image, and the final step builds every object from the loaded images. An IOException is
     * shown and returns false.
     */
    public final boolean loadStep(int arg) {
        try{
            if(arg>=this.images.length){
                for(int i=32;i<this.imagePaths.length;++i){
                    this.imageCache.put(this.imagePaths[i],this.images[i]);
                }
                // Label indices used in this class: 0 and 4–6 are tab titles, 1–3 are music texts,
                // 7 and 8 are stat prefixes, 9 is the win text and 10 is the ending text.
                this.labels=Utils.splitText(Resources.getString(3),"/");
                this.dialogBox=new MessageBox(10,this.device.height-60,this.device.width-20,50,Resources.font);
                this.map=new TileMap(this,this.images,this.imageCache);
                this.hero=new GameWorld(this,this.images);
                this.menuPanel=new InventoryList(this.device.height-100,Resources.font);
                // The hero needs the map and the inventory, and the inventory's handler is the
                // hero, so useSelected reaches it.
                this.hero.setLevel(this.map);
                this.hero.setInventory(this.menuPanel);
                this.hero.setWeapon(new InventoryItem(1));
                this.menuPanel.setHandler(this.hero);

                if(this.loadedFromSave){
                    RecordStore rs=null;
                    DataInputStream dis=null;
                    try{
                        rs=RecordStore.openRecordStore("zhangfei2",true);

                        // An empty store falls back to the same starting inventory, level 0 and
                        // opening script as a new game.
                        if(rs.getNumRecords()==0){
                            this.menuPanel.addItem(new InventoryItem(1));
                            this.menuPanel.addItem(new InventoryItem(0));
                            this.menuPanel.addItem(new InventoryItem(2));
                            this.menuPanel.addItem(new InventoryItem(3));
                            this.menuPanel.addItem(new InventoryItem(3));
                            this.menuPanel.addItem(new InventoryItem(4));
                            this.menuPanel.addItem(new InventoryItem(5));
                            this.menuPanel.addItem(new InventoryItem(6));
                            this.map.loadLevel(0);
                            this.startScript(this.map.getScriptLines());
                        }else{
                            // Record 1 is the one the exit path adds to an empty store or
                            // overwrites.
                            dis=Utils.openDataStream(rs.getRecord(1));
                            this.map.readState(dis);
                        }
                    }catch(Exception e){
                        // Errors here are only shown; loadStep still returns true.
                        this.device.showError(e,this.getClass().getName());
                    }finally{
                        if(dis!=null){
                            try{
                                dis.close();
                            }catch(IOException ex){
                                ex.printStackTrace();
                            }
                        }
                        if(rs!=null){
                            try{
                                rs.closeRecordStore();
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }else{
                    // A new game starts with a fixed inventory in which item 3 appears twice, then
                    // loads level 0 and runs its script.
                    this.menuPanel.addItem(new InventoryItem(1));
                    this.menuPanel.addItem(new InventoryItem(0));
                    this.menuPanel.addItem(new InventoryItem(2));
                    this.menuPanel.addItem(new InventoryItem(3));
                    this.menuPanel.addItem(new InventoryItem(3));
                    this.menuPanel.addItem(new InventoryItem(4));
                    this.menuPanel.addItem(new InventoryItem(5));
                    this.menuPanel.addItem(new InventoryItem(6));
                    this.map.loadLevel(0);
                    this.startScript(this.map.getScriptLines());
                }
                return true;
            }
            this.images[arg]=Resources.loadImage(this.imagePaths[arg]);
            return true;
        }catch(IOException ex){
            this.device.showError(ex,this.getClass().getName());
            return false;
        }
    }
    /**
     * While true, every key press is consumed by the exit prompt.
     */
    private boolean confirmingExit=false;
    /**
     * Ignores calls where flag is false.
     */
    public final void onKeyPressed(int arg,boolean flag) {
        if(flag){
            int keyCode=this.device.getGameAction(arg);
            if(this.confirmingExit){
                // One key cancels the prompt and resets the tab cursor; the other saves and
                // leaves. Any other key is swallowed.
                if(keyCode==262144){
                    this.menuCursor=0;
                    this.confirmingExit=false;
                }else if(keyCode==131072){
                    MusicManager.stopMusic();
                    RecordStore rs=null;
                    ByteArrayOutputStream bas=null;
                    try{
                        rs=RecordStore.openRecordStore("zhangfei2",true);
                        bas=new ByteArrayOutputStream();
                        this.map.writeState(new DataOutputStream(bas));
                        byte[] buf=bas.toByteArray();
                        // An empty store gets its first record added; otherwise record 1 is
                        // overwritten, so only one save slot exists.
                        if(rs.getNumRecords()==0){
                            rs.addRecord(buf,0,buf.length);
                        }else{
                            rs.setRecord(1,buf,0,buf.length);
                        }
                    }catch(Exception e){
                        this.device.showError(e,this.getClass().getName());
                    }finally{
                        if(bas!=null){
                            try{
                                bas.close();
                            }catch(IOException ex){
                                ex.printStackTrace();
                            }
                        }
                        if(rs!=null){
                            try{
                                rs.closeRecordStore();
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    this.device.setScene(new MenuScreen());
                }return;
            }
            if(this.inPageView){
                switch(keyCode){
                case 2:
                    // The page is clamped to 1..page count: at page 1 an up press keeps page 1.
                    this.page=Math.max(this.page-1,1);
                    return;
                case 4:
                    this.page=Math.min(this.page+1,this.currentPages.getPageCount());
                    return;
                case 262144:this.menuCursor=0;
                    this.inPageView=false;
                    return;
                }return;
            }
            if(this.inMenu){
                switch(keyCode){
                case 262144:
                    this.map.resumeSprites();
                    this.inMenu=false;
                    this.menuCursor=0;
                    return;
                case 8:
                    // Adding 4−1 before the modulo keeps the result non-negative: cursor 0 goes to
                    // (0+3)%4=3.
                    this.menuCursor=(this.menuCursor+4-1)%4;
                    return;
                case 16:
                    this.menuCursor=(this.menuCursor+1)%4;
                    return;
                case 2:
                    // Up and down scroll the inventory only while the first tab is selected.
                    if(this.menuCursor==0)
                        this.menuPanel.moveUp();
                    return;
                case 4:
                    if(this.menuCursor==0)
                        this.menuPanel.moveDown();
                    return;
                case 1:
                case 131072:
                    // Cursor 0 uses the selected item, 1 toggles music, 2 opens the info pages at
                    // page 1, and 3 asks for exit confirmation.
                    switch(this.menuCursor){
                    case 0:
                        this.menuPanel.useSelected();
                        return;
                    case 1:
                        MusicManager.setMusicOff(!MusicManager.isMusicOff());
                        return;
                    case 2:
                        this.currentPages=this.infoPages;
                        this.page=1;
                        this.inPageView=true;return;
                    case 3:this.confirmingExit=true;
                        return;
                    }
                }return;
            }else
                switch(this.state){
                case 0:
                    // Action keys run first; openMenu may set inMenu, and that is why the movement
                    // flags are then set only if the menu stayed closed.
                    if(keyCode==1)
                        this.hero.attack();
                    else if(keyCode==32768)
                        this.hero.fire();
                    else if(keyCode==131072)
                        this.openMenu();
                    if(this.state==0&&!this.inMenu){
                        System.out.println("keypressed go ");
                        int gameAction=this.device.getGameAction(arg);
                        switch(gameAction){
                            case 8:
                                this.keyLeftHeld=true;
                                break;
                            case 16:
                                this.keyRightHeld=true;
                                break;
                            case 4:
                                this.keyDownHeld=true;
                                break;
                            case 2:
                                this.keyUpHeld=true;
                                break;
                        }
                    }
                    break;
                case 1:
                    // The key only advances the dialog; onTick resumes the script once its pages
                    // are gone.
                    this.dialogBox.handleKey(arg,true);
                    break;
                case 2:
                case 3:
                    this.dialogBox.handleKey(arg,true);
                    // In states 2 and 3, once the last dialog page is dismissed, the scene returns
                    // to MenuScreen.
                    if(this.dialogBox.getPageCount()==0){
                        MusicManager.stopMusic();
                        this.device.setScene(new MenuScreen());
                    }
                    break;
                }
        }
    }
    public final void onKeyReleased(int arg ) {
        // In free play, releasing a direction clears its held flag and resets the hero.
        if(this.state==0){
            System.out.println("keyReleased go ");
            switch(this.device.getGameAction(arg)){
            case 2:
                this.keyUpHeld=false;
                this.hero.reset(true);
                return;
            case 4:
                this.keyDownHeld=false;
                this.hero.reset(true);
                break;
            case 8:
                this.keyLeftHeld=false;
                this.hero.reset(true);
                return;
            case 16:
                this.keyRightHeld=false;
                this.hero.reset(true);
                return;
            }
            return;
        }
        // In the suspended state only one key resumes: the device resumes and the state returns to
        // the one saved by onHide.
        if(this.state!=100)return;
        int keyCode=this.device.getGameAction(arg);
        switch(keyCode){
            case 262144:
                this.device.resume();
                this.state=savedState;
                this.hero.pause();
                this.hero.reset(true);
                break;
        }
    }
    public final void onKeyHeld(int arg ) {
        // Direction codes passed to move match those runScript gives setDirection: 0 left, 1
        // right, 2 up, 3 down.
        if(this.state!=0)return;
        if(this.inMenu)return;
        int keyCode=this.device.getGameAction(arg);
        switch(keyCode){
        case 8:
            if(this.keyLeftHeld)this.hero.move(0);
            break;
        case 16:
            if(this.keyRightHeld)this.hero.move(1);
            break;
        case 4:
            if(this.keyDownHeld)this.hero.move(3);
            break;
        case 2:
            if(this.keyUpHeld)this.hero.move(2);
            break;
        }
    }
	public final int getLoadSteps() {
		// One step per image plus a final setup step.
		return this.images.length+1;
	}
	public final void paintLoading(Graphics g,int done,int total) {
		g.setColor(0);
		g.fillRect(0,0,this.device.width,this.device.height);
		g.setColor(163,184,204);
		// Example: done 21 of total 42 prints "50%".
		g.drawString(done*100/total+"%",this.device.width-15,this.device.centerY,Graphics.BOTTOM|Graphics.RIGHT);
		Resources.drawProgressBar(g,15,this.device.centerY,this.device.width-30,done,total);
	}
	public final void onTick() {
		try{

                switch(this.state){
                case 1:
                    // While a script runs, the next line is consumed only after the dialog has no
                    // pages left.
                    if(this.dialogBox.getPageCount()==0)
                        this.runScript();
                    return;
                case 0:
                    if(!this.inMenu){
                        this.map.sortSprites();
                    }
                    return;
            }
		}catch(RuntimeException e){
			e.printStackTrace();
		}
	}
	public final void onResume() {
		MusicManager.playMusic();
	}
	public final void onPause() {
		MusicManager.stopMusic();
		// openMenu takes effect only in free play with no dialog showing.
		this.openMenu();
	}
	public final void onHide() {
		MusicManager.stopMusic();
		// Only free play and scripted states are suspended; other states just lose their music.
		if(this.state!=0&&this.state!=1){
			return;
		}
		savedState=this.state;
		this.device.pause();
		// 100 marks the suspended state
		this.state=100;
		System.out.println("挂起");
		// Held flags are cleared so the hero does not keep walking after the scene resumes.
		this.keyLeftHeld=false;
		this.keyRightHeld=false;
		this.keyUpHeld=false;
		this.keyDownHeld=false;
	}
	public final void onShow() {
		MusicManager.playMusic();
	}
	/**
	 * Draws one of three layers: the pause menu, a black hidden screen, or the map with the HUD or
	 * dialog. The state-100 overlay is painted last, over whichever layer was drawn.
	 */
	public final void paint(Graphics g) {
		try{

                g.setFont(Resources.font);
                if(this.inMenu){
                    g.drawImage(this.images[3],0,0,Graphics.TOP|Graphics.LEFT);
                    // Three framed bands: a tab bar from y 0 to 37, a stats band from 37 to 93,
                    // and a content area from 93 to the bottom.
                    Resources.drawFrame(g,this.images[2],
                                          0,0,
                                          this.device.width,37,
                                          1);
                    Resources.drawFrame(g,this.images[2],
                                          0,37,
                                          this.device.width,56,
                                          2);
                    Resources.drawFrame(g,this.images[2],
                                          0,93,
                                          this.device.width,
                                          this.device.height-93,
                                          3);
                    this.hero.paint(g,27,85);
                    g.setClip(0,0,this.device.width,this.device.height);
                    g.setColor(0xFFFF00);
                    GameCanvas.drawText(g,0,this.labels[7]+this.hero.getAttack(),51,45,Graphics.TOP | Graphics.LEFT);
                    GameCanvas.drawText(g,0,this.labels[8]+this.hero.getDefence(),51,67,Graphics.TOP | Graphics.LEFT);


                    g.setColor(0xFFFF00);
                    g.drawString("返回",this.device.width-10,this.device.height-5,Graphics.BOTTOM|Graphics.RIGHT);

                    // Tabs sit at the centres of four slots of width startx. With width 176 and
                    // centerX 88, startx is 39 and the tabs are centred at x 29, 68, 107 and 146.
                    int startx=(this.device.width-20)/4;
                    for(int j0=0;j0<4;++j0){
                        if(j0==this.menuCursor)
                            g.setColor(0x00FF00);
                        else
                            g.setColor(0xFFFFFF);
                        // The confirmation screen covers everything, and break ends the tab loop
                        // so no titles are drawn over it.
                        if(this.confirmingExit){
                            g.setClip(0,0,this.screenWidth,this.screenHeight);
                            g.setColor(0);
                            g.fillRect(0,0,this.screenWidth,this.screenHeight);
                            g.setColor(0xFFFFFF);//文字颜色
                            g.drawString("返回主菜单?",this.screenWidth>>1,(this.screenHeight>>1),
                                        Graphics.TOP | Graphics.HCENTER);
                            g.drawString("是",5,this.screenHeight-5,Graphics.BOTTOM|Graphics.LEFT);
                            g.drawString("否",this.screenWidth-5,this.screenHeight-5,Graphics.BOTTOM|Graphics.RIGHT);
                            break;
                        }
                        if(this.inPageView){
                            g.setClip(0,0,this.device.width,this.device.height);
                            g.setColor(0);
                            g.fillRect(0,0,this.device.width,this.device.height);
                            g.setColor(0xFFFFFF);
                            Resources.drawText(g,this.currentPages.getPage(this.page),15,20,2);
                            // An arrow is drawn above only when earlier pages exist, and below
                            // only when later pages exist.
                            if(this.page>1){
                                GameCanvas.drawRegion(g,this.images[0],0,0,this.images[0].getWidth(),this.images[0].getHeight(),0, this.device.centerX, this.device.height-12, Graphics.BOTTOM|Graphics.HCENTER);
                            }
                            if(this.page<this.currentPages.getPageCount()){
                                GameCanvas.drawRegion(g,this.images[0],0,0,this.images[0].getWidth(),this.images[0].getHeight(),2, this.device.centerX, this.device.height-12, Graphics.TOP|Graphics.HCENTER);
                            }
                        }
                        switch(j0){
                        case 0:GameCanvas.drawText(g,0,this.labels[5],this.device.centerX-startx*2+(startx>>1),10,Graphics.TOP | Graphics.HCENTER);
                            break;
                        case 1:GameCanvas.drawText(g,0,this.labels[4],this.device.centerX-startx+(startx>>1),10,Graphics.TOP | Graphics.HCENTER);
                            break;
                        case 2:GameCanvas.drawText(g,0,this.labels[0],this.device.centerX+startx-(startx>>1),10,Graphics.TOP | Graphics.HCENTER);
                            break;
                        case 3:GameCanvas.drawText(g,0,this.labels[6],this.device.centerX+startx*2-(startx>>1),10,Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                    }
                    // Only tabs 0 and 1 draw content; tabs 2 and 3 act through their key handling.
                    if(!this.confirmingExit){
                        switch(this.menuCursor){
                        case 0:
                            g.setColor(0xFFFFFF);//文字颜色
                            this.menuPanel.render(g,10,100);
                            break;
                        case 1:
                            // midy is the middle of the content area: with height 208,
                            // 208−(115>>1)=151.
                            int midy=this.device.height-((this.device.height-93)>>1);
                            g.setColor(0xFFFFFF);//文字颜色
                            GameCanvas.drawText(g,0,this.labels[1],this.device.centerX,midy,Graphics.BASELINE | Graphics.RIGHT);
                            g.setColor(0xFF0000);
                            // The fixed label ends at centerX and the on/off label starts there,
                            // so together they read as one line.
                            GameCanvas.drawText(g,0,this.labels[MusicManager.isMusicOff()?3:2],this.device.centerX,midy,Graphics.BASELINE | Graphics.LEFT);
                            g.setColor(0xFFFF00);
                            g.drawString("更改",10,this.device.height-5,Graphics.BOTTOM | Graphics.LEFT);
                            break;
                        }
                    }
                }else if(this.screenHidden){
                    g.setColor(0x000000);
                    g.fillRect(0,0,this.device.width,this.device.height);
                }else{

                    this.map.paint(g,this.originX,this.originY);
                    if(this.state==0){
                        int maxHp=this.hero.getMaxHp();
                        g.setClip(0,0,this.device.width,this.device.height);
                        g.drawImage(this.images[4],0,0,Graphics.TOP|Graphics.LEFT);
                        // One morale icon per combo count, spaced 9 pixels apart.
                        for(int i=0;i<this.hero.getCombo();++i)g.drawImage(this.images[6],52+i*9,32,Graphics.TOP|Graphics.LEFT);
                        // The hp bar is clipped to the hp fraction: a 60-pixel bar at 30 of 120 hp
                        // shows 15 pixels. A maxHp of 0 gives zero width and avoids dividing by
                        // zero.
                        g.setClip(37,22,(maxHp==0?0:this.images[5].getWidth()*this.hero.getHp()/maxHp),this.images[5].getHeight());
                        g.drawImage(this.images[5],37,22,Graphics.TOP|Graphics.LEFT);
                        int digitWidth=this.images[7].getWidth()/9;
                        g.setClip(37,36,digitWidth,this.images[7].getHeight());
                        // The digit strip holds 9 glyphs. The clip shows one glyph, and shifting
                        // the image left by (stage−1) glyphs selects it: at stage 3 with 8-pixel
                        // glyphs the image is drawn at x=21.
                        g.drawImage(this.images[7],37-digitWidth*(this.hero.getStage()-1),36,Graphics.TOP|Graphics.LEFT);
                        g.setClip(0,0,this.device.width,this.device.height);
                        g.setColor(0xFFFF00);
                        g.drawString("菜单",2,this.device.height-5,Graphics.BOTTOM | Graphics.LEFT);
                    }else
                    if(this.dialogBox.getPageCount()>0){
                        this.dialogBox.paint(g,this.images[2],this.images[0]);
                    }
                }
                if(this.state!=100)return;
                g.setClip(0,0,this.screenWidth,this.screenHeight);
                g.setColor(0);
                g.fillRect(0,0,this.screenWidth,this.screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString("右软键继续",this.screenWidth>>1,(this.screenHeight>>1),
                            Graphics.TOP | Graphics.HCENTER);
			}catch(RuntimeException e){
			e.printStackTrace();
		}
	}
	/**
	 * The menu opens only in free play with no dialog; sprites stay paused until the menu is
	 * closed.
	 */
	private void openMenu() {
		if(this.state==0&&this.dialogBox.getPageCount()==0){
			this.map.pauseSprites();
			this.inMenu=true;
		}
	}
	/**
	 * Captured once at construction and used for the full-screen overlays.
	 */
	private int screenWidth=GameCanvas.getInstance().width;
	private int screenHeight=GameCanvas.getInstance().height;

	private TextPaginator infoPages;private TextPaginator currentPages;private int page;
	private boolean inPageView=false;
	/**
	 * Pops and runs one line. Lines that need no wait call runScript again at once; [SAY] waits
	 * for the dialog to empty, [WAIT] for the timer, and [SHOW] and unknown tags for the next
	 * tick. An empty queue returns to free play.
	 */
	private void runScript() {
		if(this.timer.getRemaining()!=0)return;

		boolean flag=this.scriptLines!=null&&this.scriptLines.size()>0;
		if(!flag){
			this.state=0;
			return;
		}
		String temp=((String)this.scriptLines.firstElement()).trim();
		this.scriptLines.removeElementAt(0);
		if(temp.startsWith("[PLAYER]")){
			// Format is direction,tileX,tileY, with tiles converted to pixels; an unknown
			// direction keeps the current facing.
			String[] parts=Utils.splitText(temp.substring("[PLAYER]".length()),",");
			this.hero.setPosition(this.map.toPixelX(Integer.parseInt(parts[1])),this.map.toPixelY(Integer.parseInt(parts[2])));
			if(parts[0].equals("LEFT")){
				this.hero.setDirection(0);
			}else
			if(parts[0].equals("RIGHT")){
				this.hero.setDirection(1);
			}else
			if(parts[0].equals("DOWN")){
				this.hero.setDirection(3);
			}else
			if(parts[0].equals("UP")){
				this.hero.setDirection(2);
			}
			this.runScript();
		}else
		if(temp.startsWith("[NPC]")){
			// Forms are REMOVE,tileX,tileY and SET,imagePath,tileX,tileY, where the path must be
			// one of the cached entries.
			String[] args=Utils.splitText(temp.substring("[NPC]".length()),",");
			if("REMOVE".equals(args[0])){
				this.map.removeNpc(this.map.findNpcAt(Integer.parseInt(args[1]),Integer.parseInt(args[2])));
			}else
			if("SET".equals(args[0])){
				this.map.findNpcAt(Integer.parseInt(args[2]),Integer.parseInt(args[3])).setImage((Image)this.imageCache.get(args[1]));
			}
			this.runScript();
		}else
		if(temp.startsWith("[SAY]")){
			String text=temp.substring("[SAY]".length());
			this.dialogBox.setText(text);
		}else
		if(temp.startsWith("[SHOW]")){
			this.screenHidden=false;
		}else
		if(temp.startsWith("[HIDE]")){
			this.screenHidden=true;this.runScript();
		}else
		if(temp.startsWith("[WAIT]")){
			String time=temp.substring("[WAIT]".length());
			// The timer must count down to zero before runScript reads another line.
			this.timer.setDuration(Integer.parseInt(time));
			this.timer.start();
			this.timer.resume();
		}else
		if(temp.startsWith("[TAG]")){
			String[] args=Utils.splitText(temp.substring("[TAG]".length()),",");
			this.map.setLevelFlag(Integer.parseInt(args[0]),Integer.parseInt(args[1]));
			this.runScript();
		}else
		if(temp.startsWith("[MAP]")){
			String text=temp.substring("[MAP]".length());
			try{
				// A level load error is shown and the script carries on with the next line.
				this.map.loadLevel(Integer.parseInt(text));
			}catch(IOException e){
				this.device.showError(e,this.getClass().getName());
			}
			this.runScript();
		}else
		if(temp.startsWith("[STORY]")){
			// Replaces the remaining lines with the current level's script and runs it.
			this.startScript(this.map.getScriptLines());
		}else
		if(temp.startsWith("[BOSS]")){
			String[] args=Utils.splitText(temp.substring("[BOSS]".length()),",");
			// Format is type,tileX,tileY,text; the creature kind is 3 plus type, and the fourth
			// field is passed through unchanged.
			this.map.addMonster(new Creature(3+Integer.parseInt(args[0]),this.map.toPixelX(Integer.parseInt(args[1])),this.map.toPixelY(Integer.parseInt(args[2])),args[3],this.map,this.images));
			this.runScript();
		}else
		if(temp.startsWith("[WIN]")){
			// State 2 lets the key handler return to the menu once this text is dismissed.
			this.dialogBox.setText(this.labels[9]);this.state=2;
		}
	}
}
