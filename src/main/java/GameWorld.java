/*
 * Player character of the game world. It holds position, facing, animation state, hit points,
 * stage, combo and kill count, and acts on move, attack and fire calls against the TileMap it
 * registers with. Movement tests the body box against the map, snaps to tile edges when blocked,
 * and, while no monsters are present, follows warp triggers and starts scripts. Attacks use
 * per-direction hit areas and build a combo; at five, fire launches Fireball effects through the
 * level. update must run regularly to step the animation and drop finished effects and texts, and
 * load reads fields in exactly the order writeState writes them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld implements GameScene {
    private static final String[] labels;
    /**
     * Indexed by state, then by frame; each value times the frame width gives the x of the sprite
     * column drawn by paint.
     */
    private static final byte[][] frameTable;
    
    static {
        frameTable = new byte[][] {
            new byte[] {0}, new byte[] {1, 0, 2, 0}, new byte[] {0}, new byte[] {0}
        };
        
        // Texts for floating messages: index 0 prefixes damage taken, index 1 marks a stage-up and
        // index 2 prefixes a collected item's name.
        labels = Utils.splitText(Resources.getString(4), "/");
    }
   
    private static final int[] offsets;
   
    static {
        // Body box relative to posX/posY as x offset, y offset, width, height; with posX 100 the
        // box spans x 87 to 113.
        offsets = new int[] {-13, -26, 26, 26};
    }
    
   
    private static final int[][] hitboxes;
 
    static {
        // Attack areas indexed by direction, in the same x, y, width, height form as offsets;
        // direction 0 spans posX-35 to posX and direction 1 spans posX to posX+35.
        hitboxes = new int[][] { 
            {-35, -44, 35, 40}, 
            {0, -44, 35, 40}, 
            {-25, -54, 50, 27}, 
            {-25, -27, 50, 35} 
        };
    }
   
    private TileMap level;
    private StoryScreen listener;
    private Image[] sprites;
   
    private Vector messages;
    private Vector effects;
   
    private int maxHp;
    private int hp;
    private int combo;
    private int killsToNextLevel;
    private int stage;
   
    private InventoryItem weapon;
    private InventoryList inventory;
   
    private CountdownTimer attackTimer;
    private CountdownTimer animTimer;
   
    private int posX;
    private int posY;
    private int state;
    private int direction;
    private int frame;
    private boolean active;
   
    private GameCanvas view;

    public GameWorld(StoryScreen listener, Image[] sprites) {
        view = GameCanvas.getInstance();
        
        attackTimer = new CountdownTimer(500);
        // Expired at once so the first attack or fire is allowed without waiting 500 ms.
        attackTimer.expire();
        attackTimer.resume();
        animTimer = new CountdownTimer(200);
        animTimer.resume();
        messages = new Vector();
        effects = new Vector();
        
        this.listener = listener;
        this.sprites = sprites;
        // Stage 1 gives maxHp (1/2*5+5)*(1+10) = 55 and six kills to the next stage.
        setStage(1); 
        setDirection(3);
        setState(0);
    }

    public final void setLevel(TileMap level) {
        this.level = level;
        // Registers this object as the player so the map can reach it.
        level.setPlayer(this);
    }
    public final void setInventory(InventoryList inventory) {
        this.inventory = inventory;
    } 
    public final void setPosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;        
    }
    public final void setDirection(int direction) {
        // Values outside 0 to 3 are ignored and the old direction is kept.
        switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3:
                this.direction = direction;
                break;
        }
    }
    public final void setActive(boolean active) {
        this.active = active;        
    }
 
    private void setStage(int stage) {
        this.stage = stage;        
        // Integer division makes the first factor step every two stages: stage 2 gives 10*12 =
        // 120, stage 3 gives 10*13 = 130.
        maxHp = (stage / 2 * 5 + 5) * (stage + 10);
        hp = maxHp;        
        killsToNextLevel = stage + 5;
    }
    public final int getPosX() { 
        return posX; 
    }
    public final int getPosY() { 
        return posY; 
    } 
    public final int getMaxHp() { 
        return maxHp; 
    }
    public final int getHp() { 
        return hp; 
    }
    public final int getCombo() { 
        return combo; 
    }
    public final int getStage() { 
        return stage; 
    }
    public final int getAttack() { 
        return stage * 10; 
    } 
    public final int getDefence() { 
        return stage * 5; 
    }
   
    public final void setWeapon(InventoryItem weapon) { 
      this.weapon = weapon; 
    } 
    public final InventoryItem getWeapon() { 
        return weapon; 
    }
    public final void move(int direction) {
        if (level == null) {
           return;
        }
        // No movement during the attack state 3 or the hurt state 2, or while any hit effect is
        // still playing.
        if (state == 3 || state == 2 || effects.size() != 0) {
            return;
        }
                
        switch (direction) {
            case 0:
                // Each branch probes the body box shifted 5 px in the move direction; result 0
                // moves the full step, 2 snaps to the blocking tile's edge, and any other result
                // leaves the position unchanged.
                switch (level.checkCollision(posX + offsets[0] - 5, posY + offsets[1], offsets[2], offsets[3], this)) {
                    case 2:
                        int hmax = posX + offsets[0] - 5;
                        // Puts the box's left edge on the pixel start of the column after the
                        // blocked one; if the probe is at or left of 0, the box is pinned at x 0
                        // by setting posX to 13.
                        posX = hmax > 0? level.toPixelX(level.toColumn(hmax) + 1) - offsets[0]: 0 - offsets[0];
                        break;
                    case 0:
                        posX -= 5;
                        break;
                }
                break;
            case 1:
                switch (level.checkCollision(posX + offsets[0] + 5, posY + offsets[1], offsets[2], offsets[3], this)) {
                    case 0:
                        posX += 5;
                        break;
                    case 2:
                        // Leaves the box's right edge one pixel before the start of the blocking
                        // column.
                        posX = level.toPixelX(level.toColumn(posX + offsets[0] + offsets[2] + 5)) - offsets[2] - offsets[0] - 1;
                        break;
                }
                break;
            case 2:
                switch (level.checkCollision(posX + offsets[0], posY + offsets[1] - 5, offsets[2], offsets[3], this)) {
                    case 2:
                        int vmax = posY + offsets[1] - 5;
                        // Same as the left snap on the vertical axis, pinning the box top at y 0
                        // when the probe is at or above 0.
                        posY = vmax > 0? level.toPixelY(level.toRow(vmax) + 1) - offsets[1]: 0 - offsets[1];
                        break;
                    case 0:
                        posY -= 5;
                        break;
                }
                break;
            case 3:
                switch (level.checkCollision(posX + offsets[0], posY + offsets[1] + 5, offsets[2], offsets[3], this)) {
                    case 0:
                        posY += 5;
                        break;
                    case 2:
                        // Leaves the box's bottom edge one pixel above the blocking row.
                        posY = level.toPixelY(level.toRow(posY + offsets[1] + offsets[3] + 5)) - offsets[3] - offsets[1] - 1;
                        break;
                }
                break;
        }

        // Facing and the moving state are set even when the step was blocked.
        setDirection(direction);
        setState(1);
                
        Hitbox warp;
        // Warps are taken only while no monsters are active; after loading, active becomes true
        // when the new level has monsters, and the player is placed at the trigger's target.
        if (!active) {
            if ((warp = level.findTrigger(direction, posX + offsets[0], posY + offsets[1], offsets[2], offsets[3])) != null) {
                try {
                    level.loadLevel(warp.getTargetLevel());
                } catch (IOException e) {
                    GameCanvas.getInstance().showError(e, getClass().getName());
                }
                active = level.countMonsters() != 0;
                setPosition(warp.getTargetX(), warp.getTargetY());
            }
        }
        if (level.canInteract(posX + offsets[0], posY + offsets[1], offsets[2], offsets[3])) {
            listener.startScript(level.getScriptLines());
        }
    }
    public final void reset(boolean safe) {
        // Returns to state 0 whatever the argument.
        setState(0);
    }
    public final void attack() {
        if (active) {
            // An attack needs the 500 ms timer to have run out and no hit effect in play.
            if (attackTimer.getRemaining() == 0 && effects.size() == 0) {
                setState(3);
                if (level != null) {
                    // Damage is stage*10 plus a random offset from -stage to stage, e.g. 30 with a
                    // spread of 3 at stage 3; a hit raises the combo, capped at 5.
                    if (level.hitMonsters(posX + hitboxes[direction][0], posY + hitboxes[direction][1], 
                            hitboxes[direction][2], hitboxes[direction][3], 
                            stage * 10 + Utils.randomInt(-stage, stage), direction, null) && combo < 5) {
                        ++combo;
                    }                    
                }
                attackTimer.start();
                attackTimer.resume();
            }
        } else {
            // Outside combat the same action starts the dialog found at the player's position and
            // facing.
            listener.startScript(level.findDialog(posX, posY, direction));
        }
    }
    public final void fire() {
        // Fire needs a full combo of 5 in addition to the attack conditions.
        if (active && combo == 5 && attackTimer.getRemaining() == 0 && effects.size() == 0) {
            if (level != null) {
                // Type 0 sends one fireball 32 px out in the facing direction; types 1 and 2 send
                // four, one each way, passing the type on.
                switch (weapon.getType()) {
                    case 0:
                        switch (direction) {
                            case 0:
                                level.addEffect(new Fireball(posX - 32, posY, 0, 0, stage, level, sprites));
                                break;
                            case 1:
                                level.addEffect(new Fireball(posX + 32, posY, 1, 0, stage, level, sprites));
                                break;
                            case 2:
                                level.addEffect(new Fireball(posX, posY - 32, 2, 0, stage, level, sprites));
                                break;
                            case 3:
                                level.addEffect(new Fireball(posX, posY + 32, 3, 0, stage, level, sprites));
                                break;
                        }
                        break;
                    case 1:
                        level.addEffect(new Fireball(posX - 32, posY, 0, 1, stage, level, sprites));
                        level.addEffect(new Fireball(posX + 32, posY, 1, 1, stage, level, sprites));
                        level.addEffect(new Fireball(posX, posY - 32, 2, 1, stage, level, sprites));
                        level.addEffect(new Fireball(posX, posY + 32, 3, 1, stage, level, sprites));
                        break;
                    case 2:
                        level.addEffect(new Fireball(posX - 32, posY, 0, 2, stage, level, sprites));
                        level.addEffect(new Fireball(posX + 32, posY, 1, 2, stage, level, sprites));
                        level.addEffect(new Fireball(posX, posY - 32, 2, 2, stage, level, sprites));
                        level.addEffect(new Fireball(posX, posY + 32, 3, 2, stage, level, sprites));
                        break;
                }
            }
            // The cooldown restarts and the combo is spent even if no level is set.
            attackTimer.start();
            attackTimer.resume();
            combo = 0;
        }
    }
    public final boolean containsArea(int px, int py, int pw, int ph) {
        // True when the rectangle overlaps the body box on both axes.
        if (Utils.rectsOverlap(px, pw, posX + offsets[0], offsets[2]) && Utils.rectsOverlap(py, ph, posY + offsets[1], offsets[3])) {
            return true;
        }
        return false;
    }
    public final void heal(int amount) { 
        hp = Math.min(hp + amount, maxHp); 
    }
    public final boolean takeDamage(int px, int py, int pw, int ph, int damage, FrameAnimation anim) {
        if (containsArea(px, py, pw, ph)) {
            // Defence is stage*5 and at least 1 damage always gets through: at stage 2, 8 damage
            // becomes max(8-10, 1) = 1.
            damage = Math.max(damage - stage * 5, 1);
            hp = Math.max(hp - damage, 0);
            messages.addElement(new FloatingText(labels[0] + damage, 0xff0000, 12, 3));
            if (anim != null) {
               effects.addElement(anim);
            }
            // Each hit taken costs one combo point, never below 0.
            if (combo > 0) {
               --combo;
            }
            setState(2);
            // hp is clamped at 0, and reaching it hands control to the ending.
            if (hp == 0) {
               listener.showEnding();
            }
            return true;
        }
        return false;
    }
    public final void addKill() {
        // Short-circuit keeps the counter untouched from stage 9 on, so 9 is the highest stage;
        // setStage also refills hp.
        if (stage < 9 && --killsToNextLevel == 0) {
            setStage(stage + 1);
            messages.addElement(new FloatingText(labels[1], 0xffff, 25, 1));
        }
    }
    public final void collect(InventoryItem item) {
        inventory.addItem(item);
        messages.addElement(new FloatingText(labels[2] + item.getName(), 0xffff00, 20, 2));
    }
    public final void update() {
        // Every 200 ms the frame steps modulo the current state's frame count, and attack and hurt
        // states fall back to idle after one tick.
        if (animTimer.getRemaining() == 0) {
            animTimer.start();
            animTimer.resume();
            frame = (frame + 1) % frameTable[state].length;
            if (state == 3 || state == 2) {
                setState(0);
            }
        }
        // The index grows only when nothing was removed, so no element is skipped after a removal.
        for (int i = 0; i < effects.size();) {
            if (((FrameAnimation) effects.elementAt(i)).advance()) {
                effects.removeElementAt(i);
            } else {
                ++i;
            }
        }
        for (int i = 0; i < messages.size();) {
            if (((FloatingText)messages.elementAt(i)).isExpired()) {
                messages.removeElementAt(i);
            } else {
                ++i;
            }
        }
    }
    public final void paint(Graphics g, int posX, int posY) {
        // Sprite 10 for attack, 11 for hurt, 9 while monsters are active, else 8.
        Image image = sprites[state == 3 ? 10: state == 2 ? 11: active ? 9: 8];
        // Idle and moving sprites hold three frame columns; attack and hurt sprites are one frame
        // wide.
        int width = state == 0 || state == 1 ? image.getWidth() / 3 : image.getWidth(); 
        int height = image.getHeight() / 3;        
        // Rows are picked by facing: up uses row 0, down row 2, left and right row 1, with left
        // drawn using transform 1; the hurt pose is drawn 3 px lower.
        GameCanvas.drawRegion(g, image, frameTable[state][frame] * width, direction == 2? 0: direction == 3? height * 2: height, 
            width, height, direction == 0? 1: 0, posX, posY + (state == 2? 3: 0), Graphics.BOTTOM | Graphics.HCENTER);
        // Resets the clip to the whole view before the effect and text passes.
        g.setClip(0, 0, view.width, view.height);
        for (int i = 0; i < effects.size(); ++i) {
            ((FrameAnimation)effects.elementAt(i)).draw(g, posX, posY);
        }
        g.setClip(0, 0, view.width, view.height);
        // Texts are anchored at the top of the body box, 26 px above posY.
        for (int i = 0; i < messages.size(); ++i) {
            ((FloatingText)messages.elementAt(i)).render(g, posX, posY + offsets[1]);
        }
    }
    public final void paintHud(Graphics g, int posX, int posY) {
        // Draws the first frame of the down-facing row at a fixed screen spot.
        Image image = sprites[active ? 9: 8];
        int width = image.getWidth() / 3;        
        int height = image.getHeight() / 3;        
        GameCanvas.drawRegion(g, image, 0, height * 2, width, height, 0, 27, 85, Graphics.BOTTOM | Graphics.HCENTER);
    }
    
    public final void resume() {
        attackTimer.resume();
        animTimer.resume();
        for (int i = 0; i < effects.size(); ++i) {
            ((FrameAnimation)effects.elementAt(i)).resume();
        }
        for (int i = 0; i < messages.size(); ++i) {
            ((FloatingText)messages.elementAt(i)).resume();
        }
    }
    
    public final void pause() {
        attackTimer.pause();
        animTimer.pause();
        for (int i = 0; i < effects.size(); ++i) {
            ((FrameAnimation)effects.elementAt(i)).pause();
        }
        for (int i = 0; i < messages.size(); ++i) {
            ((FloatingText)messages.elementAt(i)).pause();
        }
    }
   
    /**
     * Reads in writeState's order, so the two must change together; inventory must already be set,
     * and weapon is rebuilt from its saved type.
     */
    public final void load(DataInputStream in) throws IOException {
        posX = in.readInt();
        posY = in.readInt();
        state = in.readInt();
        direction = in.readInt();
        frame = in.readInt();
        active = in.readBoolean();
        maxHp = in.readInt();
        hp = in.readInt();
        combo = in.readInt();
        killsToNextLevel = in.readInt();
        stage = in.readInt();
        weapon = new InventoryItem(in.readInt());
        // Effects and texts are cleared and rebuilt from the stream.
        inventory.readState(in);
        effects.removeAllElements();
        int effectLen = in.readInt();
        for (int i = 0; i < effectLen; ++i) {
            effects.addElement(new FrameAnimation(in, sprites));
        }
        messages.removeAllElements();
        int messageLen = in.readInt();
        for (int i = 0; i < messageLen; ++i) {
            messages.addElement(new FloatingText(in));
        }
    }
    public final void writeState(DataOutputStream out) throws IOException {
        out.writeInt(posX);
        out.writeInt(posY);
        out.writeInt(state);
        out.writeInt(direction);
        out.writeInt(frame);
        out.writeBoolean(active);
        out.writeInt(maxHp);
        out.writeInt(hp);
        out.writeInt(combo);
        out.writeInt(killsToNextLevel);
        out.writeInt(stage);
        out.writeInt(weapon.getType());
        inventory.writeState(out);
        out.writeInt(effects.size());
        for (int i = 0; i < effects.size(); ++i) {
            ((FrameAnimation)effects.elementAt(i)).save(out);
        }
        out.writeInt(messages.size());
        for (int i = 0; i < messages.size(); ++i) {
            ((FloatingText)messages.elementAt(i)).writeState(out);
        }
    }
   
    private void setState(int state) {
        // Frame and animation timer restart only on a real change, so repeated move calls do not
        // restart the walk cycle.
        if (this.state != state) {
            this.state = state;
            frame = 0;
            animTimer.start();
            animTimer.resume();
        }
    }
}
