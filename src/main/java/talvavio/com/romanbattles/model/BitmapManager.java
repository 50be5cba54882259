package talvavio.com.romanbattles.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the drawables shown on the battle and campaign maps by name, each decoded once, and picks
 * a soldier's image for its animation state.
 */
public class BitmapManager {

    private static final String FALLEN_SOLDIER = "fallen_soldier";
    private static final byte ATTACK_FRAMES = 4;

    private static Context context;
    private static final Map<String, Bitmap> bitmaps = new HashMap<>();

    /**
     * Given once by the program when it starts.
     */
    public static void setContext(Context context) {
        BitmapManager.context = context.getApplicationContext();
    }

    /**
     * The drawable of that name, mirrored left to right when flip is true.
     */
    public static synchronized Bitmap loadBitmap(String name, boolean flip) {
        String key = name + (flip ? "_flipped" : "");
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null) {
            if (flip) {
                Bitmap original = loadBitmap(name, false);
                Matrix mirror = new Matrix();
                mirror.preScale(-1, 1);
                bitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), mirror, false);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
                bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);
            }
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * The art faces right, so it is mirrored when flip is true. Each ATTACKING call
     * steps animationNumber through 1 to 4; blows land on 3.
     */
    public static void assignAnimation(SoldierBase base, boolean flip, SoldierBase.ANIMATION_STATE state) {
        if (state == SoldierBase.ANIMATION_STATE.ATTACKING) {
            base.animationNumber = (byte) (base.animationNumber % ATTACK_FRAMES + 1);
        }
        String name = state == SoldierBase.ANIMATION_STATE.DEAD ? FALLEN_SOLDIER : base.subType.getSubType().toLowerCase();
        base.bitmap = loadBitmap(name, flip);
    }
}
