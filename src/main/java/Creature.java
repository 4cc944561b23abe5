/*
 * A monster on a tile map that walks toward the player, takes hits, attacks on timers, animates
 * and saves its whole state to a stream. On each tick the caller runs update, which advances the
 * animation, prunes finished effects and floating texts, steps toward or around the player through
 * tryStep and tryMove, then fires timed attacks at the player. paint draws the sprite cell picked
 * by type, state, direction and frame. Every state change goes through setState, which resets the
 * frame to 0. readState and writeState share one field order. pause and resume freeze and thaw
 * every timer the creature owns.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Creature implements GameScene {
	
	// 0 -> 站立
	// 1 -> 行走
	// 2 -> 受击
	// 3 -> 攻击
	// 4 -> 死亡状态
	private int type;
	/**
	 * Copied from the player's stage number at creation, or read from the stream. It scales hp,
	 * the armour applied in takeHit and the damage of every attack.
	 */
	private int level;
	   //         方向: 0 左, 1 右, 2 上, 3 下
    private int x, y, state, direction, frame, hp;
	private TileMap stage;
	private Image[] images;
	/**
	 * Lines loaded from a text resource or from the stream. They are handed out live by
	 * getMessages and written back by writeState.
	 */
	private Vector messages;
	/**
	 * Damage numbers. Each one is dropped from the list once its isExpired check returns true.
	 */
	private Vector floatTexts;
	/**
	 * Hit animations playing on this creature. While the list is not empty, tryStep refuses to
	 * move and update skips all attacks.
	 */
	private Vector effects;
	/**
	 * Ticks every 200 ms. Each expiry advances frame by one step.
	 */
	private CountdownTimer animTimer;
	/**
	 * Delay before the next melee attempt. It is redrawn at random after each landed hit.
	 */
	private CountdownTimer attackTimer;
	/**
	 * Only type 4 uses this, for its wide-area skill.
	 */
	private CountdownTimer skillTimer;
	
    private GameCanvas screen = GameCanvas.getInstance();
	
	   //      type -> 0     1     2     3     4     state -> 0 IDLE |  1  WALK | 2 HURT | 3 ATTACK | 4 DEAD
	private static final byte[][][] frameIndices = {{{ 0 },{ 1, 0, 2, 0 },{ 0 },{ 0 },{ 0, 1, 2, 3 }},
										   			{{ 0 },{ 1, 0, 2, 0 },{ 0 },{ 0 },{ 0, 1, 2, 3 }},
										   			{{ 0, 1 },{ 0, 1 },{ 0 },{ 0 },{ 0, 1, 2, 3 }},
										       		{{ 0 },{ 1, 0, 2, 0 },{ 0 },{ 0 },{ 0, 1, 2, 3 }},
										       		{{ 1, 0, 2, 0 },{ 1, 0, 2, 0 },{ 1, 0, 2, 0 },{ 1, 0, 2, 0 },{ 1, 0, 2, 0 }}};
	   //      type -> 0        1        2        3        4
	private static final int[][] offsets = {{ -13, -26, 26, 26 },{ -15, -30, 30, 30 },{ -13, -26, 26, 26 },{ -15, -30, 30, 30 },{ -15, -30, 30, 30 }};
	   //     type -> 0               1               2               3               4            direction -> 0      1      2      3
	private static final int[][][] hitBoxes = {{{ -23, -27, 23, 10 },{ 0, -27, 23, 10 },{ -7, -46, 14, 23 },{ -7, -23, 14, 46 }},
											  {{ -24, -26, 24, 12 },{ 0, -26, 24, 12 },{ -12, -36, 24, 18 },{ -12, -18, 24, 36 }},
						                	  {{ -24, -26, 24, 12 },{ 0, -26, 24, 12 },{ -12, -36, 24, 18 },{ -12, -18, 24, 36 }},
						                	  {{ -33, -27, 33, 10 },{ 0, -27, 33, 10 },{ -7, -56, 14, 33 },{ -7, -23, 14, 46 }},
						                	  {{ -500, -500, 1000, 1000 },{ -500, -500, 1000, 1000 },{ -500, -500, 1000, 1000 },{ -500, -500, 1000, 1000 }}};
	
	/**
	 * Builds a fresh creature. Its level comes from the player's current stage, and all three
	 * timers start running at once.
	 */
	public Creature(int type, int x, int y, String messageFile, TileMap stage, Image[] images){
        this.type = type;
        this.x = x;
        this.y = y;
        this.stage = stage;
        this.images = images;
        messages = new Vector();
        this.level = stage.getPlayer().getStage();
        // Example with level 2: the base hp is (5+10)*(8+2/2) = 15*9 = 135. Type 3 gets 270 and
        // type 4 gets 540. level/2 is integer division, so levels 2 and 3 share the same second
        // factor.
        switch(type){ // 对于BOSS类生物，hp增加
        	 case 3:
        		 this.hp = 2 * (5 + 5 * level) * (8 + level / 2);
        		 break;
        	 case 4:
        		 this.hp = 4 * (5 + 5 * level) * (8 + level / 2);
        		 break;
        	 default:
        		 this.hp = (5 + 5 * level) * (8 + level / 2);
        		 break;
        }
        // An IOException while loading is printed, and construction goes on with an empty message
        // list.
        if (messageFile != null){
            try{
                TextResource msgs = new TextResource(messageFile);
                for (int i = 0; i < msgs.size(); i++){
                    messages.addElement(msgs.get(i));
                }
            }
            catch (IOException ex){
                ex.printStackTrace();
            }
        }
        floatTexts = new Vector();
        effects = new Vector();
        // Each creature draws its own delays, so creatures created together do not all attack on
        // the same tick.
        attackTimer = new CountdownTimer(Utils.randomInt(2000, 4000));
        attackTimer.resume();
        skillTimer = new CountdownTimer(Utils.randomInt(6000, 8000));
        skillTimer.resume();
        animTimer = new CountdownTimer(200);
        animTimer.resume();
	}

    /**
     * Restores a creature saved by writeState. The collections must exist before readState fills
     * them. The attack and skill timers are not saved, so they get fresh random delays.
     */
    public Creature(DataInputStream dataIn, TileMap stage, Image[] images) throws IOException{
        this.stage = stage;
        this.images = images;
        this.attackTimer = new CountdownTimer(Utils.randomInt(2000, 4000));
        this.attackTimer.resume();
        this.skillTimer = new CountdownTimer(Utils.randomInt(6000, 8000));
        this.skillTimer.resume();
        messages = new Vector();
        floatTexts = new Vector();
        effects = new Vector();
        readState(dataIn);
        animTimer = new CountdownTimer(200);
        animTimer.resume();
    }
	
	public final int getPosX(){
		return x;
	}
	
	public final int getPosY(){
		return y;
	}
	
	/**
	 * Moves dist pixels in dir (0 left, 1 right, 2 up, 3 down) if the shifted body box is free. It
	 * returns true only when the full move was made. A checkCollision result of 2 snaps the box
	 * flush against the blocking tile and returns false. Any other result leaves the position
	 * unchanged.
	 */
	private boolean tryMove(int dir, int dist){
        boolean ret = false;
        switch (dir){
            case 0: {
                switch (stage.checkCollision(x + offsets[type][0] - dist,
                                             y + offsets[type][1],
                                             offsets[type][2],
                                             offsets[type][3], this)){
                    case 0:
                        x -= dist;
                        ret = true;
                        break;
                    case 2:
                        // borderX is the left edge after the move. When it is positive, the left
                        // edge is placed at the first pixel of the column after the one it would
                        // have entered.
                        int borderX = x + offsets[type][0] - dist;
                        if (borderX > 0){
                            x = stage.toPixelX(stage.toColumn(borderX) + 1);
                            x -= offsets[type][0];
                        }
                        else{
                            // The move would cross the map's left side, so the left edge is pinned
                            // to 0. For type 0 this gives x = 13.
                            x = -offsets[type][0];
                        }
                        break;
                }
                break;
            }
            case 1: {
                switch (stage.checkCollision(x + offsets[type][0] + dist,
                                             y + offsets[type][1],
                                             offsets[type][2],
                                             offsets[type][3], this)){
                    case 0:
                        x += dist;
                        ret = true;
                        break;
                    case 2:
                        // borderX is the right edge after the move. The three steps leave the
                        // right edge one pixel left of the blocking column's first pixel: left =
                        // toPixelX(col) - width - 1.
                        int borderX = x + offsets[type][0] + offsets[type][2] + dist;
                        x = stage.toPixelX(stage.toColumn(borderX)) - offsets[type][2];
                        x -= offsets[type][0];
                        x--;
                        break;
                }
                break;
            }
            case 2: {
                switch (stage.checkCollision(x + offsets[type][0],
                                             y + offsets[type][1] - dist,
                                             offsets[type][2],
                                             offsets[type][3], this)){
                    case 0:
                        y -= dist;
                        ret = true;
                        break;
                    case 2:
                        // Same as the left case on the vertical axis. The top edge snaps to the
                        // row below the blocking one, or to 0 at the map's top.
                        int borderY = y + offsets[type][1] - dist;
                        if (borderY > 0){
                            y = stage.toPixelY(stage.toRow(borderY) + 1);
                            y -= offsets[type][1];
                        }
                        else{
                            y = -offsets[type][1];
                        }
                        break;
                }
                break;
            }
            case 3: {
                switch (stage.checkCollision(x + offsets[type][0],
                                             y + offsets[type][1] + dist,
                                             offsets[type][2],
                                             offsets[type][3], this)){
                    case 0:
                        y += dist;
                        ret = true;
                        break;
                    case 2:
                        // Like the right case: the bottom edge ends one pixel above the blocking
                        // row.
                        int borderY = y + offsets[type][1] + offsets[type][3] + dist;
                        y = stage.toPixelY(stage.toRow(borderY)) - offsets[type][3];
                        y -= offsets[type][1];
                        y--;
                        break;
                }
                break;
            }
            default:
                return false;
        }
        return ret;
    }
	
	/**
	 * Walks 3 pixels, but only while idle or walking and with no effect playing. Direction and the
	 * walking state are set even when the move is blocked, so the creature still faces the way it
	 * tried to go. It returns the tryMove result.
	 */
	private boolean tryStep(int dir){
		boolean ret = false;
		if (((state == 0) || (state == 1)) && (effects.size() == 0)){
            ret = tryMove(dir, 3);
            direction = dir;
            setState(1);
        }
        return ret;
	}
	
	/**
	 * Returns to idle only from walking. Hurt, attack and dead states are left for update and
	 * takeHit to end.
	 */
	private void endStep(){
		if (state == 1){
			setState(0);
		}
	}
	
	/**
	 * Returns true when the given rectangle overlaps the body box on both axes.
	 */
	public final boolean containsArea(int left, int top, int width, int height){
		return (Utils.rectsOverlap(left, width, x + offsets[type][0], offsets[type][2]) &&
		Utils.rectsOverlap(top, height, y + offsets[type][1], offsets[type][3]));
		
	}

	/**
	 * Applies a hit if the rectangle overlaps the body box. It returns false for a dead creature
	 * or a miss, and true on overlap even when damaged is 0.
	 */
	public final boolean takeHit(int left, int top, int width, int height, int damaged, int dir, FrameAnimation fx){
		if (state == 4)return false;
		if (containsArea(left, top, width, height)){
			if (damaged > 0){
				// Armour is 5*level minus 5 for types below 3, or minus 2 for the others, and at
				// least 1 damage always lands. Example at level 2, type 0: 20 - (10-5) = 15.
				damaged = Math.max(damaged - (5 * level - ((type < 3)? 5 : 2)), 1);
				hp = Math.max(hp - damaged, 0);
                floatTexts.addElement(new FloatingText("-" + damaged, 0xff0000, 12, 3));
                if (type != 4){
                	// Knockback of 6 pixels in the attacker's direction, through tryMove, so walls
                	// still stop it. Type 4 is never pushed.
                	tryMove(dir, 6);
                }
            }
            // Only types below 3 keep the hit effect. While it plays, that creature cannot step or
            // attack.
            if((fx!=null) && (type<3)){
            	effects.addElement(fx);
            }
            // Zero hp starts the death sequence. Type 4 never enters the hurt state.
            if (hp == 0){
                setState(4);
            }
            else if (type != 4){
            	setState(2);
            }
            return true;
        }
        return false;
    }
	
	/**
	 * Runs once per tick, in this order: animation, death removal and drops, effect and text
	 * pruning, movement, then attacks.
	 */
	public final void update(){
		if (animTimer.getRemaining() == 0){
            // The last death frame has been shown. The creature removes itself and returns, so it
            // does no movement or attacking on this tick. Only types below 3 count as kills and
            // can drop items.
            if ((state == 4) && (frame == (frameIndices[type][state].length - 1))){
                stage.removeMonster(this);
                if (type < 3){
                    stage.getPlayer().addKill();
                    // 随机掉落物品
                    int holdRate;
                    // One roll picks the drop. Below 4 gives item 6, below 12 item 5, below 24
                    // item 4, below 44 item 3, and anything higher gives nothing. A roll of 10
                    // gives item 5.
                    if ((holdRate = Utils.randomInt(0, 100)) < 4){
                        stage.getPlayer().collect(new InventoryItem(6));
                        return;
                    }
                    else if (holdRate < 12){
                        stage.getPlayer().collect(new InventoryItem(5));
                        return;
                    }
                    else if (holdRate < 24){
                        stage.getPlayer().collect(new InventoryItem(4));
                        return;
                    }
                    else if (holdRate < 44){
                        stage.getPlayer().collect(new InventoryItem(3));
                    }
                }
                return;
            }
            // Rearms the 200 ms frame timer before advancing, so the next step happens one tick
            // later.
            animTimer.start();
            animTimer.resume();
            frame = (frame + 1) % (frameIndices[type][state].length);
            // Hurt and attack poses last a single 200 ms tick and then fall back to idle.
            if ((state == 3) || (state == 2)) setState(0);
        }
		// The index only advances when nothing was removed, because removeElementAt shifts later
		// items down into slot i.
		for (int i = 0; i < effects.size();){
            if (((FrameAnimation) effects.elementAt(i)).advance()){
                effects.removeElementAt(i);
            }
            else{
                i++;
            }
        }
        for (int i = 0; i < floatTexts.size();){
            if (((FloatingText) floatTexts.elementAt(i)).isExpired()){
                floatTexts.removeElementAt(i);
            }
            else{
                i++;
            }
        }
        // Chase logic for every type except 4. offX and offY are this creature's position minus
        // the player's.
        if (type != 4){
        	GameWorld player = stage.getPlayer();
            int offX = x - player.getPosX();
            int offY = y - player.getPosY();
            // The player is tracked when near on either axis, not only when near on both.
            if (Math.abs(offX) < 50 || Math.abs(offY) < 50){
                // The creature is more than 10 px above the player, so it steps down. If blocked,
                // it slides sideways when 20+ px off horizontally. If the player is outside its
                // attack box and a random check fails, it takes a random step. Otherwise it stops.
                if (offY < -10){
                    if (!tryStep(3)){
                        if (offX < -20){
                            tryStep(1);
                        }
                        else if (offX > 20){
                            tryStep(0);
                        }
                        else if (!stage.getPlayer().containsArea(x + hitBoxes[type][direction][0],
                                                                 y + hitBoxes[type][direction][1],
                                                                 hitBoxes[type][direction][2],
                                                                 hitBoxes[type][direction][3]) &&
                        			!Utils.randomChance(1, 2)){
                            tryStep(Utils.randomInt(0, 3));
                        }
                        else{
                            endStep();
                        }
                    }
                }
                else if (offY > 20){
                    if (!tryStep(2)){
                        if (offX < -20){
                            tryStep(1);
                        }
                        else if (offX > 20){
                            tryStep(0);
                        }
                        else if (!stage.getPlayer().containsArea(x + hitBoxes[type][direction][0],
                                                                 y + hitBoxes[type][direction][1],
                                                                 hitBoxes[type][direction][2],
                                                                 hitBoxes[type][direction][3]) &&
                        			!Utils.randomChance(1, 2)){
                            tryStep(Utils.randomInt(0, 3));
                        }
                        else{
                            endStep();
                        }
                    }
                }
                else if (offX < -20){
                    if (!tryStep(1)){
                        if (offY < -10){
                            tryStep(3);
                        }
                        else if (offY > 20){
                            tryStep(2);
                        }
                        else if (!stage.getPlayer().containsArea(x + hitBoxes[type][direction][0],
                                                                 y + hitBoxes[type][direction][1],
                                                                 hitBoxes[type][direction][2],
                                                                 hitBoxes[type][direction][3]) &&
                        			!Utils.randomChance(1, 2)){
                            tryStep(Utils.randomInt(0, 3));
                        }
                        else{
                            endStep();
                        }
                    }
                }
                else if (offX > 20){
                    if (!tryStep(0)){
                        if (offY < -10){
                            tryStep(3);
                        }
                        else if (offY > 20){
                            tryStep(2);
                        }
                        else if (!stage.getPlayer().containsArea(x + hitBoxes[type][direction][0],
                                                                 y + hitBoxes[type][direction][1],
                                                                 hitBoxes[type][direction][2],
                                                                 hitBoxes[type][direction][3]) &&
                        			!Utils.randomChance(1, 2)){
                            tryStep(Utils.randomInt(0, 3));
                        }
                        else{
                            endStep();
                        }
                    }
                }
            }
            else{
                // Out of range, the creature wanders randomly on some ticks and stands still on
                // the others.
                if (Utils.randomChance(1, 3)){
                    tryStep(Utils.randomInt(0, 3));
                }
                else{
                    endStep();
                }
            }
        }
        else{
            // Type 4 only ever tries to move up or down.
            tryStep(Utils.randomInt(2, 3));
        }
        // Dead creatures and creatures with an effect playing never attack.
        if ((state != 4) && (effects.size() == 0)){
            if (stage != null){
            	
                // Each attack aims the hitbox for the current facing at the player. The timer is
                // rearmed whether or not the hit lands, but a new random delay is drawn only after
                // a hit.
                if (attackTimer.getRemaining() == 0){
                    switch (type){
                    	case 3:
                    		// Example at level 2: 8*1 + 16 + 5 = 29, plus randomInt(-4, 4). level
                    		// << 1 is 2*level.
                    		if (stage.getPlayer().takeDamage(x + hitBoxes[type][direction][0],
                                    					 y + hitBoxes[type][direction][1],
                                    					 hitBoxes[type][direction][2],
                                    					 hitBoxes[type][direction][3], 
                                    					8 * (level / 2) + 8 * level + 5 + Utils.randomInt(-level << 1, level << 1),
                                    					 new FrameAnimation(1, 0, images))){
                    			// Only types other than 4 switch to the attack pose.
                    			setState(3);
                    			attackTimer.setDuration(Utils.randomInt(2000, 4000));
                    		}
                    		break;
                    	case 4:
                    		// At level 2 the base damage is 6 + 12 + 5 = 23. Type 4 keeps its
                    		// current pose while attacking.
                    		if (stage.getPlayer().takeDamage(x + hitBoxes[type][direction][0],
                                    					 y + hitBoxes[type][direction][1],
                                    					 hitBoxes[type][direction][2],
                                    					 hitBoxes[type][direction][3],
                                    					6 * (level / 2) + 6 * level + 5 + Utils.randomInt(-level << 1, level << 1),
                                    					 new FrameAnimation(2, 0, images))){
                    			attackTimer.setDuration(Utils.randomInt(2000, 4000));
                    		}
                    		break;
                    	default: // 基础攻击
                    		// At level 2 the base damage is 5 + 10 + 5 = 20, with no hit effect.
                    		if (stage.getPlayer().takeDamage(x + hitBoxes[type][direction][0],
                                    					 y + hitBoxes[type][direction][1],
                                    					 hitBoxes[type][direction][2],
                                    					 hitBoxes[type][direction][3], 
                                    					5 * (level / 2) + 5 * level + 5 + Utils.randomInt(-level << 1, level << 1),
                                    					 null)){
                    			setState(3);
                    			attackTimer.setDuration(Utils.randomInt(2000, 4000));
                    		}
                    }
                    attackTimer.start();
                    attackTimer.resume();
                }
                
                // Uses the large type 4 hitbox. The spread here is ±4*level, so at level 2 the
                // damage is 29 plus randomInt(-8, 8).
                if ((type == 4) && (skillTimer.getRemaining() == 0)){
                	// Boss的全屏技能攻击
            		if (stage.getPlayer().takeDamage(x + hitBoxes[type][direction][0],
                            					 y + hitBoxes[type][direction][1],
                            					 hitBoxes[type][direction][2],
                            					 hitBoxes[type][direction][3], 
                            					 8 * (level / 2)+ 8 * level + 5 + Utils.randomInt(-level << 2, level << 2),
                            					 new FrameAnimation(3, 0, images))){
            			skillTimer.setDuration(Utils.randomInt(6000, 8000));
            		}
            		skillTimer.start();
            		skillTimer.resume();
            	}
            }
        }
	}
	
	/**
	 * Draws the sprite with its bottom centre at (sx, sy), then its effects, then its damage
	 * numbers.
	 */
	public final void paint(Graphics g, int sx, int sy){
		// Image slots: 12 for death (shared by all types), 18+type for attack, 22+type for hurt,
		// and 13+type for idle and walking.
		Image img = images[((state == 4)? 12 : ((state == 3)? 18 + type : ((state == 2)? 22 + type : 13 + type)))];
        // Sets the column width: four columns for death, one for hurt and attack, two for type 2
        // idle and walking, and three otherwise.
        int width = (state == 4)? (img.getWidth() >> 2) : ((state == 2 || state == 3) ? img.getWidth() : ((type == 2) ? (img.getWidth() >> 1) : (img.getWidth() / 3)));
        // Three rows, one per facing, except the death sheet and type 4 sheets, which have a
        // single row.
        int height = (state == 4 || type == 4) ? (img.getHeight()) : (img.getHeight() / 3);
        // Facing up uses row 0 and facing down uses row 2. Left and right share the middle row,
        // and left passes transform 1.
        GameCanvas.drawRegion(g, img, frameIndices[type][state][frame] * width,
        					  (state == 4 || direction == 2 || type == 4)? 0 : ((direction == 3)? height << 1 : height), 
        					  width, height, (state != 4 && direction == 0)? 1 : 0, sx, 
        					  sy + ((state == 3 && type == 0)? 1 : 0), 
        					  Graphics.BOTTOM | Graphics.HCENTER);
        for(int i=0; i<effects.size(); i++){
            ((FrameAnimation) effects.elementAt(i)).draw(g, sx, sy);
        }
        // Resets the clip to the full screen before the texts are drawn.
        g.setClip(0, 0, screen.width, screen.height);
        // Texts are drawn relative to the top of the body box.
        for (int i = 0; i < floatTexts.size(); i++){
        	((FloatingText) floatTexts.elementAt(i))
        		.render(g, sx, sy + offsets[type][1]);
        }
	}
	
	/**
	 * Returns the live vector. Changes made by the caller also change what writeState saves.
	 */
	public final Vector getMessages(){
		return messages;
	}
	
	/**
	 * Pair of pause: it restarts every timer this creature and its effects and texts own.
	 */
	public final void resume(){
		animTimer.resume();
        attackTimer.resume();
        skillTimer.resume();
        for (int i = 0; i < effects.size(); i++){
            ((FrameAnimation) effects.elementAt(i)).resume();
        }
        for (int i = 0; i < floatTexts.size(); i++){
            ((FloatingText) floatTexts.elementAt(i)).resume();
        }
	}
	
	public final void pause(){
		animTimer.pause();
		attackTimer.pause();
		skillTimer.pause();
		for(int i=0; i<effects.size(); i++){
			((FrameAnimation) effects.elementAt(i)).pause();
		}
		for(int i=0; i<floatTexts.size(); i++){
			((FloatingText) floatTexts.elementAt(i)).pause();
		}
	}
	
	/**
	 * Only a real change resets the frame and restarts the frame timer, so repeated walk steps do
	 * not restart the walk cycle.
	 */
	private void setState(int state){
		if (this.state != state){
            this.state = state;
            frame = 0;
            animTimer.start();
            animTimer.resume();
        }
	}
	
	/**
	 * Reads fields in exactly the order writeState writes them. Messages are appended to the
	 * existing list, while effects and texts replace theirs.
	 */
	private void readState(DataInputStream dataIn) throws IOException{
        level = dataIn.readInt(); 
		type = dataIn.readInt();
        x = dataIn.readInt();
        y = dataIn.readInt();
        state = dataIn.readInt();
        direction = dataIn.readInt();
        frame = dataIn.readInt();
        hp = dataIn.readInt();
        int msgCount = dataIn.readInt();
        for (int i = 0; i < msgCount; i++){
            messages.addElement(dataIn.readUTF());
        }
        effects.removeAllElements();
        int fxCount = dataIn.readInt();
        for (int i = 0; i < fxCount; i++){
            effects.addElement(new FrameAnimation(dataIn, images));
        }
        floatTexts.removeAllElements();
        int ftCount = dataIn.readInt();
        for (int i = 0; i < ftCount; i++){
            floatTexts.addElement(new FloatingText(dataIn));
        }
	}
	
	/**
	 * The layout is: level, type, x, y, state, direction, frame, hp, then counted lists of
	 * messages, effects and floating texts. Timers are not written.
	 */
	public final void writeState(DataOutputStream dataOut) throws IOException{
        dataOut.writeInt(level); 
		dataOut.writeInt(type);
        dataOut.writeInt(x);
        dataOut.writeInt(y);
        dataOut.writeInt(state);
        dataOut.writeInt(direction);
        dataOut.writeInt(frame);
        dataOut.writeInt(hp);
        dataOut.writeInt(messages.size());
        for (int i = 0; i < messages.size(); i++){
            dataOut.writeUTF((String)messages.elementAt(i));
        }
        dataOut.writeInt(effects.size());
        for (int i = 0; i < effects.size(); i++){
            ((FrameAnimation) effects.elementAt(i)).save(dataOut);
        }
        dataOut.writeInt(floatTexts.size());
        for (int i = 0; i < floatTexts.size(); i++){
            ((FloatingText) floatTexts.elementAt(i)).writeState(dataOut);
        }
	}
	
}
