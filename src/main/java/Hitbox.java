/**
 * A rectangular trigger tied to a facing direction, holding a target level and target position.
 * matches is true only when the given direction equals the stored one and the given rectangle
 * overlaps the area on both axes, each axis tested with Utils.rectsOverlap; GameWorld.move uses a
 * found trigger to load the target level and place the player at the target coordinates.
 */
public final class Hitbox {
    private int x;
    private int y;
    private int width;
    private int height;
    private int targetLevel;
    private int targetX;
    private int targetY;
    private int direction;

    public Hitbox(int direction, int x, int y, int width, int height, int targetLevel, int targetX, int targetY) {
       this.direction = direction;
       this.x = x;
       this.y = y;
       this.width = width;
       this.height = height;
       this.targetLevel = targetLevel;
       this.targetX = targetX;
       this.targetY = targetY;
    }

    public final boolean matches(int direction, int x, int y, int width, int height) {
        if (this.direction == direction && Utils.rectsOverlap(x, width, this.x, this.width)) {
            if (Utils.rectsOverlap(y, height, this.y, this.height)) {
                return true;
            }
        }
        return false;
    }
    public final int getTargetLevel() {
        return targetLevel; 
    }
    public final int getTargetX() { 
        return targetX; 
    }
    public final int getTargetY() { 
        return targetY; 
    }
}
