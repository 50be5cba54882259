/*
 * Runs one battle on a SurfaceView: it loads a tiled map, places both armies, starts three helper
 * threads, and exposes update() to advance projectiles, AI, armies, deaths and draw order, and
 * render() to paint the map, units and screen overlays. update(), render() and endSetup all take
 * the panel's lock. With manual deployment a setup phase comes first: double taps place each
 * company of the user army and then the enemy, renderSetup draws the result, and endSetup switches
 * to the battle. Drags pan, pinches zoom, and taps open the battle menu, auto resolve or a
 * commander's order dialog, whose MOVE_TO order waits for a double tap to pick its point.
 */
package talvavio.com.romanbattles;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import talvavio.com.romanbattles.Dialogs.BattleMenu;
import talvavio.com.romanbattles.Dialogs.OrderFragment;
import talvavio.com.romanbattles.activities.Battle;
import talvavio.com.romanbattles.model.Army;
import talvavio.com.romanbattles.model.Company;
import talvavio.com.romanbattles.model.CoordinateMap;
import talvavio.com.romanbattles.model.CoordinateThread;
import talvavio.com.romanbattles.model.DeathUnit;
import talvavio.com.romanbattles.model.GameThread;
import talvavio.com.romanbattles.model.MyThread;
import talvavio.com.romanbattles.model.OrderCallback;
import talvavio.com.romanbattles.model.RangeProjectile;
import talvavio.com.romanbattles.model.SoldierBase;
import talvavio.com.romanbattles.model.SoldierCallback;
import talvavio.com.romanbattles.model.SoundManager;
import talvavio.com.romanbattles.model.UpdateThread;
import talvavio.com.romanbattles.model.ViewLoadManager;
import talvavio.com.romanbattles.model.interfaces.BattlePanelCallback;
import talvavio.com.romanbattles.model.interfaces.RenderPanel;

public class BattlePanel extends SurfaceView implements SurfaceHolder.Callback, RenderPanel {

    /**
     * Logical company index of the honour guard. Setup placement starts at this index and counts
     * up through the army's logical companies.
     */
    private final static byte HONOUR_GUARD = 0;

    //MAP FIELDS
    public Bitmap map;
    int derivedWidth, derivedHeight; //derived heights of map
    /**
     * mapsNeededY counts rows of map tiles and mapsNeededX counts extra columns to the right of
     * the first, so the field is map width times (mapsNeededX + 1) wide. surfaceCreated sets both.
     */
    int mapsNeededY = 1, mapsNeededX = 0;//maps needed to render per given size

    //Settings
    public Bitmap settings;
    boolean showUI = true;
    public byte mapChoice;

    //Size Info
    public int width, height;
    /**
     * Display density truncated to an int, so a density of 2.625 is stored as 2.
     */
    int density;

    boolean dragging = false;

    //AI
    private ArtificialIntelligence userAI, enemyAI;
    /**
     * Flipped by togglePause. While true, update() skips all simulation but render() keeps
     * drawing.
     */
    private boolean pauseGameUpdate = false;

    //Armies
    private Army userArmy, enemyArmy;
    /**
     * Both armies in one list so renderArmy can draw every soldier in a single Y-sorted pass.
     * update() re-sorts it each tick.
     */
    private List<SoldierBase> allSoldiers = new ArrayList<>();

    //ScaleFactor
    private float scaleFactor = 4.0f;
    /**
     * Raised by setMinScaleFactor so the user cannot zoom out until the map is narrower than the
     * screen.
     */
    private float minScaleFactor = 1.0f;
    private final float maxScaleFactor = 5.5f;

    //Our Threads
    GameThread thread;
    CoordinateThread coordinateThread;
    UpdateThread updateThread;

    private Paint miniMapPaint, unitDotPaint, currentViewPaint, armySizePaint, transparentPaint;

    /**
     * One entry per commander of either army, filled in the constructor with empty bounds.
     * renderArmy refreshes each entry every frame, and onSingleTapUp tests taps against it.
     * commanderTouchmapCallback depends on every commander already having an entry.
     */
    private Map<SoldierBase, BitmapDrawInfo> commanderTouchMap = new HashMap<>();
    /**
     * Holds a pending MOVE_TO order between the order dialog closing and the double tap that
     * chooses the destination.
     */
    private MoveSelectionInfo moveSelectionInfo = new MoveSelectionInfo();

    //used to get soldiers by coordinates and submap them, in conjunction with the coordinate thread
    private CoordinateMap<SoldierBase> coordinateMap = new CoordinateMap<>();

    /**
     * Filled by army updates and landing projectiles and drained by renderDead, one frame of
     * lifetime at a time.
     */
    private List<DeathUnit> deathUnitList = new ArrayList<>();
    /**
     * Projectiles are added during army updates and removed in update() once they land.
     */
    private List<RangeProjectile> rangeProjectiles = new ArrayList<>();

    //MiniMap Drawing Info
    int miniMapX, miniMapY, miniMapX2, miniMapY2;
    /**
     * Multipliers from map units to minimap pixels.
     */
    float miniMapXPercent, miniMapYPercent;

    /**
     * Height of the ad banner subtracted from the usable screen height, or 0 when the app is
     * upgraded.
     */
    private int adHeight = 0;

    private boolean useUserAI = false;
    private boolean useEnemyAI = false;

    private ViewLoadManager viewLoadManager = new ViewLoadManager();


    /**
     * Orders soldiers by ascending mappable Y. Rendering in this order paints soldiers lower on
     * the map over those above them.
     */
    Comparator<SoldierBase> armySorter = new Comparator<SoldierBase>() {
        @Override
        public int compare(SoldierBase soldier1, SoldierBase soldier2) {
            if (soldier1.getMappableY() > soldier2.getMappableY()) {
                return 1;
            } else if (soldier1.getMappableY() < soldier2.getMappableY()) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    /* Current value of the position */
    public volatile float mPosX;
    public volatile float mPosY;

    /* Stores the previous event X value */
    float mLastTouchX;
    /* Stores the previous event Y value */
    float mLastTouchY;

    /**
     * Pointer id recorded in onDown; panning only follows this pointer.
     */
    private int mActivePointerId = -1;
    GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    //lets us keep track of whether or not a battle is in setup mode
    SetupContainer setupContainer;
    private SoundManager soundManager;

    /**
     * True when the armies are laid out automatically. False means the manual setup phase runs
     * first.
     */
    boolean automaticDeployment;
    /**
     * While true, update() does nothing and render() draws the setup screen instead of the battle.
     */
    boolean inSetup;

    public CallbackCanvasContainer canvasCallbackContainer = new CallbackCanvasContainer();

    //returns true if event was processed succesfully
    private class SetupContainer {

        boolean armyForSetup = true;
        byte companyForSetup = HONOUR_GUARD;
        boolean setupMode = false;
        Rect setupRectangle = new Rect();

        /**
         * Places the current company at the tapped map point, then advances to the next company.
         * After the user's last company it moves on to the enemy's honour guard, and after the
         * enemy's last company it ends setup. With 4 logical companies, companies 0 to 2 just
         * advance; at company 3, 3 + 2 > 4 holds, so the army switches. The method returns true on
         * every path, so the double tap is reported as handled.
         */
        public boolean processSetupEvent(MotionEvent event) {


            // In a campaign battle the enemy army is positioned in surfaceCreated, so once the
            // user army is done, any further tap only closes setup.
            if (((Battle) getContext()).campaignBattle && !setupContainer.armyForSetup) {
                endSetup();
                return true;
            }


            // Screen pixels become map units by dividing by the zoom and removing the pan offset.
            // At scale 4 with mPosX -100, a tap at x 400 lands at map x 200.
            float touchX = (event.getX() / scaleFactor) - mPosX;
            float touchY = (event.getY() / scaleFactor) - mPosY;

            Army army = this.armyForSetup ? userArmy : enemyArmy;
            Company company = army.getLogicalCompany(companyForSetup);

            Utils.assignInitialManualCoordinatesToCompany(touchX, touchY, company, companyForSetup == HONOUR_GUARD, armyForSetup);

            if (armyForSetup) {
                // The test is true when the company just placed was the last logical index,
                // getLogicalCompanyNumber minus 1.
                if (companyForSetup + 2 > userArmy.getLogicalCompanyNumber()) {
                    companyForSetup = HONOUR_GUARD;
                    armyForSetup = false;

                    // Both branches return before the index is incremented, so companyForSetup
                    // stays at the honour guard index for the enemy's first placement.
                    if (((Battle) getContext()).campaignBattle) {
                        endSetup();
                        return true;
                    }
                    return true;
                }
            } else {
                if (companyForSetup + 2 > enemyArmy.getLogicalCompanyNumber()) {
                    endSetup();
                    return true;
                }
            }

            companyForSetup++;

            return true;
        }
    }

    /**
     * Sets up sizes, the map, the commander touch entries and the three threads, but starts none
     * of them. surfaceCreated starts the threads and sizes the field once the surface exists.
     */
    public BattlePanel(Context context, byte mapChoice, Army userArmy, Army enemyArmy, boolean automaticDeployment, boolean useUserAI, boolean useEnemyAI) {
        super(context);
        getHolder().addCallback(this);

        gestureDetector = new GestureDetector(getContext(), new GestureListener());

        width = getContext().getResources().getDisplayMetrics().widthPixels;
        height = getContext().getResources().getDisplayMetrics().heightPixels;

        // Without the upgrade, the banner's height is taken from the drawing height, so the
        // minimap, the clamps and the sound manager all work with the reduced height.
        if (!MainActivity.isUpgraded) {

            adHeight = AdSize.SMART_BANNER.getHeightInPixels(context);
            height -= adHeight;
        }

        soundManager = new SoundManager(height, width, context);


        density = (int) getContext().getResources().getDisplayMetrics().density;

        this.mapChoice = mapChoice;

        this.useUserAI = useUserAI;
        this.useEnemyAI = useEnemyAI;

        //info for battle
        this.userArmy = userArmy;
        this.enemyArmy = enemyArmy;

        // Both armies must be complete at this point, because allSoldiers is not rebuilt later.
        allSoldiers.addAll(userArmy.getWholeArmy());
        allSoldiers.addAll(enemyArmy.getWholeArmy());

        this.automaticDeployment = automaticDeployment;
        // Setup only applies when deployment is manual. surfaceCreated later sets inSetup again
        // together with the setup container.
        inSetup = !this.automaticDeployment;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;//prevent android scaling on load based on screen res

        //loads map based on passed in data
        switch (mapChoice) {
            case 0:
                map = BitmapFactory.decodeResource(getResources(), R.drawable.map01, options);
                break;
            case 1:
                map = BitmapFactory.decodeResource(getResources(), R.drawable.map02, options);
                break;
            case 2:
                map = BitmapFactory.decodeResource(getResources(), R.drawable.map03, options);
                break;
            case 3:
                map = BitmapFactory.decodeResource(getResources(), R.drawable.map04, options);
                break;

            case 4:
                map = BitmapFactory.decodeResource(getResources(), R.drawable.swamp, options);
                break;
            case 5:
                map = BitmapFactory.decodeResource(getResources(), R.drawable.forest, options);
                break;
        }

        //load settings
        BitmapFactory.Options tempOptions = new BitmapFactory.Options();
        tempOptions.inTargetDensity = 480;
        settings = BitmapFactory.decodeResource(getResources(), R.drawable.settings_icon, tempOptions);

        // Every commander gets a touch entry with zero bounds; the first renderArmy pass gives it
        // real values.
        userArmy.forEveryCommanderExecute(new SoldierCallback() {
            @Override
            public void execute(SoldierBase commander) {
                commanderTouchMap.put(commander, new BitmapDrawInfo(0, 0, 0, 0));
            }
        });

        enemyArmy.forEveryCommanderExecute(new SoldierCallback() {
            @Override
            public void execute(SoldierBase commander) {
                commanderTouchMap.put(commander, new BitmapDrawInfo(0, 0, 0, 0));
            }
        });

        thread = new GameThread(getHolder(), this);
        coordinateThread = new CoordinateThread(coordinateMap, userArmy, enemyArmy);
        updateThread = new UpdateThread(this);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        setFocusable(true);
    }

    /**
     * Lays out the minimap in the bottom-right 30% of each screen dimension and creates the
     * overlay paints. It needs derivedWidth and derivedHeight from surfaceCreated, and it must run
     * before the first battle frame, because the minimap and label renderers use these paints.
     * With width 1080, the box spans x 756 to 1080.
     */
    private void setupMiniMap() {
        miniMapX2 = (int) (width * .3);
        miniMapY2 = (int) (height * .3);

        miniMapXPercent = (float) (width * .3) / derivedWidth;
        miniMapYPercent = (float) (height * .3) / derivedHeight;

        // The top-left corner is found first from the box size, then the size is added back so the
        // second pair holds the far corner.
        miniMapX = width - miniMapX2;
        miniMapY = height - miniMapY2;

        miniMapX2 += miniMapX;
        miniMapY2 += miniMapY;

        miniMapPaint = new Paint();
        miniMapPaint.setARGB(128, 255, 255, 255);

        unitDotPaint = new Paint();
        currentViewPaint = new Paint();
        currentViewPaint.setARGB(200, 255, 255, 255);
        armySizePaint = new Paint();
        // Size used for the army counts and the auto-resolve text. renderDeployLabel changes it
        // while drawing.
        armySizePaint.setTextSize(32);
        armySizePaint.setFakeBoldText(true);

        transparentPaint = new Paint();
        transparentPaint.setARGB(200, 255, 255, 255);

    }

    /**
     * Tries up to ten zoom levels in steps of 0.1, starting from the current minimum. The first
     * level at which the map is at least as wide as the screen, plus 0.1, becomes the new minimum.
     * For an 800-wide map on a 1080 screen, 1.0 to 1.3 are too narrow and 1.4 gives 1120, so the
     * minimum becomes about 1.5.
     */
    private void setMinScaleFactor() {
        int proposedWidth = width;
        float cycledScaleFactor = minScaleFactor;

        for (int iterations = 0; iterations < 10; iterations++) {
            if (!(map.getWidth() * cycledScaleFactor < proposedWidth)) {
                minScaleFactor = cycledScaleFactor + .1f;
                return;
            }
            cycledScaleFactor += (.1);
        }

        // Reached when even the tenth step leaves the map narrower than the screen, for example a
        // 500-wide map on a 1080 screen, where 1.9 gives only 950.
        minScaleFactor = 1.0f; //no tried scale factor lets the map fill the screen width
    }

    @Override
    public void update() {

        // Runs under the same lock as render(), so a frame never draws armies, projectiles or the
        // death list while they are being changed here.
        synchronized (this) {
            if (!pauseGameUpdate && !inSetup) {

                //update and manage rangeProjectiles
                Iterator<RangeProjectile> projectileIterator = rangeProjectiles.iterator();
                while (projectileIterator.hasNext()) {

                    // Each projectile advances before the landing check, so one that passes its
                    // last step lands in that same tick.
                    RangeProjectile rangeProjectile = projectileIterator.next();
                    rangeProjectile.update();

                    // A projectile resolves after more than its steps. It lands on the nearest unit
                    // within 40 of its position, if there is one.
                    if (rangeProjectile.currentStep > RangeProjectile.steps) {//hits the ground or its target

                        SoldierBase target = coordinateMap.getClosestUnitWithinGeneralLocation(rangeProjectile, 40); //fetching target - nearest unit
                        rangeProjectile.hitGroundOrTarget(target, deathUnitList);

                        // Removing through the iterator is what lets a landed projectile leave the
                        // list while the loop is still walking it.
                        projectileIterator.remove();

                    }
                }

                // The AIs issue their orders before the armies update, so new orders take effect
                // in this same tick.
                if (enemyAI != null) {
                    enemyAI.execute();
                }

                if (userAI != null) {
                    userAI.execute();
                }

                // Each army updates against the other one, and the user army goes first. The
                // boolean tells each update which side it is.
                userArmy.update(true, coordinateMap, derivedWidth, derivedHeight, enemyArmy, deathUnitList, rangeProjectiles);
                enemyArmy.update(false, coordinateMap, derivedWidth, derivedHeight, userArmy, deathUnitList, rangeProjectiles);

                //update dead units
                Utils.processDeathUnits(deathUnitList, (Battle) getContext());

                //re-order our unit draw list based on their Y coordinate
                Collections.sort(allSoldiers, armySorter);

                // The sound manager gets the current pan and zoom along with both armies.
                soundManager.process(userArmy, enemyArmy, mPosX, mPosY, scaleFactor);
            }
        }

    }

    @Override
    public synchronized void render(Canvas canvas) {
        // Setup frames draw only the map, the placed companies and the labels. No projectiles,
        // dead units or commanders are drawn during setup.
        if (!inSetup) {

            // The shared minimap callback draws onto this field, so it must be set before
            // renderMiniMapPoints runs.
            canvasCallbackContainer.canvas = canvas;

            // renderMap leaves the canvas saved and scaled. Everything up to the UI draws in
            // zoomed map space; renderMiniMap, or the restore when the UI is hidden, returns to
            // screen space for the UI and the options icon. Keep this order.
            renderMap(canvas);
            renderRangeProjectiles(canvas);
            renderDead(canvas);
            renderArmy(canvas);//we sort and draw them ourselves
            renderCommanderLabels(canvas);

            if (showUI) {
                renderMiniMap(canvas);
                renderMiniMapPoints(canvas);
                renderArmySizeLabel(canvas);
                renderAutoResolve(canvas);
            } else {
                canvas.restore();
            }
            renderOptions(canvas);
        } else {
            renderSetup(canvas);
        }
    }

    /**
     * Clamps the pan so the view stays on the field, saves the canvas, scales it, and tiles the
     * map. The save is left open for the caller to restore. With derivedWidth 2000, width 1080 and
     * scale 4, the visible span is 270 map units, so mPosX is kept between -1730 and 0.
     */
    private void renderMap(Canvas canvas) {

        //update map bounds
        if (this.mPosX >= 0) {
            this.mPosX = 0;
        } else if (Math.abs(mPosX) > (derivedWidth - (width / scaleFactor))) {
            mPosX = -1 * (derivedWidth - (width / scaleFactor));
        }

        if (this.mPosY >= 0) {
            this.mPosY = 0;
        } else if (Math.abs(mPosY) > (derivedHeight - (height / scaleFactor))) {
            mPosY = -1 * (derivedHeight - (height / scaleFactor));
        }

        canvas.save();

        canvas.scale(scaleFactor, scaleFactor);

        // Each row draws a first tile at the pan offset and then mapsNeededX further tiles to its
        // right. With mapsNeededX 1 and mapsNeededY 2, four tiles are drawn.
        for (int i = 0; i < mapsNeededY; i++) {
            canvas.drawBitmap(map, mPosX, mPosY + (map.getHeight() * i), null);
            for (int j = 0; j < mapsNeededX; j++) {
                canvas.drawBitmap(map, mPosX + map.getWidth() * (j + 1), mPosY + (map.getHeight() * i), null);
            }
        }
    }

    /**
     * The restore pops the save left by renderMap, so the box below is drawn in screen pixels.
     */
    private void renderMiniMap(Canvas canvas) {
        canvas.restore();
        canvas.drawRect(miniMapX, miniMapY, miniMapX2, miniMapY2, miniMapPaint);

        // The view rectangle is the visible map window, from -mPosX to -mPosX plus width /
        // scaleFactor, mapped into minimap pixels and shifted into the box.
        float currentX = Math.abs(mPosX * miniMapXPercent);//X Position
        float currentY = Math.abs(mPosY * miniMapYPercent);//Y Position
        float currentX2 = currentX + (width / scaleFactor) * miniMapXPercent;
        float currentY2 = currentY + (height / scaleFactor) * miniMapYPercent;

        canvas.drawRect(currentX + miniMapX, currentY + miniMapY, currentX2 + miniMapX, currentY2 + miniMapY, currentViewPaint);
    }

    /**
     * The one shared callback draws every dot with unitDotPaint, so the colour is switched before
     * each army: blue for the user, red for the enemy.
     */
    private void renderMiniMapPoints(Canvas canvas) {

        int soldierAlpha = 128;
        unitDotPaint.setARGB(soldierAlpha, 0, 0, 255);

        userArmy.forEverySoldierExecute(canvasCallbackContainer.miniMapSoldierCallback);

        unitDotPaint.setARGB(soldierAlpha, 255, 0, 0);
        enemyArmy.forEverySoldierExecute(canvasCallbackContainer.miniMapSoldierCallback);

    }

    /**
     * The user count goes top left and the enemy count top right. Both values are read from the
     * Battle activity on every frame.
     */
    private void renderArmySizeLabel(Canvas canvas) {
        //User Label
        canvas.drawRect(0, 0, 125, 75, miniMapPaint);

        armySizePaint.setARGB(128, 0, 0, 255);
        canvas.drawText(String.valueOf(((Battle) (getContext())).userArmySize), 10, 50, armySizePaint);

        //Enemy Label
        canvas.drawRect(width - 125, 0, width, 75, miniMapPaint);

        armySizePaint.setARGB(128, 255, 0, 0);
        canvas.drawText(String.valueOf(((Battle) (getContext())).enemyArmySize), width - 115, 50, armySizePaint);
    }

    private void renderOptions(Canvas canvas) {
        // The icon is drawn at x 130 at the top, the same origin that onSingleTapUp tests for a
        // settings tap.
        canvas.drawBitmap(settings, 130, 0, transparentPaint);
    }

    private void renderAutoResolve(Canvas canvas) {

        // Drawn with the armySizePaint colour left over from the enemy label, because it runs
        // right after renderArmySizeLabel.
        canvas.drawRect(240, 0, 445, 75, miniMapPaint);

        canvas.drawText("Auto Resolve", 250, 50, armySizePaint);
    }


    private void renderRangeProjectiles(Canvas canvas) {

        for (RangeProjectile rangeProjectile : rangeProjectiles) {

            Bitmap bitmap = rangeProjectile.getBitmap();

            if (bitmap != null) {
                // Projectiles with no bitmap stay in flight but are not drawn.
                canvas.drawBitmap(bitmap, rangeProjectile.getX() + mPosX, rangeProjectile.getY() + mPosY, null);
            }
        }

    }

    /**
     * Dead units are drawn on every battle frame, and their lifetime counts down here. A unit with
     * a TTL of 3 is drawn for three frames and then dropped.
     */
    private void renderDead(Canvas canvas) {

        // render dead Units
        Iterator<DeathUnit> iterator = deathUnitList.iterator();
        DeathUnit deathUnit;
        while (iterator.hasNext()) {
            deathUnit = iterator.next();

            canvas.drawBitmap(deathUnit.soldierBase.bitmap, deathUnit.soldierBase.x + mPosX, deathUnit.soldierBase.y + mPosY, null);


            if (--deathUnit.TTL == 0) {//if at 0 lifetime, remove from list
                iterator.remove();
            }
        }
    }

    private void renderCommanderLabels(Canvas canvas) {
        renderCommanderLabels(userArmy, canvas);
        renderCommanderLabels(enemyArmy, canvas);
    }

    /**
     * Company labels use ids 1 and up, and the army commander uses 0. Each label is centred on the
     * commander's mappable X and sits just above its top edge. Dead commanders get no label.
     */
    private void renderCommanderLabels(Army army, Canvas canvas) {
        byte i;
        for (i = 0; i < army.getArmyCompanies().size(); i++) {

            if (!army.getArmyCompanies().get(i).getCompanyCommander().dead) {

                //Get TextView as Bitmap for drawing
                Bitmap companyBitmap = viewLoadManager.getCommanderTextViewAsBitmap((byte) (i + 1), getContext());

                canvas.drawBitmap(companyBitmap, (army.getArmyCompanies().get(i).getCompanyCommander().getMappableX() + mPosX) - companyBitmap.getWidth() / 2, army.getArmyCompanies().get(i).getCompanyCommander().y - companyBitmap.getHeight() + mPosY, null);
            }
        }
        if (!army.getArmyCommander().dead) {
            Bitmap armyCommanderBitmap = viewLoadManager.getCommanderTextViewAsBitmap((byte) 0, getContext());
            canvas.drawBitmap(armyCommanderBitmap, (army.getArmyCommander().getMappableX() + mPosX) - (armyCommanderBitmap.getWidth() / 2), army.getArmyCommander().y - armyCommanderBitmap.getHeight() + mPosY, null);
        }

    }

    /**
     * Draws two lines, centred horizontally, naming the army being deployed and the company that
     * the next tap places. The colour follows the army in setup, and the text size goes to 50 for
     * these lines.
     */
    private void renderDeployLabel(Canvas canvas, boolean isUserArmy, byte companyIndex) {

        if (setupContainer.armyForSetup) {
            armySizePaint.setARGB(255, 0, 0, 255);
        } else {
            armySizePaint.setARGB(255, 255, 0, 0);
        }

        armySizePaint.setTextSize(50);

        // setupRectangle is reused as the output of getTextBounds for centring each line.
        armySizePaint.getTextBounds("Army " + (isUserArmy ? "1" : "2") + " Deployment", 0, ("Army " + (isUserArmy ? "1" : "2") + " Deployment").length(), setupContainer.setupRectangle);
        canvas.drawText("Army " + (isUserArmy ? "1" : "2") + " Deployment", ((width / 2f) - (setupContainer.setupRectangle.width() / 2)), 50, armySizePaint);

        armySizePaint.getTextBounds("Company " + (companyIndex == HONOUR_GUARD ? "Honour Guard" : companyIndex), 0, ("Company " + (companyIndex == HONOUR_GUARD ? "Honour Guard" : companyIndex)).length(), setupContainer.setupRectangle);
        canvas.drawText("Company " + (companyIndex == HONOUR_GUARD ? "Honour Guard" : companyIndex), ((width / 2f) - (setupContainer.setupRectangle.width() / 2)), 100, armySizePaint);

        // The paint is left at 28, the size later used for the army counts and auto-resolve text.
        armySizePaint.setTextSize(28);

    }

    /**
     * Runs under render()'s panel lock, which endSetup also takes, so setupContainer cannot be
     * cleared partway through a setup frame.
     */
    public void renderSetup(Canvas canvas) {

        // endSetup locks the same object before clearing setupContainer.
        synchronized (setupContainer) {
            renderMap(canvas);

            // Only companies already placed are shown, meaning logical indices below the one the
            // next tap will place.
            if (setupContainer.armyForSetup) {
                //user army

                for (byte i = 0; i < setupContainer.companyForSetup; i++) {

                    Company company = userArmy.getLogicalCompany(i);

                    renderCompany(canvas, company);
                }
            } else {

                // The +1 is for the honour guard at logical index 0, which getArmyCompanies does
                // not include. Once the enemy is being placed, every user company is shown.
                for (byte i = 0; i < userArmy.getArmyCompanies().size() + 1; i++) {

                    Company company = userArmy.getLogicalCompany(i);

                    renderCompany(canvas, company);
                }

                for (byte i = 0; i < setupContainer.companyForSetup; i++) {

                    Company company = enemyArmy.getLogicalCompany(i);

                    renderCompany(canvas, company);
                }

            }

            // The same placed companies are drawn as minimap dots. renderMiniMap also restores the
            // canvas saved by renderMap, so the dots and the label are drawn in screen pixels.
            renderMiniMap(canvas);
            if (setupContainer.armyForSetup) {
                //user army

                for (byte i = 0; i < setupContainer.companyForSetup; i++) {

                    Company company = userArmy.getLogicalCompany(i);

                    renderCompanyDot(canvas, company, true);
                }
            } else {

                for (byte i = 0; i < userArmy.getArmyCompanies().size() + 1; i++) {

                    Company company = userArmy.getLogicalCompany(i);

                    renderCompanyDot(canvas, company, true);
                }

                for (byte i = 0; i < setupContainer.companyForSetup; i++) {

                    Company company = enemyArmy.getLogicalCompany(i);

                    renderCompanyDot(canvas, company, false);
                }
            }

            renderDeployLabel(canvas, this.setupContainer.armyForSetup, setupContainer.companyForSetup);
        }
    }

    /**
     * Draws the company's soldiers as minimap dots, blue for the user army and red for the enemy.
     * A null company draws nothing.
     */
    private void renderCompanyDot(Canvas canvas, Company company, boolean isUserArmy) {

        if (company != null) {
            if (isUserArmy) {
                unitDotPaint.setARGB(128, 0, 0, 255);
            } else {
                unitDotPaint.setARGB(128, 255, 0, 0);
            }

            for (SoldierBase soldier : company.getCompanySoldiers()) {
                canvas.drawCircle((soldier.getMappableX() * miniMapXPercent) + miniMapX, (soldier.getMappableY() * miniMapYPercent) + miniMapY, 3, unitDotPaint);
            }
        }
    }

    /**
     * After the soldiers are drawn, each commander's touch entry is refreshed with its current
     * draw position, so taps match what was drawn in the latest frame.
     */
    private void renderArmy(Canvas canvas) {
        for (SoldierBase soldier : allSoldiers) {
            renderSoldier(soldier, canvas);
        }

        userArmy.forEveryCommanderExecute(canvasCallbackContainer.commanderTouchmapCallback);
        enemyArmy.forEveryCommanderExecute(canvasCallbackContainer.commanderTouchmapCallback);

    }

    /**
     * Used during setup to draw a placed company at its map position, offset by the current pan.
     */
    private void renderCompany(final Canvas canvas, Company company) {
        if (company != null) {
            company.forEverySoldierExecute(new SoldierCallback() {
                @Override
                public void execute(SoldierBase soldier) {
                    float soldierX = (soldier.x + mPosX);
                    float soldierY = (soldier.y + mPosY);

                    canvas.drawBitmap(soldier.bitmap, soldierX, soldierY, null);
                }
            });
        }
    }

    public void toggleUI() {
        showUI = showUI ^ true;
    }

    public void togglePause() {
        pauseGameUpdate = pauseGameUpdate ^ true;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * For each thread, the helper returns the thread instance to keep. Each callback builds a new
     * thread the same way the constructor does, for when a new one is needed.
     */
    public void setRunning(boolean running) {
        thread = (GameThread) MyThread.setRunningCreateIfTerminated(thread, running, new MyThread.MyThreadCallback() {

            @Override
            public MyThread onCreate() {
                return new GameThread(getHolder(), BattlePanel.this);
            }
        });

        coordinateThread = (CoordinateThread) MyThread.setRunningCreateIfTerminated(coordinateThread, running, new MyThread.MyThreadCallback() {
            @Override
            public MyThread onCreate() {
                return new CoordinateThread(coordinateMap, userArmy, enemyArmy);
            }
        });

        updateThread = (UpdateThread) MyThread.setRunningCreateIfTerminated(updateThread, running, new MyThread.MyThreadCallback() {
            @Override
            public MyThread onCreate() {
                return new UpdateThread(BattlePanel.this);
            }
        });
    }

    /**
     * Where a commander was last drawn, in pan-offset map units, plus its bitmap size. The
     * constructor takes height before width.
     */
    private static class BitmapDrawInfo {

        int x, y, height, width;

        public BitmapDrawInfo(int x, int y, int height, int width) {
            this.x = x;
            this.y = y;
            this.height = height;
            this.width = width;
        }

        /**
         * The size is read from the soldier's current bitmap on every call, so it follows any
         * change of sprite.
         */
        public void updateValues(SoldierBase soldierBase, int x, int y) {

            this.x = x;
            this.y = y;

            this.height = soldierBase.bitmap.getHeight();
            this.width = soldierBase.bitmap.getWidth();
        }
    }

    /**
     * moveSelectionMode arms the next double tap; moveList and order say which companies move.
     */
    private static class MoveSelectionInfo {
        boolean moveSelectionMode = false;
        List<Company> moveList = null;
        Company.CompanyOrder order = null;

        public void update(boolean moveSelectionMode, List<Company> moveList, Company.CompanyOrder order) {
            this.moveSelectionMode = moveSelectionMode;
            this.moveList = moveList;
            this.order = order;
        }

    }

    /**
     * Handles taps for the menu, auto resolve and commander orders, and handles double taps for
     * setup placement and move destinations. Drag movement is handled in onTouchEvent instead.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener implements Serializable {

        @Override
        public boolean onDown(MotionEvent e) {

            // A new press clears the drag flag left by the previous gesture.
            dragging = false;

            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                final float x = e.getX();
                final float y = e.getY();

                mLastTouchX = x;
                mLastTouchY = y;
                // The pan delta in onTouchEvent is measured from this recorded point.
                mActivePointerId = e.getPointerId(0);
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;

        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (dragging) {
                return;
            }


        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        /**
         * Checks the targets in order: the settings icon, then the auto-resolve box, then each
         * commander's touch entry. The first hit wins. A commander with an AI on its side gives
         * only a toast. The method returns false on every path.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {

            if (!inSetup) {
                //Check if settings was touched
                boolean settingsTouched = Utils.viewIsTouched(130, 0, (int) event.getX(), (int) event.getY(), 1, 75);

                if (settingsTouched) {
                    //show menu
                    BattleMenu.newInstance(userArmy, enemyArmy, new BattlePanelCallback() {
                        @Override
                        public BattlePanel getPanel() {
                            return BattlePanel.this;
                        }
                    }, pauseGameUpdate).show(((Activity) getContext()).getFragmentManager(), "BATTLE_MENU");
                } else {
                    //Check if resolve was touched, within the box that renderAutoResolve draws
                    settingsTouched = event.getX() >= 240 && event.getX() <= 445 && event.getY() <= 75;

                    if (settingsTouched) {//RESOLVE TOUCHED
                        ((Battle) getContext()).autoResolve();
                    } else {
                        //check if a leader was touched

                        for (final SoldierBase leader : commanderTouchMap.keySet()) {
                            if (Utils.viewIsTouched(commanderTouchMap.get(leader).x, commanderTouchMap.get(leader).y, (int) event.getX(), (int) event.getY(), scaleFactor)) {

                                //Leader Touched
                                final Army army = leader.isUserArmy() ? userArmy : enemyArmy;

                                // Orders are only offered when the commander's own side has no AI.
                                if ((leader.isUserArmy() && userAI == null) || (!leader.isUserArmy() && enemyAI == null)) {
                                    final Company commandingCompany = Army.getCommanderCompany(leader, army);
                                    final List<Company> companies = new ArrayList<>();

                                    // A company commander orders only its own company. The honour
                                    // guard commander orders every company, with the honour guard
                                    // placed first in the list.
                                    if (commandingCompany != army.getHonourGuardCompany()) {
                                        companies.add(commandingCompany);
                                    } else {
                                        companies.addAll(army.getArmyCompanies());
                                        companies.add(0, army.getHonourGuardCompany());
                                    }

                                    OrderFragment.newInstance(companies, new OrderCallback() {
                                        @Override
                                        public void execute(Company.CompanyOrder order) {

                                            soundManager.playMovementOrderSound(leader);


                                            // Only MOVE_TO needs more input. It arms
                                            // moveSelectionInfo, so the next double tap supplies
                                            // the destination.
                                            if (order != null) {
                                                switch (order) {

                                                    case MOVE_TO:
                                                        Toast.makeText(getContext(), "Double Tap To Move Point", Toast.LENGTH_LONG).show();
                                                        moveSelectionInfo.update(true, companies, order);
                                                        break;
                                                }
                                            }
                                        }
                                    }, (leader.isUserArmy() ? leader == userArmy.getArmyCommander() : leader == enemyArmy.getArmyCommander()), Company.getName(commandingCompany, army.getLogicalArmyCompanyNum(commandingCompany))).show(((Activity) getContext()).getFragmentManager(), "ORDER");
                                    return false;
                                } else {
                                    Toast.makeText(getContext(), "Orders disabled, AI enabled", Toast.LENGTH_LONG).show();
                                    return false;
                                }
                            }
                        }

                    }
                }


            }

            return false;
        }

        /**
         * A setup double tap places a company and returns at once, so no move order can be issued
         * until setup has ended.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (setupContainer != null && setupContainer.setupMode) {

                return setupContainer.processSetupEvent(event);
            }

            if (moveSelectionInfo.moveSelectionMode) {

                Toast.makeText(getContext(), "Move Point Selected", Toast.LENGTH_LONG).show();
                // The mode is cleared before the moves are issued, so each MOVE_TO order takes
                // exactly one destination tap.
                moveSelectionInfo.moveSelectionMode = false;

                for (Company company : moveSelectionInfo.moveList) {


                    // Every selected company gets the same target point. X uses the same
                    // screen-to-map conversion as setup taps, and Y applies the extra terms
                    // written in the expression.
                    company.setMove((event.getX() / scaleFactor) - mPosX, (event.getY() / scaleFactor) - (height / 2) - mPosY + 175);
                }

            }


            return true;
        }


    }

    /**
     * Listener for the scale gesture
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // The detector reports the change since the last event, so the zoom compounds. A zoom
            // of 4.0 with a factor of 1.5 gives 6.0, which is then clamped to 5.5.
            scaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            scaleFactor = Math.max(minScaleFactor, Math.min(scaleFactor, maxScaleFactor));

            invalidate();
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Let the ScaleGestureDetector inspect all events.
        scaleDetector.onTouchEvent(event);

        // Move events return here and never reach gestureDetector, so panning comes only from this
        // branch. Pinch moves also pan.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            dragging = true;

            // Find the index of the active pointer and fetch its position
            int pointerIndex = event.findPointerIndex(mActivePointerId);

            // findPointerIndex returns -1 when the pointer recorded in onDown is not in this
            // event, and then no pan happens.
            if (pointerIndex != -1) {
                final float currX = event.getX(pointerIndex);
                final float currY = event.getY(pointerIndex);

                final float dx = currX - mLastTouchX;
                final float dy = currY - mLastTouchY;

                // The delta runs from the press point, not from the last move, and is divided by
                // scale times 25. At scale 4, a finger 100 pixels from where it pressed shifts the
                // view by 1 map unit on each move event.
                mPosX += dx / (scaleFactor * 25);
                mPosY += dy / (scaleFactor * 25);


            }

            return true;
        }

        return gestureDetector.onTouchEvent(event);
    }

    /**
     * The first call places both armies, sizes the tiled field from their extent, creates any AI,
     * builds the minimap and zoom floor, and either centres the view or enters setup. Every call
     * then marks the threads as running and starts them, or makes new ones.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Only the first surface places the field. A surface made again when the player comes
        // back mid-battle keeps the units and the map where they stand.
        if (derivedWidth == 0) {
            Utils.assignInitialAutomaticCoordinates(userArmy, enemyArmy, map);

            // Indexes 2 and 3 of the result hold the tile counts across and down.
            int[] maxMapSizes = Utils.getMaxXAndYCoordinates(userArmy, enemyArmy, map, width, height);

            mapsNeededX = maxMapSizes[2];
            mapsNeededY = maxMapSizes[3];

            derivedWidth = map.getWidth() * (mapsNeededX + 1);
            derivedHeight = map.getHeight() * mapsNeededY;

            // Setting these bounds makes the coordinate map match the tiled field.
            coordinateMap.maxMapX = derivedWidth;
            coordinateMap.maxMapY = derivedHeight;

            if (((Battle) getContext()).campaignBattle) {
                Utils.assignEnemyBattlePositionInCampaign(enemyArmy, map, coordinateMap);
            }

            // Each AI is created before the opposing army's first update here.
            if (useEnemyAI) {
                enemyAI = new ArtificialIntelligence(enemyArmy, userArmy, coordinateMap);
                userArmy.update(true, coordinateMap, derivedWidth, derivedHeight, enemyArmy, deathUnitList, rangeProjectiles);
            }

            if (useUserAI) {
                userAI = new ArtificialIntelligence(userArmy, enemyArmy, coordinateMap);
                enemyArmy.update(false, coordinateMap, derivedWidth, derivedHeight, userArmy, deathUnitList, rangeProjectiles);
            }

            // The minimap and the zoom floor both depend on the field size found above, so they
            // come after it.
            setupMiniMap();
            setMinScaleFactor();

            if (automaticDeployment) {
                // With mapsNeededY 3 and a map 1000 high, this gives -1000, which shows the middle
                // tile row.
                mPosY = ((map.getHeight() * (mapsNeededY - 1)) / 2) * -1;//centers the view vertically over the stacked maps
            } else {
                setupContainer = new SetupContainer();
                inSetup = true;
                setupContainer.setupMode = true;
            }
        }


        // The running flags are set before starting, so threads kept from an earlier surface run
        // again when they are started or reused.
        setAllThreadsRunning(true);

        thread = (GameThread) MyThread.startOrCreate(thread, new MyThread.MyThreadCallback() {
            @Override
            public MyThread onCreate() {
                // Making a new game thread also clears inSetup, so update() and the battle render
                // take over from the setup screen.
                inSetup = false;
                return new GameThread(getHolder(), BattlePanel.this);
            }
        });

        coordinateThread = (CoordinateThread) MyThread.startOrCreate(coordinateThread, new MyThread.MyThreadCallback() {
            @Override
            public MyThread onCreate() {
                return new CoordinateThread(coordinateMap, userArmy, enemyArmy);
            }
        });

        updateThread = (UpdateThread) MyThread.startOrCreate(updateThread, new MyThread.MyThreadCallback() {
            @Override
            public MyThread onCreate() {
                return new UpdateThread(BattlePanel.this);
            }
        });

    }

    /**
     * Sets the run flag on all three threads. When stopping, it also interrupts the game thread,
     * so any sleep or wait in it returns early.
     */
    public void setAllThreadsRunning(boolean running) {
        coordinateThread.running = running;
        thread.running = running;

        if (!running) {
            thread.interrupt();
        }

        updateThread.running = running;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        setAllThreadsRunning(false);
    }

    /**
     * Gives the two reusable callbacks access to the current frame's canvas. render() sets the
     * canvas field before either callback runs.
     */
    public class CallbackCanvasContainer {

        public Canvas canvas;

        public final SoldierCallback miniMapSoldierCallback = new SoldierCallback() {
            @Override
            public void execute(SoldierBase soldierBase) {
                // Dead soldiers get no dot. Positions are scaled by the minimap multipliers and
                // shifted into the minimap box.
                if (!soldierBase.dead) {
                    //soldier Rendered dependant on the miniMap Points Canvas Rendered directly after the minimap is drawn
                    canvas.drawCircle((soldierBase.getMappableX() * miniMapXPercent) + miniMapX, (soldierBase.getMappableY() * miniMapYPercent) + miniMapY, 3, unitDotPaint);
                }
            }
        };

        public final SoldierCallback commanderTouchmapCallback = new SoldierCallback() {
            @Override
            public void execute(SoldierBase soldierBase) {
                // Stores the commander's position with the pan offset applied, in the same
                // unscaled space the soldiers are drawn in.
                commanderTouchMap.get(soldierBase).updateValues(soldierBase, (int) (soldierBase.x + mPosX), (int) (soldierBase.y + mPosY));
            }
        };


    }

    /**
     * Clearing setupContainer makes later double taps skip the setup branch. inSetup=false lets
     * update() run and render() draw the battle. It takes the panel's lock, as render() does, so a
     * setup frame in progress ends before setupContainer is cleared.
     */
    private synchronized void endSetup() {
        // Locks setupContainer as well, matching renderSetup.
        synchronized (setupContainer) {
            setupContainer.setupMode = false;
            inSetup = false;


            // Setup may have started with the threads already running, so this marks all three as
            // running again for the battle phase.
            setAllThreadsRunning(true);

            setupContainer.setupRectangle = null;
            // From here on, setupContainer is null, so onDoubleTap checks for null before using
            // it.
            setupContainer = null;
        }
    }

    /**
     * Draws a living soldier at its map position offset by the pan. Dead soldiers are drawn only
     * through renderDead.
     */
    private void renderSoldier(SoldierBase soldier, Canvas canvas) {

        if (!soldier.dead) {
            float soldierX = (soldier.x + mPosX);
            float soldierY = (soldier.y + mPosY);

            canvas.drawBitmap(soldier.bitmap, soldierX, soldierY, null);
        }
    }
}
