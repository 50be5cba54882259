/*
 * Draws and runs the campaign map on a SurfaceView: update and render implement RenderPanel and
 * are handed, with the surface holder, to a GameThread. Each update moves both sides' armies, adds
 * gold, checks whether armies have reached forts or each other, and then lets CampaignAI act.
 * Contact pauses the thread and shows a dialog. Confirming the dialog stores the participants in
 * the battle or siege fields and launches the Battle activity, finishing this one. regBattleResult
 * or siegeResult later writes the outcome into the CampaignHolder and clears attackMode so the
 * checks resume. Touches pan and zoom the camera kept in the holder (mPosX, mPosY, scaleFactor),
 * and taps select the armies and forts that the public selection methods act on.
 */
package talvavio.com.romanbattles;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.List;

import talvavio.com.romanbattles.Dialogs.CampaignOptionMenu;
import talvavio.com.romanbattles.Dialogs.CampaignSelectMenu;
import talvavio.com.romanbattles.Dialogs.ViewArmyAndPurchaseMenu;
import talvavio.com.romanbattles.activities.Battle;
import talvavio.com.romanbattles.activities.Campaign;
import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.CampaignHolder;
import talvavio.com.romanbattles.model.CoordinateMap;
import talvavio.com.romanbattles.model.Fortification;
import talvavio.com.romanbattles.model.GameThread;
import talvavio.com.romanbattles.model.GeneralCallback;
import talvavio.com.romanbattles.model.ViewLoadManager;
import talvavio.com.romanbattles.model.interfaces.RenderPanel;
import talvavio.com.romanbattles.view_model.MapArmy;

//Campaign VIEW
public class CampaignMap extends SurfaceView implements SurfaceHolder.Callback, RenderPanel {
    /**
     * A Java thread cannot be restarted, so a terminated GameThread is replaced by a fresh one;
     * volatile makes the replacement visible to other threads.
     */
    public volatile GameThread thread;
    /**
     * Decoded without density scaling, so its pixel size is the coordinate space for fort and army
     * positions and for the camera offsets.
     */
    public Bitmap map;    //map campaign is played

    //enviroment and fonts
    private Paint whitePaint;
    /**
     * Uses 12 px text like yellowPaint, but both are drawn while the canvas is scaled, so their
     * labels grow with the zoom.
     */
    private Paint labelWhite;
    private Paint yellowPaint;
    private Paint transparentPaint;
    public Bitmap settings; //settings icon

    /**
     * Taken from the display metrics rather than the view's measured size; these values bound the
     * camera in renderMap and place the HUD.
     */
    public int width;  //width of display
    public int height; //height of display

    //MAP VITAL CAMPAIGN INFORMATION
    protected CampaignHolder campaignHolder; //holds every data of the current campaign

    //when the map is touch check if army or fortifications were touched
    private Fortification selectedFortification; //fortification selected
    private MapArmy selectedArmy; //map army that its been selected

    /**
     * Set only when the siege dialog's Battle button is pressed, read by siegeBattle and cleared
     * again by siegeResult.
     */
    private MapArmy siegeArmy; //army participation in the siege
    /**
     * battleArmy1 comes from the list passed as from to armyProximityToArmies and battleArmy2 from
     * the other list; regularBattle uses its userArmy flag to tell which one is the user's.
     */
    private MapArmy battleArmy1; //army participation in the battle
    private MapArmy battleArmy2; //army
    private Fortification siegeFortification; //fortification where the battle is taking place

    long lastFortCheck = System.currentTimeMillis(); //last time fortification were checked

    /**
     * setMinScaleFactor raises this when the surface is created, so zooming out stops once the map
     * covers the screen width; maxScaleFactor caps zooming in.
     */
    private float minScaleFactor = 1.0f;
    private final float maxScaleFactor = 5.5f;

    /**
     * While true, both proximity checks return at once, so no second battle or siege can start
     * before a result handler sets it back to false.
     */
    volatile boolean attackMode = false;   //true if battle or siege is taking place
    private ViewLoadManager manager = new ViewLoadManager();    //manages image loading
    private ScaleGestureDetector scaleDetector; //detects scaling
    /**
     * Pointer ids are never negative, so findPointerIndex returns -1 for this value and move
     * events that arrive before any touch-down are ignored.
     */
    private int mActivePointerId = -1;  //holds the current touch, -1 when there is none
    /**
     * Set only in onDown, so every pan offset is measured from the point where the touch began.
     */
    float mLastTouchX; //last touched x
    float mLastTouchY;  //last touched y
    /**
     * Set by move events and cleared on each new touch-down; onSingleTapUp refuses to open the
     * selection menu while it is true.
     */
    volatile boolean dragging = false;  //true while the user drags the map

    GestureDetector gestureDetector;    //used to detect gestures


    public CampaignMap(Context context, CampaignHolder newCamp) {
        super(context);
        getHolder().addCallback(this);

        gestureDetector = new GestureDetector(getContext(), new GestureListener());
        width = getContext().getResources().getDisplayMetrics().widthPixels;
        height = getContext().getResources().getDisplayMetrics().heightPixels;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the bitmap at the resource's own pixel size instead of rescaling it to the screen
        // density, which would move every fort relative to the map.
        options.inScaled = false;
        // 16 bits per pixel with no alpha, half the memory of ARGB_8888 for the large map image.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        map = BitmapFactory.decodeResource(getResources(), R.drawable.campaign_map, options);

        BitmapFactory.Options iconOptions = new BitmapFactory.Options();
        // Decoded for a 480 dpi target, so the icon's pixel size depends on the density bucket its
        // resource comes from.
        iconOptions.inTargetDensity = 480;
        settings = BitmapFactory.decodeResource(getResources(), R.drawable.settings_icon, iconOptions);

        // The thread is only created here; the NEW-state check in surfaceCreated starts it once
        // the surface exists.
        thread = new GameThread(getHolder(), this, true);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setFocusable(true);
        init();

        // newGame must come after the fortification list is filled because it looks up Ocelum in
        // that list; a holder that is passed in is used unchanged.
        if (newCamp == null) { //EMPTY CAMPING
            campaignHolder = new CampaignHolder();
            campaignHolder.fortifications = Fortification.getMapFortifications();
            newGame();
        } else {
            campaignHolder = newCamp;
        }
    }

    private void newGame() {
        //add the Roman army at the start fortification
        Army army = new Army("Roman Legion", Army.ARMY_TYPES.ROMAN);
        MapArmy mapArmy = new MapArmy();
        Fortification fort = Fortification.getFortification(campaignHolder.fortifications, Fortification.OCELUM);
        // The army sits 50 map pixels below the fort, exactly the 50-pixel distance that the
        // proximity checks count as contact (<= 50.0f).
        mapArmy.x = fort.x;
        mapArmy.y = fort.y + 50;
        // Negative offsets scroll the map so the fort appears at the left edge, 10 map pixels
        // above the top; renderMap clamps the offsets on the first frame if they pass a map edge.
        campaignHolder.mPosX = -fort.x;
        campaignHolder.mPosY = -fort.y - 10;
        mapArmy.army = army;
        campaignHolder.userArmies.add(mapArmy);
    }

    //creates the paints
    private void init() {
        //GENERAL
        transparentPaint = new Paint();
        // Alpha 128 of 255 gives roughly half-transparent white, used both for the gold box and
        // when drawing the settings icon.
        transparentPaint.setARGB(128, 255, 255, 255);
        whitePaint = new Paint();
        whitePaint.setARGB(255, 255, 255, 255);
        whitePaint.setTextSize(40);
        whitePaint.setFakeBoldText(true);

        //LABEL
        labelWhite = new Paint();
        labelWhite.setARGB(255, 255, 255, 255);
        labelWhite.setTextSize(12);
        labelWhite.setFakeBoldText(true);

        yellowPaint = new Paint();
        yellowPaint.setTextSize(12);
        yellowPaint.setFakeBoldText(true);
        yellowPaint.setARGB(255, 255, 255, 0);
    }

    //SURFACE METHOD CLASSES
    //used to play or stop game
    public void setRunning(boolean running) {
        // A live or NEW thread only gets its flag set. A terminated one is rebuilt and started
        // when running is requested, since calling start on it again would throw. Stopping clears
        // the flag and interrupts the thread, which wakes it from any sleep or wait.
        if (thread != null) {
            if (running && thread.getState() == Thread.State.TERMINATED) {
                thread = new GameThread(getHolder(), CampaignMap.this, true);
                CampaignMap.this.thread.start();
            }
            thread.running = running;
            if (!running)
                thread.interrupt();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Follows the same replace-if-terminated rule as setRunning, but starts the thread only
        // through the NEW-state check below, which also covers the first thread built in the
        // constructor.
        setMinScaleFactor();
        if (thread.getState() == Thread.State.TERMINATED) {
            thread = new GameThread(getHolder(), this, true);
        }
        thread.running = true;
        if (thread.getState() == Thread.State.NEW)
            thread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
    }

    //call set running false
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        setRunning(false);
    }

    @Override
    public void render(Canvas canvas) {
        // The order matters: renderMap saves the canvas and applies the zoom, armies and labels
        // are then drawn in scaled map space, and renderMarkers restores the canvas to draw the
        // HUD on top in screen pixels. A null canvas skips the frame.
        synchronized (this) {
            if (canvas != null) {

                renderMap(canvas);
                renderMapArmies(canvas, campaignHolder.userArmies, true);
                renderMapArmies(canvas, campaignHolder.enemyArmies, false);
                renderLabels(canvas);
                renderMarkers(canvas);
            }
        }
    }

    private void renderMarkers(Canvas canvas) {
        // Undoes the save and scale from renderMap, so the gold box and the settings icon keep a
        // fixed size at any zoom; on a 1080-pixel-wide screen the box runs from x 730 to 1080 and
        // is 75 pixels high.
        canvas.restore();
        canvas.drawRect(width - 350, 0, width, 75, transparentPaint);
        canvas.drawText("Denari: " + String.valueOf(campaignHolder.userGold), width - 340, 50, whitePaint);
        canvas.drawBitmap(settings, 0, 0, transparentPaint);
    }

    private void renderLabels(Canvas canvas) {
        for (Fortification f : campaignHolder.fortifications) {
            // Each fort's label bitmap is fetched from the ViewLoadManager on every frame, then
            // centred horizontally on the fort with its centre 50 map pixels above it.
            Bitmap fortLabel = manager.getFortNameLabel(f, getContext());
            canvas.drawBitmap(fortLabel, f.getX() - fortLabel.getWidth() / 2 + campaignHolder.mPosX, f.getY() - fortLabel.getHeight() / 2 + campaignHolder.mPosY - 50, null);
        }
    }

    private void renderMapArmies(Canvas canvas,  List<MapArmy> list, boolean isUserList) {
        for (MapArmy mapArmy : list) {
            // Each position is the map coordinate plus the camera offset, drawn on the scaled
            // canvas, so armies follow the map through pan and zoom.
            canvas.drawBitmap(mapArmy.army.getArmyCommander().getBitmapForViewing(), campaignHolder.mPosX + mapArmy.x, campaignHolder.mPosY + mapArmy.y, null);

            // The name sits 10 map pixels below the army bitmap and starts half a bitmap width to
            // the left of the army's x.
            if (isUserList)
                canvas.drawText(mapArmy.army.armyName, (mapArmy.x + campaignHolder.mPosX - mapArmy.army.getArmyCommander().getBitmapForViewing().getWidth() / 2), mapArmy.y + campaignHolder.mPosY + mapArmy.army.getArmyCommander().getBitmapForViewing().getHeight() + 10, yellowPaint);

            //draw order of the army
            if (isUserList && mapArmy.order == MapArmy.MapArmyOrder.MOVE && selectedArmy != null)
                canvas.drawText("<- " + mapArmy.army.armyName + " moving", mapArmy.moveTox + campaignHolder.mPosX + selectedArmy.army.getArmyCommander().getBitmapForViewing().getWidth() / 2, mapArmy.moveToY + campaignHolder.mPosY + selectedArmy.army.getArmyCommander().getBitmapForViewing().getHeight() / 2, labelWhite);
        }

        //warn what is the selected army
        if (selectedArmy != null && selectedArmy.stillValid()) {
            // Shown only while stillValid reports true; the text starts at the army's top-left
            // corner in map space.
            canvas.drawText("SELECTED", selectedArmy.x + campaignHolder.mPosX, selectedArmy.y + campaignHolder.mPosY, labelWhite);
        }
    }

    private void renderMap(Canvas canvas) {
        //check to see if the vars are out of bounding
        //left
        if (campaignHolder.mPosX >= 0) {
            // Any positive offset would show empty space left of the map, so zero is the left
            // limit; the same holds for the top.
            campaignHolder.mPosX = 0;
        }
        //right
        else if (Math.abs(campaignHolder.mPosX) > map.getWidth() - ((float) width / campaignHolder.scaleFactor)) {
            // The view shows width / scaleFactor map pixels, so the offset may go no further left
            // than that much short of the map's width. Example: a 2000-pixel map, a 1080-pixel
            // screen and zoom 2 show 540 pixels, so mPosX stops at -1460.
            campaignHolder.mPosX = -1 * (map.getWidth() - ((float) width / campaignHolder.scaleFactor));
        }
        //up
        if (campaignHolder.mPosY >= 0) {
            campaignHolder.mPosY = 0;
        }
        //down
        else if (Math.abs(campaignHolder.mPosY) > map.getHeight() - ((float) height / campaignHolder.scaleFactor)) {
            // Same rule vertically, using the display height divided by the zoom.
            campaignHolder.mPosY = -1 * (map.getHeight() - ((float) height / campaignHolder.scaleFactor));
        }

        // This save is matched by the restore in renderMarkers; scaling before the draw keeps the
        // offsets in map pixels rather than screen pixels.
        canvas.save();
        canvas.scale(campaignHolder.scaleFactor, campaignHolder.scaleFactor);
        canvas.drawBitmap(map, campaignHolder.mPosX, campaignHolder.mPosY, null);
    }

    @Override
    public void update() {
        // Armies move first, so the proximity checks below see this tick's positions.
        updateArmy(campaignHolder.userArmies);
        updateArmy(campaignHolder.enemyArmies);

        campaignHolder.goldUpdate();
        // Fort checks run before army-against-army checks, and each returns as soon as attackMode
        // is set, so one update starts at most one battle or siege; neutral captures do not set
        // the flag, so several can happen in the same update.
        if (System.currentTimeMillis() - lastFortCheck >= 1000) { //once a second has passed since lastFortCheck
            armyProximityToFortification(campaignHolder.userArmies, true);
            armyProximityToFortification(campaignHolder.enemyArmies, false);
            armyProximityToArmies(campaignHolder.userArmies, campaignHolder.enemyArmies, true);
            armyProximityToArmies(campaignHolder.enemyArmies, campaignHolder.userArmies, false);
        }

        // CampaignAI receives the whole view on every update, including while attackMode is set.
        CampaignAI.execute(this);
    }

    private void armyProximityToArmies(List<MapArmy> from, List<MapArmy> other, final boolean fromUser) {
        //check every army against the other side's armies to see if its near
        if (!attackMode) {
            // The labelled break leaves both loops at the first pair within 50 map pixels, so only
            // one battle is launched; fromUser tells launchRegularBattle which list is the user's.
            armiesLoop:
            for (final MapArmy armyFrom : from) {
                for (final MapArmy armyOther : other) {
                    if (CoordinateMap.distance(armyFrom.x, armyFrom.y, armyOther.x, armyOther.y) <= 50.0f) {
                        attackMode = true;
                        launchRegularBattle(armyFrom, armyOther, fromUser);
                        break armiesLoop;
                    }
                }
            }
        }
    }

    /**
     * Runs under the fortification list's lock. A neutral fort is taken on contact. A fort owned
     * by the other side starts a siege, and the first siege ends the search. Contact with a fort of
     * your own side does nothing.
     */
    private void armyProximityToFortification(List<MapArmy> from, boolean fromUser) {
        //check every fortification and every army of the list to see if its near
        if (!attackMode) synchronized (campaignHolder.fortifications) {
            // A capture does not leave the loops, so later armies in the list see the fort's new
            // owner; a second army of the capturing side beside it then falls into its own-side
            // case and does nothing.
            fortsLoop:
            for (final Fortification f : campaignHolder.fortifications) {
                for (MapArmy mArmy : from)
                    if (CoordinateMap.distance(mArmy.x, mArmy.y, f.x, f.y) <= 50.0f) {
                        //neutral forts are captured inmediatly, others are sieged
                        switch (f.state) {
                            case NEUTRAL:
                                if (fromUser) {
                                    f.state = Fortification.FortState.USER;
                                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The dialog is posted with runOnUiThread so that it
                                            // is shown on the activity's UI thread; f is final so
                                            // the runnable can read its name.
                                            UiHelper.showMessageDialogWithCallbackWithPOSCallback(getContext(), true, "You have captured " + f.name, "OK", null);
                                        }
                                    });
                                } else {
                                    f.state = Fortification.FortState.ENEMY;
                                }
                                // reinit follows every change of owner, both here and in
                                // siegeResult.
                                f.reinit();
                                break;
                            case ENEMY:
                                if (fromUser) {
                                    // attackMode is set before the launch, so later proximity
                                    // checks stop at once, even before the dialog appears.
                                    attackMode = true;
                                    launchSiegeBattle(mArmy, f, fromUser);
                                    break fortsLoop;
                                }
                                break;
                            case USER:
                                if (!fromUser) {
                                    attackMode = true;
                                    launchSiegeBattle(mArmy, f, fromUser);
                                    break fortsLoop;
                                }
                                break;
                        }
                    }
            }
        }
    }

    private void launchRegularBattle(final MapArmy army1, final MapArmy army2, final boolean user) {
        // The game is paused before the dialog appears. The participants are stored only when
        // Battle is pressed, and attackMode stays true until regBattleResult clears it, so no new
        // contact is detected in the meantime.
        setRunning(false);
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiHelper.showMessageDialogWithCallbackWithPOSCallback(getContext(), false, "Battle between " + army1.army.armyName + " and " + army2.army.armyName, "Battle", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        battleArmy1 = army1;
                        battleArmy2 = army2;
                        regularBattle(user);
                    }
                });
            }
        });
    }

    private void launchSiegeBattle(final MapArmy army, final Fortification f, final boolean userArmy) {
        // Same pause-then-confirm flow as a field battle; siegeResult is what clears attackMode
        // afterwards.
        setRunning(false);
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiHelper.showMessageDialogWithCallbackWithPOSCallback(getContext(), false, "Battle at " + f.name, "Battle", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        siegeArmy = army;
                        siegeFortification = f;
                        siegeBattle(userArmy);
                    }
                });
            }
        });
    }

    private void updateArmy(List<MapArmy> armies) {
        for (MapArmy army : armies) {
            // Each army is locked while it moves, so any code that synchronizes on the same
            // MapArmy never sees a half-applied move.
            synchronized (army) {
                army.update(map.getWidth(), map.getHeight());
            }
        }
    }
    //END SURFACE METHODS

    //TOUCH METHODS
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        scaleDetector.onTouchEvent(ev);
        final int action = ev.getAction();

        // ACTION_MASK strips the pointer-index bits from the action, so move events still match
        // while several fingers are down.
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_MOVE: {

                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex == -1) { // if we dont have the beggining of the touch just leave
                    return true;
                }
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                //dx dy hold the difference between the last position of the finger and the current one
                final float dx = x - mLastTouchX;
                final float dy = y - mLastTouchY;

                // Since mLastTouchX/Y are set only on touch-down, each move event adds the whole
                // offset from the start, divided by 25 times the zoom. Example: at zoom 2, a
                // finger held 100 pixels right of its start adds 2 map pixels per event, so the
                // pan keeps going while the finger stays away from the start.
                campaignHolder.mPosX += dx / (campaignHolder.scaleFactor * 25);
                campaignHolder.mPosY += dy / (campaignHolder.scaleFactor * 25);

                // The test uses the sum dx + dy, so opposite movements cancel: dx 20 and dy -15
                // give 5, which does not count as dragging.
                if (Math.abs(dx + dy) > 10) {
                    //this is to avoid the click
                    dragging = true;
                } else {
                    dragging = false;
                }

                return true;
            }
        }
        // Move events return before this line, so the GestureDetector sees downs, ups and the
        // other actions but never a move.
        return gestureDetector.onTouchEvent(ev);
    }

    /**
     * Only onDown and onSingleTapUp change state: the first records the touch start for panning,
     * and the second turns taps into selections and menus.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener implements Serializable {

        public boolean onDown(MotionEvent event) {
            //remember where the touch began
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                mActivePointerId = event.getPointerId(0);
                // A new touch is no drag until it moves, so a tap after a pan is not rejected.
                dragging = false;
            }
            // Returning true from onDown is what lets GestureDetector go on to report the single
            // tap.
            return true;
        }

        public boolean onSingleTapUp(MotionEvent event) {
            // The hit test at the origin covers the settings icon that renderMarkers draws at the
            // top-left, and it takes priority over anything on the map underneath.
            if (Utils.viewIsTouched(0, 0, (int) event.getX(), (int) event.getY(), campaignHolder.scaleFactor)) {
                CampaignOptionMenu.newInstance(campaignHolder).show(((Activity) getContext()).getFragmentManager(), "CAMPAGIN_OPTION");
                return true;
            }

            // The fortification selection is reset on every tap, while selectedArmy is kept from
            // earlier taps unless another user army is hit.
            selectedFortification = null;
            boolean selectionChanged = false;
            MapArmy tappedEnemyArmy = null;

            //check every fortification
            for (Fortification fort : campaignHolder.fortifications) {
                if (Utils.viewIsTouched((fort.x + (int) campaignHolder.mPosX), fort.y + (int) campaignHolder.mPosY, (int) event.getX(), (int) event.getY(), campaignHolder.scaleFactor)) {
                    selectedFortification = fort;
                    break;
                }
            }

            for (MapArmy mapArmy : campaignHolder.userArmies) {
                if (Utils.viewIsTouched(((int) mapArmy.x + (int) campaignHolder.mPosX), (int) mapArmy.y + (int) campaignHolder.mPosY, (int) event.getX(), (int) event.getY(), campaignHolder.scaleFactor)) {
                    // The first tap on an army only selects it and is rejected below; a second tap
                    // on the same army opens the menu.
                    selectionChanged = selectedArmy != mapArmy;
                    selectedArmy = mapArmy;
                    break;
                }
            }

            for (MapArmy mapArmy : campaignHolder.enemyArmies) {
                if (Utils.viewIsTouched(((int) mapArmy.x + (int) campaignHolder.mPosX), (int) mapArmy.y + (int) campaignHolder.mPosY, (int) event.getX(), (int) event.getY(), campaignHolder.scaleFactor)) {
                    // Passed to the menu as the possible attack target; it stays null when no
                    // enemy army was hit.
                    tappedEnemyArmy = mapArmy;
                    break;
                }
            }

            //reject when there is no army or fort selected
            if (selectedArmy == null && selectedFortification == null) {
                // Because selectedArmy persists, this rejects only when no army has ever been
                // selected and no fort was hit.
                return false;
            }

            //reject when the user is dragging the camera
            if (dragging) {
                return false;
            }

            //reject when a different army was just selected
            if (selectionChanged) {
                return false;
            }

            //if there is no army selected and the fortification is neutral
            if (selectedFortification != null && selectedFortification.state == Fortification.FortState.NEUTRAL && selectedArmy == null) {
                // With no army selected, only forts owned by the user or the enemy open the menu.
                return false;
            }

            //pause the game while the menu is open
            setRunning(false);
            // The tap is converted from screen pixels to map coordinates. Example: at zoom 2 with
            // mPosX -300, a tap at x 400 gives 400 / 2 + 300 = 500. Because renderMapArmies draws
            // at offset plus position on the scaled canvas, this is the map point under the
            // finger.
            CampaignSelectMenu.newInstance(
                    (event.getX() / campaignHolder.scaleFactor) - campaignHolder.mPosX,
                    (event.getY() / campaignHolder.scaleFactor) - campaignHolder.mPosY,
                    selectedArmy != null, (selectedArmy != null) ? selectedArmy.army.armyName : null, selectedFortification, new GeneralCallback<Integer>() {
                        @Override
                        public void onResponse(Integer response) {
                            // The view-army and view-garrison responses keep the game paused. Any
                            // other response, including null, resumes it.
                            if (response != null && (response == CampaignSelectMenu.CAMPAIGN_SELECT_MENU_VIEW_GARRISON || response == CampaignSelectMenu.CAMPAIGN_SELECT_MENU_VIEW_ARMY)) {
                                setRunning(false);
                            } else {
                                setRunning(true);
                            }
                        }
                    }, tappedEnemyArmy).show(((Activity) getContext()).getFragmentManager(), "CAMPAIGN_SELECT_MENU");

            return true;
        }

        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        public void onLongPress(MotionEvent e) {
            if (!dragging) {
            }
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        public void onShowPress(MotionEvent e) {
        }
    }

    //check if im already adjusted to screen if not adjust
    private void setMinScaleFactor() {
        //the minimum scale depends on the map width and the display width
        float min = minScaleFactor;

        // Raises the zoom in steps of 0.1, at most ten times, until the scaled map width reaches
        // the display width, then stores one step more. Example: an 800-pixel map on a 1080-pixel
        // screen reaches 1120 at about 1.4, so the minimum becomes about 1.5.
        for (int i = 0; i < 10; i++) {
            if (map.getWidth() * min >= width) {
                minScaleFactor = min + 0.1f;
                return;
            }

            min += 0.1;
        }

        // If ten steps are not enough, the minimum falls back to 1.
        minScaleFactor = 1f;
    }

    public void setSelectedArmyOrder(float x, float y, MapArmy.MapArmyOrder order) {
        if (selectedArmy != null) {
            // Half the bitmap size is subtracted, so the army's top-left corner is stored and its
            // centre lands on the tapped point; renderMapArmies adds the half back for the move
            // label.
            selectedArmy.moveTox = x - (selectedArmy.army.getArmyCommander().getBitmapForViewing().getWidth() / 2);
            selectedArmy.moveToY = y - (selectedArmy.army.getArmyCommander().getBitmapForViewing().getHeight() / 2);
            selectedArmy.order = order;
        }
    }

    //shows the selected army
    public void viewSelectedArmy() {
        if (selectedArmy != null) {
            setRunning(false);
            ViewArmyAndPurchaseMenu.newInstance(selectedArmy.army, campaignHolder).show(((Activity) getContext()).getFragmentManager(), "VIEW_PURCHASE");
        }
    }

    public void viewSelectedGarrison() {
        if (selectedFortification != null) {
            // initFortification is called before the garrison army is handed to the menu.
            selectedFortification.initFortification();
            setRunning(false);
            ViewArmyAndPurchaseMenu.newInstance(selectedFortification.army, campaignHolder).show(((Activity) getContext()).getFragmentManager(), "VIEW_PURCHASE");
        }
    }

    public void createArmy() {
        //CREATE A NEW EMPTY ROMAN ARMY BUY IT WITH FORTIFIACTION
        if (selectedFortification != null) {
            // The balance must be more than 100, so a balance of exactly 100 shows the toast
            // instead.
            if (campaignHolder.userGold > 100) {
                campaignHolder.userGold -= 100;
                Army army = Army.emptyArmy(Army.ARMY_TYPES.ROMAN);
                MapArmy mapArmy = new MapArmy();
                // The new army is placed exactly on the fort, unlike the 50-pixel offset used in
                // newGame, so it starts within contact distance of that fort.
                mapArmy.x = selectedFortification.x;
                mapArmy.y = selectedFortification.y;
                mapArmy.army = army;
                campaignHolder.userArmies.add(mapArmy);
            } else {
                //not enough gold
                Toast.makeText(getContext(), "Legion - 100 Denari", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void updateArmyName(String newArmyName) {
        if (selectedArmy != null) {
            selectedArmy.army.armyName = newArmyName;
        }
    }

    public void attackArmy(MapArmy army) {
        // Precondition: an army must already be selected, because only the target is checked for
        // null.
        if (army != null) {
            selectedArmy.attack(army);
        }
    }
    //END TOUCH METHODS

    //BATTLE

    public void siegeBattle(boolean userArmy) {
        //check all params for battle
        if ((siegeFortification != null && userArmy && siegeFortification.state == Fortification.FortState.ENEMY) || (!userArmy && siegeFortification.state == Fortification.FortState.USER)) {

            //execute with add
            ((Campaign) getContext()).executeWithAd(new Campaign.ExecuteWithAd() {
                @Override
                public void execute() {
                    // The intent is built inside the callback passed to executeWithAd, so nothing
                    // launches until the Campaign activity runs it; every siege uses map choice 3,
                    // while field battles use Utils.random(0, 3).
                    Intent intent = new Intent(getContext(), Battle.class);
                    intent.putExtra("mapChoice", (byte) 3);
                    intent.putExtra("userArmy", (userArmy) ? siegeArmy.army : siegeFortification.army);
                    intent.putExtra("enemyArmy", (userArmy) ? siegeFortification.army : siegeArmy.army);
                    // The index keys hold different lists depending on who sieges: if the user
                    // sieges, userArmyIndex points into userArmies and enemyArmyIndex into
                    // fortifications; if the enemy sieges, userArmyIndex points into
                    // fortifications and enemyArmyIndex into enemyArmies. siegeResult reads them
                    // back this way.
                    intent.putExtra("userArmyIndex", (userArmy) ? campaignHolder.userArmies.indexOf(siegeArmy) : campaignHolder.fortifications.indexOf(siegeFortification));
                    intent.putExtra("enemyArmyIndex", (userArmy) ? campaignHolder.fortifications.indexOf(siegeFortification) : campaignHolder.enemyArmies.indexOf(siegeArmy));
                    // siegeResult reads userSieging to decide which index key names the
                    // fortification.
                    intent.putExtra("userSieging", userArmy);
                    intent.putExtra("automaticDeployment", false);
                    intent.putExtra("userAI", false);
                    intent.putExtra("enemyAI", true);
                    intent.putExtra("campaign", true);
                    // The whole holder is put into the intent as an extra, since this activity is
                    // finished after the launch.
                    intent.putExtra("holder", campaignHolder);
                    intent.putExtra("requestCode", 1);
                    ((Activity) getContext()).startActivityForResult(intent, 1);
                    ((Activity) getContext()).finish();
                }
            });
        }
    }

    public void regularBattle(boolean userArmy) {
        // Both fields are filled only by the Battle button in launchRegularBattle.
        if (battleArmy1 != null && battleArmy2 != null) {
            //execute with add
            ((Campaign) getContext()).executeWithAd(new Campaign.ExecuteWithAd() {
                @Override
                public void execute() {
                    Intent intent = new Intent(getContext(), Battle.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, an existing Battle activity in the task is
                    // brought forward with the activities above it cleared.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("mapChoice", (byte) Utils.random(0, 3));
                    //if userArmy, army 1 is the user army, otherwise army 2 is
                    intent.putExtra("userArmy", (userArmy) ? battleArmy1.army : battleArmy2.army);
                    intent.putExtra("enemyArmy", (userArmy) ? battleArmy2.army : battleArmy1.army);
                    // Whatever the argument order, the user's index always points into userArmies
                    // and the enemy's into enemyArmies, which is how regBattleResult reads them.
                    intent.putExtra("userArmyIndex", (userArmy) ? campaignHolder.userArmies.indexOf(battleArmy1) : campaignHolder.userArmies.indexOf(battleArmy2));
                    intent.putExtra("enemyArmyIndex", (userArmy) ? campaignHolder.enemyArmies.indexOf(battleArmy2) : campaignHolder.enemyArmies.indexOf(battleArmy1));
                    intent.putExtra("automaticDeployment", false);
                    intent.putExtra("userAI", false);
                    intent.putExtra("enemyAI", true);
                    intent.putExtra("campaign", true);
                    intent.putExtra("holder", campaignHolder);
                    intent.putExtra("requestCode", 2);
                    ((Activity) getContext()).startActivityForResult(intent, 2);
                    ((Activity) getContext()).finish();
                }
            });
        }
    }

    public void regBattleResult(Intent result) {
        // A result without the winner extra counts as a loss for the user.
        boolean userWon = result.getBooleanExtra("winner", false);

        // The indexes are the ones regularBattle put into the intent; remove with an int argument
        // removes by position. The winner's army is replaced by the returned copy before
        // reinitializeAfterCampaignBattle runs on it.
        if (userWon) {
            //user won, remove enemy army
            campaignHolder.userArmies.get(
                    result.getIntExtra("userArmyIndex", -1)
            ).army = (Army) result.getSerializableExtra("userArmy");
            campaignHolder.userArmies.get(result.getIntExtra("userArmyIndex", -1)).army.reinitializeAfterCampaignBattle();
            campaignHolder.enemyArmies.remove(
                    result.getIntExtra("enemyArmyIndex", -1)
            );
        } else {
            //user lost, remove user army
            campaignHolder.enemyArmies.get(
                    result.getIntExtra("enemyArmyIndex", -1)
            ).army = (Army) result.getSerializableExtra("enemyArmy");
            campaignHolder.enemyArmies.get(result.getIntExtra("enemyArmyIndex", -1)).army.reinitializeAfterCampaignBattle();

            campaignHolder.userArmies.remove(
                    result.getIntExtra("userArmyIndex", -1)
            );
        }
        //reinit
        battleArmy1 = null;
        battleArmy2 = null;
        // Clearing attackMode lets the next update run the proximity checks again.
        attackMode = false;

        // A selected army that the result removed stays referenced until stillValid is checked
        // here.
        if (selectedArmy != null && !selectedArmy.stillValid()) {
            selectedArmy = null;
        }
    }

    public void siegeResult(Intent result) {
        //check if user has won battle or lost
        boolean userWon = result.getBooleanExtra("winner", false);

        // The index meaning follows siegeBattle: when the user sieged, enemyArmyIndex names the
        // fortification; otherwise userArmyIndex does.
        if (result.getBooleanExtra("userSieging", false)) {
            //if user sieged
            if (userWon) {
                //the fort goes to the user, update the user army
                campaignHolder.fortifications.get(result.getIntExtra("enemyArmyIndex", -1)).state = Fortification.FortState.USER;
                campaignHolder.fortifications.get(result.getIntExtra("enemyArmyIndex", -1)).reinit();
                campaignHolder.userArmies.get(result.getIntExtra("userArmyIndex", -1)).army = (Army) result.getSerializableExtra("userArmy");
                campaignHolder.userArmies.get(result.getIntExtra("userArmyIndex", -1)).army.reinitializeAfterCampaignBattle();
            } else {
                //otherwise the garrison is updated and the user army removed
                campaignHolder.fortifications.get(result.getIntExtra("enemyArmyIndex", -1)).army = (Army) result.getSerializableExtra("enemyArmy");
                campaignHolder.fortifications.get(result.getIntExtra("enemyArmyIndex", -1)).army.reinitializeAfterCampaignBattle();
                campaignHolder.userArmies.remove(result.getIntExtra("userArmyIndex", -1));
            }
        } else {
            //if the enemy sieged
            if (userWon) {
                //the garrison is updated and the enemy army removed
                campaignHolder.fortifications.get(result.getIntExtra("userArmyIndex", -1)).army = (Army) result.getSerializableExtra("userArmy");
                campaignHolder.fortifications.get(result.getIntExtra("userArmyIndex", -1)).army.reinitializeAfterCampaignBattle();
                campaignHolder.enemyArmies.remove(result.getIntExtra("enemyArmyIndex", -1));
            } else {
                //otherwise the fort goes to the enemy, update the enemy army
                campaignHolder.fortifications.get(result.getIntExtra("userArmyIndex", -1)).state = Fortification.FortState.ENEMY;
                campaignHolder.fortifications.get(result.getIntExtra("userArmyIndex", -1)).reinit();
                campaignHolder.enemyArmies.get(result.getIntExtra("enemyArmyIndex", -1)).army = (Army) result.getSerializableExtra("enemyArmy");
                campaignHolder.enemyArmies.get(result.getIntExtra("enemyArmyIndex", -1)).army.reinitializeAfterCampaignBattle();
            }
        }

        //IN ANY CASE REINICIALIZATION
        if (selectedArmy != null && !selectedArmy.stillValid()) {
            selectedArmy = null;
        }
        // Clearing the siege fields and attackMode lets the next update look for contacts again.
        siegeArmy = null;
        siegeFortification = null;
        attackMode = false;
    }
    //END OF BATTLE METHODS

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The pinch ratio multiplies the current zoom and the result is clamped. Example: zoom
            // 5 with a ratio of 1.2 gives 6, clamped to 5.5; shrinking below minScaleFactor is
            // clamped the same way.
            campaignHolder.scaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            campaignHolder.scaleFactor = Math.max(minScaleFactor, Math.min(campaignHolder.scaleFactor, maxScaleFactor));
            invalidate();
            return true;
        }
    }
}
