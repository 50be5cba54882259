/*
 * Plays battle sounds for soldiers on screen. Each call to process scans both armies and, for each
 * living soldier in view, picks an attack or movement sound by base type. play throttles per
 * sound, not per soldier, using the time of that sound's last play and a minimum gap for each
 * sound. A crowd of fighters therefore yields one sword strike at a time.
 */
package talvavio.com.romanbattles.model;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import talvavio.com.romanbattles.R;

public class SoundManager {

    public int screenHeight;
    public int screenWidth;
    /**
     * Allows at most 15 simultaneous streams, played on the music stream.
     */
    SoundPool soundPool = new SoundPool(15,
            AudioManager.STREAM_MUSIC, 0);
    private int sword1, walk1, arrow1, galloping1, human;
    private HashMap<Integer, Long> playMap = new HashMap<>();
    /**
     * Minimum milliseconds between two plays of the same sound. human is 0, so it may replay on
     * any later millisecond.
     */
    private HashMap<Integer, Long> lengthMap = new HashMap<>();

    public SoundManager(int screenHeight, int screenWidth, Context context) {
        this.screenHeight=screenHeight;
        this.screenWidth=screenWidth;
        sword1 = soundPool.load(context, R.raw.sword_strike_1, 1);
        walk1 = soundPool.load(context, R.raw.walking_gravel_revised, 1);
        arrow1 = soundPool.load(context, R.raw.arrow, 1);
        galloping1 = soundPool.load(context, R.raw.galloping, 1);
        human = soundPool.load(context, R.raw.human_sound, 1);
        lengthMap.put(sword1, 500l);
        lengthMap.put(walk1, 800l);
        lengthMap.put(arrow1, 150l);
        lengthMap.put(galloping1, 750l);
        lengthMap.put(human, 0l);
    }

    public void process(Army userArmy, Army enemyArmy, float pan_x, float pan_y, float scale) {
        processArmy(userArmy, pan_x, pan_y, scale);
        processArmy(enemyArmy, pan_x, pan_y, scale);
    }

    /**
     * Converts world to screen position using the pan offset and compares it with the screen size
     * divided by scale, so at scale 2 a 1080-wide screen accepts x from 0 to 540. Attacking takes
     * priority over moving: ranged units use the arrow sound and all others the sword.
     */
    private void processArmy(Army army, float pan_x, float pan_y, float scale) {
        float screenWidth = this.screenWidth / scale;
        float screenHeight = this.screenHeight / scale;
        for (SoldierBase base : army.getWholeArmy()) {
            float x = base.x + pan_x;
            float y = base.y + pan_y;
            if (!base.dead && x >= 0 && x <= screenWidth && y >= 0 && y <= screenHeight) {
                if (base.attacking) {
                    switch (base.baseType) {
                        case RANGE:
                            play(arrow1, 1, 1);
                            break;

                        default:
                            play(sword1, 1, 1);
                            break;
                    }
                } else if (base.moving) {
                    switch (base.baseType) {
                        case CAV:
                            play(galloping1, .1f, .1f);
                            break;
                        default:
                            play(walk1, .6f, .6f);
                            break;
                    }
                }
            }
        }
    }

    private void play(int sound, float left, float right) {
        if (canPlay(sound)) {//for fast animation, do not play when it's too fast
            soundPool.play(sound, left, right, 0, 0, 1);
            playMap.put(sound, System.currentTimeMillis());
        }
    }

    public void playMovementOrderSound(SoldierBase selectedSoldier) {
        if(selectedSoldier!=null) {
            play(human, .5f, .5f);
        }
    }

    /**
     * A sound that has never been played may always play.
     */
    private boolean canPlay(int sound) {
        return !playMap.containsKey(sound) || (System.currentTimeMillis() - playMap.get(sound)) > lengthMap.get(sound);
    }
}
