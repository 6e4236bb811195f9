/*
 * Lets the user edit a personal colour scheme made of five direction boxes: north, south, east,
 * west and loop. The boxes start from the saved personal scheme or, when none is saved, from a
 * copy of the current scheme. Tapping a box selects it and loads its background into the shared
 * HSV array currentColour. Touches on the hue, saturation and value bars each write one component
 * of that array, then repaint all three bars and the selected box through one shared bitmap and
 * canvas. Saving writes every box's background and text colour into a JSON-shaped preference
 * string, and the radio group switches between that personal scheme and the standard one.
 */
package com.velvetor.busbuddy.Screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velvetor.busbuddy.Constants;
import com.velvetor.busbuddy.DataModel;
import com.velvetor.busbuddy.R;
import com.velvetor.busbuddy.model.ColourScheme;

public class ColourChooser extends Activity {

    private ImageView hue;
    private ImageView saturation;
    private ImageView value;
    private TextView box;
    private int widthForBars;
    private int leftSide;
    /**
     * Single bitmap and canvas shared by paintHue, paintSaturation and paintValue; each method
     * redraws the whole width and hands Bitmap.createBitmap(gradient) to its own view.
     */
    private Bitmap gradient;
    private Canvas canvas;
    /**
     * HSV of the selected box: index 0 is hue in degrees 0–360, indexes 1 and 2 are saturation and
     * value in 0–1.
     */
    private float[] currentColour;
    /**
     * Text colour that paintAll reapplies to the selected box on every repaint.
     */
    private int currentTextColour;
    private float eachCellWidth;
    private int height;
    private int[] positionOnScreen;
    private ColourScheme tempColourScheme;
    private boolean[] textColour;
    /**
     * Order matches box1 to box5 and the label names below; saveColours and assignColours both
     * index it by box position.
     */
    private String[] directions = new String[]{"N","S","E","W","L"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        float width = DataModel.getInstance().screenPixels;

        // Bars are four fifths of the screen width; for example, 1080 px gives 864 px bars, and
        // the next line gives a 108 px margin on each side.
        widthForBars = (int)((width / 5.0) * 4.0);

        leftSide = (int)((width - widthForBars) / 2.0);

        setContentView(R.layout.colour_chooser_view);

        ImageView menu = (ImageView)this.findViewById(R.id.dotmenu);
        menu.setVisibility(View.GONE);

        TextView saveBtn = (TextView)findViewById(R.id.dotmenutext);
        saveBtn.setVisibility(View.VISIBLE);
        saveBtn.setText(getResources().getString(R.string.save));

        hue = (ImageView) findViewById(R.id.hue);
        saturation = (ImageView) findViewById(R.id.saturation);
        value = (ImageView) findViewById(R.id.value);
        box = findViewById(R.id.box1);

        // Placeholder only; choosebox(box) below overwrites it with box1's colour.
        currentColour = new float[]{128f,1f,1f};

        RadioGroup rg = (RadioGroup) findViewById(R.id.radioColour);
        boolean checked = DataModel.getInstance().getPreferenceBool(Constants.USE_PERSONAL_COLORS);
        if (checked) {
            rg.check(R.id.radioyes);
        } else {
            rg.check(R.id.radiono);
        }
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected
                System.out.println("RADIO: " + checkedId);
                // The on-screen boxes are saved before switching, so the personal scheme that is
                // applied matches what the user sees.
                if (checkedId == R.id.radioyes) {
                    DataModel.getInstance().setPreference(Constants.USE_PERSONAL_COLORS, true);
                    saveColours();
                    setColoursToPersonal();
                } else {
                    DataModel.getInstance().setPreference(Constants.USE_PERSONAL_COLORS, false);
                    // Choosing "no" re-applies the scheme chosen in preferences rather than the
                    // personal one.
                    DataModel.getInstance().setCurrentColourScheme();
                }
            }
        });

        String[] directionNames;

        // Order must match directions and the box1_label to box5_label ids so each label sits over
        // its own box.
        directionNames = new String[] { localize(R.string.direction_north),
                localize(R.string.direction_south),
                localize(R.string.direction_east),
                localize(R.string.direction_west),
                localize(R.string.direction_loop) };
        int[] textViewIdList = new int [] { R.id.box1_label, R.id.box2_label, R.id.box3_label, R.id.box4_label, R.id.box5_label };
        for (int i=0;i<5;i++) {
            int viewId = textViewIdList[i];
            TextView textView = (TextView)findViewById(viewId);
            textView.setText(directionNames[i]);
        }

        // Bars are 200 px tall; the bitmap is widthForBars by height and every paint method fills
        // it column by column.
        height = 200;
        gradient = Bitmap.createBitmap(widthForBars, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(gradient);

        // Must run before choosebox, which reads box1's background colour as a ColorDrawable.
        assignColours();

        choosebox(box);

        hue.setOnTouchListener(new View.OnTouchListener() {

            @Override

            public boolean onTouch (View v, MotionEvent event){
                float x = event.getX();;
                // x is clamped to 1..widthForBars-1 so touches dragged past either end still map
                // to a valid component.
                if (x <= 0) {
                    x = 1;
                }
                if (x >= widthForBars) {
                    x = widthForBars - 1;
                }

                // x is truncated to a whole pixel before scaling; for example, x = 432 on 864 px
                // bars gives hue 180.
                currentColour[0] = (int)x * 360f / widthForBars;
                paintAll();
                return true;
            }
        });
        saturation.setOnTouchListener(new View.OnTouchListener() {

            @Override

            public boolean onTouch (View v, MotionEvent event){
                float x = event.getX();;
                if (x <= 0) {
                    x = 1;
                }
                if (x >= widthForBars) {
                    x = widthForBars - 1;
                }

                // Saturation is the fraction across the bar; for example, x = 216 on 864 px gives
                // 0.25.
                currentColour[1] = x / widthForBars;
                paintAll();
                return true;
            }
        });
        value.setOnTouchListener(new View.OnTouchListener() {

            @Override

            public boolean onTouch (View v, MotionEvent event){
                float x = event.getX();;
                if (x <= 0) {
                    x = 1;
                }
                if (x >= widthForBars) {
                    x = widthForBars - 1;
                }

                currentColour[2] = x / widthForBars;
                paintAll();
                return true;
            }
        });

        // Paints the bars once more after setup; choosebox above already painted them through
        // paintAll.
        paintHue();
        paintSaturation();
        paintValue();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Colour is kept in currentTextColour as well, so later repaints from the bars do not reset
     * it.
     */
    public void whiteText(View view) {
        currentTextColour = Color.WHITE;
        box.setTextColor(Color.WHITE);
    }

    public void blackText(View view) {
        currentTextColour = Color.BLACK;
        box.setTextColor(Color.BLACK);
    }

    /**
     * Called with the tapped box view. It outlines only the matching box, converts that box's RGB
     * background to HSV in currentColour, copies its text colour, and repaints the bars.
     */
    public void choosebox(View view) {

        box = (TextView)view;

        int[][] idList = { { R.id.box1, R.id.box2, R.id.box3, R.id.box4, R.id.box5 },
                           {R.id.box1_outline, R.id.box2_outline, R.id.box3_outline, R.id.box4_outline, R.id.box5_outline } };

        for (int i=0;i<5;i++) {
            View outline = findViewById(idList[1][i]);
            if (view.getId() == idList[0][i]) {
                outline.setBackgroundResource(R.drawable.outline_transparent);
                int color = ((ColorDrawable) view.getBackground()).getColor();
                // Shifts pull out the red, green and blue bytes and drop alpha, as RGBToHSV takes
                // channels 0–255.
                int r = color >> 16 & 0xFF;
                int g = color >> 8 & 0xFF;
                int b = color & 0xFF;
                Color.RGBToHSV(r, g, b, currentColour);
                currentTextColour = box.getTextColors().getDefaultColor();
                paintAll();
            } else {
                outline.setBackgroundResource(0);
            }
        }

    }

    /**
     * Bars are redrawn on every change because each one previews the other two components at their
     * current values.
     */
    private void paintAll() {
        paintHue();
        paintSaturation();
        paintValue();
        int color = Color.HSVToColor(currentColour);
        box.setBackgroundColor(color);
        box.setTextColor(currentTextColour);
    }

    private void paintHue() {
        // Works on a clone so sweeping one component across the bar leaves currentColour
        // unchanged.
        float[] cc = currentColour.clone();
        Paint paint = new Paint();
        int i;
        for (i=0;i<=widthForBars;i++) {
            cc[0] = 360f / widthForBars * i;
            paint.setColor(Color.HSVToColor(cc));
            canvas.drawRect(new RectF(i,0,i+1,height), paint);
        }
        paint.setColor(Color.WHITE);
        // White 4 px marker at the current hue; for example, hue 180 on 864 px bars gives m = 432
        // and a marker from 430 to 434.
        int m = (int)(currentColour[0] * widthForBars / 360);
        canvas.drawRect(new RectF(m-2,0,m+2,height), paint);

        Bitmap duplicateBitmap;
        duplicateBitmap = Bitmap.createBitmap(gradient);
        hue.setImageBitmap(duplicateBitmap);
    }

    private void paintSaturation() {
        float[] cc = currentColour.clone();
        Paint paint = new Paint();
        int i;
        for (i=0;i<widthForBars;i++) {
            cc[1] = i * 1f / widthForBars;
            paint.setColor(Color.HSVToColor(cc));
            canvas.drawRect(new RectF(i,0,i+1,height), paint);
        }
        paint.setColor(Color.WHITE);
        // Marker sits at saturation times width; for example, 0.5 on 864 px bars gives x = 432.
        int m = (int)(currentColour[1] * widthForBars);
        canvas.drawRect(new RectF(m-2,0,m+2,height), paint);

        Bitmap duplicateBitmap;
        duplicateBitmap = Bitmap.createBitmap(gradient);
        saturation.setImageBitmap(duplicateBitmap);
    }

    private void paintValue() {
        float[] cc = currentColour.clone();
        Paint paint = new Paint();
        int i;
        for (i=0;i<widthForBars;i++) {
            cc[2] = i * 1f / widthForBars;
            paint.setColor(Color.HSVToColor(cc));
            canvas.drawRect(new RectF(i,0,i+1,height), paint);
        }
        paint.setColor(Color.WHITE);
        // Marker sits at value times width, in the same way as the saturation marker.
        int m = (int)(currentColour[2] * widthForBars);
        canvas.drawRect(new RectF(m-2,0,m+2,height), paint);

        Bitmap duplicateBitmap;
        duplicateBitmap = Bitmap.createBitmap(gradient);
        value.setImageBitmap(duplicateBitmap);
    }

    /**
     * Builds a string shaped like {"XXX": { "name" : "Personal","N": ["#RRGGBB","#RRGGBB"], ...
     * ,"L": [...]}}, with background first and text second for each direction in the order of
     * directions.
     */
    private void saveColours() {

        int[] idList =  new int[] { R.id.box1, R.id.box2, R.id.box3, R.id.box4, R.id.box5 };

        String personalColours = "{\"XXX\": { \"name\" : \"Personal\",";

        for (int i=0;i<5;i++) {

            View currentBox = findViewById(idList[i]);
            int back = ((ColorDrawable) currentBox.getBackground()).getColor();
            int front = ((TextView)currentBox).getTextColors().getDefaultColor();

            // Masking drops alpha, so %06X prints exactly six hex digits; for example, 0xFF1E90FF
            // becomes "#1E90FF".
            back = back & 0x00FFFFFF;

            String backColour = String.format("#%06X", (back));
            front = front & 0x00FFFFFF;
            String frontColour = String.format("#%06X", (front));
            System.out.println("colour = " + backColour);

            String middle = directions[i] + "\"";

            personalColours = personalColours + "\"" + middle + ": [";
            backColour = "\"" + backColour + "\"";
            frontColour = "\"" + frontColour + "\"]";

            personalColours = personalColours + backColour + "," + frontColour;
            // A comma separates the direction entries, and only the fifth entry closes both
            // braces.
            if (i != 4) {
                personalColours = personalColours + ",";
            } else {
                personalColours = personalColours + "}}";
            }

        }
            // Stored under PERSONAL_COLORS; assignColours reads it back the next time the screen
            // is created.
            DataModel.getInstance().setPreference(Constants.PERSONAL_COLORS, personalColours);
            System.out.println("Personal colours = " + personalColours);
    }

    private void setColoursToPersonal() {
        DataModel.getInstance().setCurrentColourSchemeToPersonal();

    }

    private void assignColours() {
        // An empty preference means nothing has been saved yet, so the boxes start from a copy of
        // the current scheme.
        String personalColors = DataModel.getInstance().getPreferenceString(Constants.PERSONAL_COLORS);
        if (personalColors.length() == 0) {
            tempColourScheme = new ColourScheme(DataModel.getInstance().getCurrentColourScheme());
        } else {
            tempColourScheme = DataModel.getInstance().getTempColourScheme(personalColors);
        }
        int[] idList =  new int[] { R.id.box1, R.id.box2, R.id.box3, R.id.box4, R.id.box5 };
        for (int i=0;i<5;i++) {
            int id = idList[i];
            String direction = directions[i];
            TextView box = findViewById(id);
            String backColour = tempColourScheme.getBackgroundColour(direction);
            String textColour = tempColourScheme.getTextColour(direction);
            // Scheme colours go through Color.parseColor, so they must be strings it accepts, such
            // as "#RRGGBB"; other strings make it throw.
            box.setBackgroundColor(Color.parseColor(backColour));
            box.setTextColor(Color.parseColor(textColour));
        }
    }

    private String localize(int resource) {
        return  getResources().getString(resource);
    }

    /**
     * Saves the boxes and confirms, but does not change USE_PERSONAL_COLORS or the active scheme.
     */
    public void showMenu(View view) {
        saveColours();
        message();
    }

    private void message() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled by tapping outside it; the OK handler does nothing beyond
        // the dialog's own dismissal.
        builder.setMessage(getResources().getString(R.string.personal_save))
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void backbutton(View view) {
        // Leaves without saving; unsaved box edits are lost.
        finish();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }
}
