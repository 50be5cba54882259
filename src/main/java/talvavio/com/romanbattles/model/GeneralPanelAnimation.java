/*
 * Plays short explosion sprite animations at fixed points. Each instance counts frames from 1 up
 * to a per-type stage count. The static update walks a shared list, advances frames every second
 * call and drops finished animations, while getBitmap loads the image for the current frame.
 * getBitmap must run before getX or getY, since those center the point using the bitmap it stored.
 */
package talvavio.com.romanbattles.model;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.List;

public class GeneralPanelAnimation {
    public int x;
    public int y;
    private Bitmap bitmap;
    private byte currentAnimation = 1;
    private byte animationStageCount;
    private TYPE type;
    private byte TTLBetweenAnimation = 1;


    public GeneralPanelAnimation(TYPE type, int x, int y){
        this.type = type;
        this.x = x;
        this.y = y;

        switch (type){
            case MAGIC_MISSLE_EXPLOSION:
                this.animationStageCount = 7;
                break;
            case WATER_EXPLOSION:
                this.animationStageCount = 7;
                break;
            case FIREBALL_EXPLOSION:
                this.animationStageCount = 7;
                break;
        }
    }

    public static void update(List<GeneralPanelAnimation> generalAnimations){
        Iterator<GeneralPanelAnimation> iterator = generalAnimations.iterator();
        GeneralPanelAnimation animation = null;
        while (iterator.hasNext()){
            animation = iterator.next();
            // Post-decrement: a TTL of 1 tests false and drops to 0, then the next call matches
            // and resets it to 1, so each frame lasts two calls and a 7-frame animation is removed
            // on the 14th call.
            if(animation.TTLBetweenAnimation-- == 0){
                if(animation.currentAnimation == animation.animationStageCount){
                    iterator.remove();
                    continue;
                }
                animation.currentAnimation++;
                animation.TTLBetweenAnimation = 1;
            }
        }

    }

    public Bitmap getBitmap(){
        switch (this.type){
            case MAGIC_MISSLE_EXPLOSION:
                bitmap = BitmapManager.loadBitmap("magic_explosion_" + currentAnimation,true);
                break;
            case WATER_EXPLOSION:
                bitmap = BitmapManager.loadBitmap("water_explosion_" + currentAnimation,true);
                break;
            case FIREBALL_EXPLOSION:
                bitmap = BitmapManager.loadBitmap("fireball_explosion_" + currentAnimation,true);
                break;
        }
        return bitmap;
    }

    public int getX(){
        // Returns the left edge that centers the current bitmap on x.
        return this.x - bitmap.getWidth() / 2;
    }

    public int getY(){
        return this.y - bitmap.getHeight() / 2;
    }


    enum TYPE{
        FIREBALL_EXPLOSION, WATER_EXPLOSION, MAGIC_MISSLE_EXPLOSION
    }
}
