/*
 * Precomputes an arrow's flight as eleven points and steps along them. The constructor picks a
 * launch speed from the table by distance, lowers it by the vertical gap, splits the ballistic
 * flight time into ten steps and stores x and y for each. update advances the step, and the
 * getters read the stored point. getBitmap picks the arrow image for the current stage, and
 * hitGroundOrTarget applies the damage.
 */
package talvavio.com.romanbattles.model;

import android.graphics.Bitmap;

import java.util.List;

import talvavio.com.romanbattles.model.interfaces.MappableCoordinate;

public class RangeProjectile implements MappableCoordinate {

    private final static byte angle = 70;
    public final static double ACCELERATION = -9.81;
    private static final float[] v = {1.5f,39f,55f,68f,78f,87f,96f,103f,117f,124f};

    private static final byte halfSteps = 5;
    public static final byte steps = 10;
    public float[][] path = new float[2][steps+1];
    private final PROJECTILE_TYPE type;
    private final boolean left;
    public byte currentStep = 0;
    private boolean trajectory = true;
    private short attack;
    private boolean userArmy;
    private boolean unitBelow;

    public RangeProjectile(float originX, float originY, boolean left, PROJECTILE_TYPE type, boolean unitBelow, float enemyY, float enemyX,float distance, short attack, boolean userArmy){
        this.type = type;
        this.left = left;
        this.attack = attack;
        this.userArmy = userArmy;
        this.unitBelow = unitBelow;
        // The speed index is distance / 100, capped at 9: distance 250 gives index 2 and speed 55,
        // and anything below 100 gives index 0, which marks a flat shot.
        int vIndex = (int)(distance / 100);
        if(vIndex >= v.length)
            vIndex = v.length - 1;

        if(vIndex == 0)
            trajectory = false;

        double currentV = RangeProjectile.v[vIndex];


        if(!unitBelow)
            currentV -= Math.abs((enemyY - originY) / 20f);
        else
            currentV -= Math.abs((originY - enemyY) / 20f);


        double vNormalX = Math.cos(Math.toRadians(angle)) * currentV;
        final double vNormalY = currentV * Math.sin(Math.toRadians(angle));

        // 2 * vy / 9.81 is the time to return to launch height, split into ten steps; e.g. speed
        // 55 gives vy about 51.7 and t about 1.05.
        final double t = (-2 * vNormalY / ACCELERATION) / steps;

        if(Math.abs(originX-enemyX) <= 100)
            vNormalX = 3;

        for(int i = 0; i <= steps;i++) {
            float newPosX = (float)((i * vNormalX * t));
            if(!left)
                newPosX = (newPosX * -1f) - 70f;
            else
                newPosX += 70;
            newPosX += originX;
            // Height is negated because screen Y grows downward.
            float newPosY = ((float)displacement(vNormalY, i * t, ACCELERATION) * -1f) + originY;

            // Both branches add enemyY - originY, so every point sits at the enemy's Y minus the
            // height, starting and ending at that Y.
            if(unitBelow){
                newPosY += (enemyY - originY);
            }else {
                newPosY -= (originY - enemyY);
            }

            path[0][i] = newPosX;
            path[1][i] = newPosY;
        }
    }

    public static double displacement(double v0,double t,double a){
        return (v0 * t) + (a * 0.5 * t * t);
    }

    enum PROJECTILE_TYPE{
        ARROW;
    }

    public void update(){
        currentStep++;
    }

    public float getX(){
        // Clamping keeps reads at the last point after more than ten updates.
        if(currentStep>steps)
            currentStep = steps;
        return path[0][currentStep];
    }

    public float getY(){
        if(currentStep>steps)
            currentStep = steps;
        return path[1][currentStep];
    }

    public void hitGroundOrTarget(SoldierBase enemy, List<DeathUnit> deathList){
        if(enemy == null || enemy.dead)
            return;

        enemy.health -= this.attack;
        // Only a kill is recorded; a target that is null or already dead takes no damage.
        if(enemy.health <= 0){
            enemy.setDead(enemy.directionRight);
            deathList.add(new DeathUnit(enemy));
        }
    }

    public Bitmap getBitmap(){
        switch (type){
            case ARROW:
                if(!trajectory){
                    return BitmapManager.loadBitmap("arrow",!left);
                }else{
                    // A target below hides the arrow for the first five steps; otherwise it points
                    // up before step 5, level at 5 and down after.
                    if(unitBelow && currentStep < halfSteps)
                        return null;

                    if(currentStep < halfSteps)
                        return BitmapManager.loadBitmap("arrow_up_45",!left);



                    if(currentStep == halfSteps)
                        return BitmapManager.loadBitmap("arrow",!left);



                    return BitmapManager.loadBitmap("arrow_down_45",!left);
                }

        }
        return null;
    }

    @Override
    public int getMappableX() {
        return (int) getX();
    }

    @Override
    public int getMappableY() {
        return (int)getY();
    }

    @Override
    public boolean isUserArmyForMappable() {
        return userArmy;
    }

    @Override
    public boolean canCountCoordinates() {
        return true;
    }
}
