/*
 * Renders label bitmaps for map commanders and fortifications by laying out an off-screen TextView
 * and taking its drawing cache, and caches each result so it is built only once. Commander labels
 * are cached per rank. Fortification labels are built for all three states at once and chosen by
 * the fort's current state on each call. buildTextView styles and lays out the view, and
 * getFortNameLabel turns its output into bitmaps.
 */
package talvavio.com.romanbattles.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import java.util.HashMap;

import talvavio.com.romanbattles.R;

public class ViewLoadManager {

    /**
     * Commander label bitmaps keyed by rank; an entry is made on the first request for a rank and
     * returned as is afterwards.
     */
    private HashMap<Byte,Bitmap> textViewMap= new HashMap<>();

    /**
     * Per fortification, one label bitmap for each FortState, so a change of owner only switches
     * which stored bitmap is returned.
     */
    private HashMap<Fortification, HashMap<Fortification.FortState,Bitmap>> fortNameViewMap= new HashMap<>();

    /**
     * Returns the cached label or renders one on first use of a rank: a rank above zero reads
     * "Captain n" (rank 3 gives "Captain 3"), and zero or a negative rank reads "General".
     */
    public Bitmap getCommanderTextViewAsBitmap(byte commanderRank, Context context) {
        Bitmap b = textViewMap.get(commanderRank);
        if(b==null) {
            TextView myTextView = new TextView(context);
            myTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            myTextView.setText(commanderRank >0?"Captain "+commanderRank :"General");
            myTextView.setLayoutParams(new LayoutParams(2, LayoutParams.WRAP_CONTENT));
            myTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,12);
            myTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

            // Padding is scaled from dp, so on a 320 dpi screen the 8 and 3 dp become 16 and 6
            // pixels.
            int leftPadding = (int) convertDpToPixel(8, context);
            int topPadding = (int) convertDpToPixel(3, context);

            if(Build.VERSION.SDK_INT < 21) {
                myTextView.setBackground(context.getResources().getDrawable(R.drawable.commander_label));
            }else{
                myTextView.setBackground(context.getResources().getDrawable(R.drawable.commander_label, null));
            }
            myTextView.setPadding(leftPadding, topPadding, leftPadding, topPadding);

            // Measuring with UNSPECIFIED specs lets the text take its natural size, and layout
            // must give the view that size before the drawing cache can capture anything.
            myTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            myTextView.layout(0, 0, myTextView.getMeasuredWidth(), myTextView.getMeasuredHeight());
            myTextView.setDrawingCacheEnabled(true);
            b = myTextView.getDrawingCache();
            textViewMap.put(commanderRank,b);
            // The density is set after the bitmap is stored, but the map holds the same object, so
            // the cached entry carries the low density too.
            b.setDensity(DisplayMetrics.DENSITY_LOW);
        }
        return b;

    }

    /**
     * Uses the 160 dpi baseline: 12 dp at 480 dpi gives 12 × 3 = 36 pixels.
     */
    public float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * On the first call for a fortification, builds and stores all three labels, each the fort
     * name above a status line; later calls only pick the one for the current state, and the name
     * is read only at that first build.
     */
    public Bitmap getFortNameLabel(Fortification fortification, Context context) {
        if(!fortNameViewMap.containsKey(fortification)){
            HashMap<Fortification.FortState,Bitmap> stateBitmapMapping = new HashMap<>();

            Bitmap playerBitmap= buildTextView(context,fortification.name+"\nPlayer Controlled", Fortification.FortState.USER).getDrawingCache();
            playerBitmap.setDensity(DisplayMetrics.DENSITY_LOW);
            stateBitmapMapping.put(Fortification.FortState.USER,playerBitmap);

            Bitmap enemyBitmap= buildTextView(context,fortification.name+"\nEnemy Controlled", Fortification.FortState.ENEMY).getDrawingCache();
            enemyBitmap.setDensity(DisplayMetrics.DENSITY_LOW);
            stateBitmapMapping.put(Fortification.FortState.ENEMY,enemyBitmap);

            Bitmap neutralBitmap = buildTextView(context,fortification.name+"\nNeutral", Fortification.FortState.NEUTRAL).getDrawingCache();
            neutralBitmap.setDensity(DisplayMetrics.DENSITY_LOW);
            stateBitmapMapping.put(Fortification.FortState.NEUTRAL,neutralBitmap);

            fortNameViewMap.put(fortification, stateBitmapMapping);
        }
        return fortNameViewMap.get(fortification).get(fortification.state);
    }

    /**
     * Returns a laid-out TextView with its drawing cache enabled, for callers to read with
     * getDrawingCache. User labels get redTrans text on a myyellow box, enemy labels white text on
     * redTrans, and neutral labels white text on the drawable's own colour.
     */
    public TextView buildTextView(Context context, String title, Fortification.FortState state) {
        TextView myTextView = new TextView(context);

        switch(state) {
            case USER:
                myTextView.setTextColor(ContextCompat.getColor(context, R.color.redTrans));
                break;

            case NEUTRAL:
                myTextView.setTextColor(ContextCompat.getColor(context, R.color.white));
                break;

            case ENEMY:
                myTextView.setTextColor(ContextCompat.getColor(context, R.color.white));
                break;
        }

        myTextView.setText(title);
        myTextView.setLayoutParams(new LayoutParams(2, LayoutParams.WRAP_CONTENT));
        myTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,12);
        myTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        GradientDrawable background;
        if(Build.VERSION.SDK_INT < 21) {
            background = (GradientDrawable) context.getResources().getDrawable(R.drawable.commander_label);
        }else{
            background = (GradientDrawable) context.getResources().getDrawable(R.drawable.commander_label, null);
        }
        switch(state) {
            case USER:
                // mutate gives this drawable its own state, so recolouring it does not change
                // other drawables loaded from the same resource.
                background.mutate();
                background.setColor(ContextCompat.getColor(context, R.color.myyellow));
                break;

            case NEUTRAL:
                break;

            case ENEMY:
                background.mutate();
                background.setColor(ContextCompat.getColor(context, R.color.redTrans));
                break;
        }

        if(Build.VERSION.SDK_INT < 21) {
            myTextView.setBackground(background);
        }else{
            myTextView.setBackground(background);
        }

        // Unlike the commander label, this padding is in raw pixels, not converted from dp.
        myTextView.setPadding(8, 3, 8, 3);

        myTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        myTextView.layout(0, 0, myTextView.getMeasuredWidth(), myTextView.getMeasuredHeight());
        myTextView.setDrawingCacheEnabled(true);
        return myTextView;
    }


}
