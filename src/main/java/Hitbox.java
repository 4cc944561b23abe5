public final class Hitbox {
    private int x;
    private int y;
    private int width;
    private int height;
    private int hitX;
    private int hitY;
    private int hitWidth;
    private int type;

    public Hitbox(int type, int x, int y, int width, int height, int hitX, int hitY, int hitWidth) {
       this.type = type;
       this.x = x;
       this.y = y;
       this.width = width;
       this.height = height;
       this.hitX = hitX;
       this.hitY = hitY;
       this.hitWidth = hitWidth;
    }

    public final boolean matches(int type, int x, int y, int width, int height) {
        if (this.type == type && Utils.rectsOverlap(x, width, this.x, this.width)) {
            if (Utils.rectsOverlap(y, height, this.y, this.height)) {
                return true;
            }
        }
        return false;
    }
    public final int getHitX() {
        return hitX; 
    }
    public final int getHitY() { 
        return hitY; 
    }
    public final int getHitWidth() { 
        return hitWidth; 
    }
}
