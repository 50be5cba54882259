package talvavio.com.romanbattles;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStreamWriter;
import java.io.Writer;

import talvavio.com.romanbattles.model.Army;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of every test: media info for the sounds Robolectric cannot decode, the main
 * menu started as the player starts it, and the few view and file steps the tests share.
 */
final class GameHost {

    private GameHost() {
    }

    static MainActivity startMainMenu() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Saves the army as the create-army flow does: the next ArmyN.json, counted in ROMAN_ARMIES.
     */
    static void saveArmy(Context context, Army army) throws Exception {
        int number = context.getSharedPreferences("ROMAN1", Context.MODE_PRIVATE).getInt("ROMAN_ARMIES", 0) + 1;
        army.setArmyFileNum((short) number);
        try (Writer writer = new OutputStreamWriter(context.openFileOutput("Army" + number + ".json", Context.MODE_PRIVATE))) {
            writer.write(army.toJSON().toString());
        }
        context.getSharedPreferences("ROMAN1", Context.MODE_PRIVATE).edit().putInt("ROMAN_ARMIES", number).commit();
    }
}
