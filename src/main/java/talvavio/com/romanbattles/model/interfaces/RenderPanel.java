/*
 * Panel with one step that advances its state and one that draws onto a Canvas.
 */
package talvavio.com.romanbattles.model.interfaces;

import android.graphics.Canvas;

public interface RenderPanel {

    public void render(Canvas canvas);

    public void update();

}
