/*
 * Draws a square gauge: a half ring of short dashes for the full range, lit dashes over it up to
 * the current value, numbered labels along the arc, and the value with a "µT" suffix in the
 * centre. Attributes set the value, colours, text sizes and maximum once, in the constructor.
 * onMeasure fixes the centre, onSizeChanged derives the radius and ring bounds from that centre,
 * and onDraw paints four layers in a fixed order. setSpeedAndColor picks the lit colour by value
 * band, clamps the value and asks for a redraw.
 */
package com.briveria.metaldetector;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class MeterLayout extends View {

    /**
     * Maximum used when the layout gives no maxValue attribute.
     */
    public static final float MAX_SPEED_VALUE = 200;
    private float currSpeed;
    private float fixScaleSize = 25;
    private float fixReadSize= 63;
    private float zentralX;
    private float zentralY;
    private int scaleColor = Color.argb(0xff,0xff,0xff,0xff);
    private float radius;
    private Paint markerOn;
    private Paint markerOff;
    private Paint scalePaint;
    private Paint readingPaint;
    private Path pathOff;
    private Path pathOn;
    private int onColor = getResources().getColor(R.color.colorfweaw);
    private float speedMax;
    /**
     * Bounding box of the ring, set in onSizeChanged; both dash loops lay their arcs on it.
     */
    final RectF round = new RectF();
    private int offColor = getResources().getColor(R.color.colorfwehooa);

    public MeterLayout(Context context) {
        this(context, null);
    }


    public MeterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Holen des AttributSets
        TypedArray tyAttr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MeterLayout, 0 ,0);
        // The finally block recycles the TypedArray even if reading an attribute throws.
        try {
            currSpeed = tyAttr.getFloat(R.styleable.MeterLayout_currentValue, 0);
            scaleColor = tyAttr.getColor(R.styleable.MeterLayout_scaleColor, scaleColor);
            fixScaleSize = tyAttr.getDimension(R.styleable.MeterLayout_scaleTextSize, fixScaleSize);
            offColor = tyAttr.getColor(R.styleable.MeterLayout_unlitColor, offColor);
            onColor = tyAttr.getColor(R.styleable.MeterLayout_litColor,onColor);
            speedMax = tyAttr.getFloat(R.styleable.MeterLayout_maxValue, MAX_SPEED_VALUE);
            fixReadSize = tyAttr.getDimension(R.styleable.MeterLayout_readingTextSize,fixReadSize);



        }finally {
            tyAttr.recycle();
        }
        // Runs after the attributes are read, so the paints take the configured colours and sizes.
        initDrawingTools();
    }

    private void initDrawingTools() {
        markerOn = new Paint();
         markerOn.setStyle(Paint.Style.STROKE);
        markerOn.setShadowLayer(0,0,0,onColor);
        markerOn.setStrokeWidth(35);



        markerOn.setColor(onColor);
        markerOn.setAntiAlias(true);
        // Each paint is copied from the one before (markerOff from markerOn, scalePaint from
        // markerOff, readingPaint from scalePaint), so it keeps settings such as stroke width 35
        // and anti-aliasing unless they are overridden.
        markerOff = new Paint(markerOn);
        markerOff.setStyle(Paint.Style.FILL_AND_STROKE);
        markerOff.setColor(offColor);
        markerOff.setShadowLayer(0,0,0,offColor);
        markerOff.setShadowLayer(0,0,0,Color.WHITE);
        scalePaint = new Paint(markerOff);
        scalePaint.setTextSize(fixScaleSize);
        scalePaint.setStrokeWidth(2);
        scalePaint.setColor(scaleColor);
        scalePaint.setShadowLayer(0,0,0,Color.RED);
        readingPaint = new Paint(scalePaint);
        readingPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        readingPaint.setColor(Color.WHITE);
        readingPaint.setTextSize(fixReadSize);
        readingPaint.setTypeface(Typeface.SANS_SERIF);
        pathOff = new Path();
        pathOn = new Path();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int sizeH = chooseDimension(MeasureSpec.getMode(heightMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));

        final int sizeW = chooseDimension(MeasureSpec.getMode(widthMeasureSpec),
                MeasureSpec.getSize(widthMeasureSpec));




        // The view is square on its smaller side: 300 by 500 gives 300, with the centre at
        // 150,150.
        int mSize = Math.min(sizeW, sizeH);
        zentralX = zentralY = mSize /2;


        setMeasuredDimension(mSize,mSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {


        // The radius is a third of the smaller side; 300 gives 100, so the ring box spans 50 to
        // 250.
        if(w > h) {
            radius = h/3;
        }
        else {
            radius = w/3;
        }
        round.set(zentralX - radius, zentralY - radius, zentralX + radius,zentralY+radius);

    }

    /**
     * AT_MOST and EXACTLY both take the offered size; UNSPECIFIED falls back to 200 px.
     */
    private int chooseDimension(int mode, int size) {

        if(mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {

            return size;
        }
        else { // UNSPECIFIED

            return getSizeRef();
        }


    }

    /**
     * The background is drawn before the lit scale so lit dashes cover it, and the reading is
     * drawn last so it sits on top.
     */
    @Override
    public void onDraw(Canvas canvas) {
        //Hintergrund der Skala zuerst zeichnen

        createScaleBackground(canvas);

        //Legende der Skala
        createLegend(canvas);

        //Skala zeichnen
        createScale(canvas);

        //Wert zentral
        createReading(canvas);

    }

    private void createScale(Canvas canvas) {

        pathOn.reset();


        // Dashes of 2 degrees every 4 degrees, starting at -180 (left) and going clockwise over
        // the top. The end angle is value/max*180-180: a value of 100 with a maximum of 200 stops
        // below -90, giving 23 dashes, the last at -92. A value of 0 draws none.
        for(float i = -180 ; i < ((currSpeed/speedMax *180) - 180); i+= 4) {
            pathOn.addArc(round, i, 2);

        }


        canvas.drawPath(pathOn,markerOn);


    }


    private void createScaleBackground(Canvas canvas) {
        pathOff.reset();



        // The full range: 45 dashes from -180 to -4.
        for(int i = -180; i < 0; i+=4) {

            pathOff.addArc(round,i,2);

        }

        canvas.drawPath(pathOff,markerOff);


    }


    private void createLegend(Canvas canvas) {
        // Labels are drawn on a canvas turned half a turn about the centre; restore undoes the
        // turn before the lit scale is drawn.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);

        canvas.rotate(-180.0f,zentralX,zentralY);

        Path pathLegend = new Path();

        // Half the circumference is the arc length of the 180-degree scale. Label i sits i*πr/max
        // along the path, so with r 100 and a maximum of 200, label 100 sits about 157 px along.
        // Labels run every 20 below the maximum, so the maximum itself gets no label.
        double bogenLaenge = Math.PI*radius;


        for(int i = 0; i < speedMax ; i +=20) {

            pathLegend.addCircle(zentralX,zentralY,radius, Path.Direction.CW);
            String value = String.format("%d",  i);
            float position = (float) ((i * bogenLaenge)/speedMax);
            canvas.drawTextOnPath(value, pathLegend, position,-30,scalePaint);

        }

        canvas.restore();



    }

    private void createReading(Canvas canvas) {
        Path startingPoint = new Path();
        float widthReading = 0;
        // The value is cut to an int, so 87.6 shows as "87 µT".
        String value = String.format("%d µT", (int)currSpeed);
        float[] widths = new float[value.length()];
        readingPaint.getTextWidths(value, widths);
        // Adding the glyph widths gives the text width. The baseline path is centred on zentralX
        // with that width, so the text is centred horizontally at height zentralY.
        for(float charWidth : widths) {

            widthReading += charWidth;

        }

        startingPoint.moveTo(zentralX-(widthReading/2),zentralY);
        startingPoint.lineTo(zentralX+(widthReading/2),zentralY);

        canvas.drawTextOnPath(value,startingPoint,0,0,readingPaint);

    }

    private int getSizeRef() {
        return 200;
    }

    /**
     * Clamps to 0..speedMax: 250 with a maximum of 200 becomes 200, and -5 becomes 0. No redraw is
     * requested here.
     */
    public void  setCurrspeed(float speed) {
        if(speed > speedMax) {
            this.currSpeed = speedMax;
        }
        else if(speed < 0 ){
            this.currSpeed = 0f;

        }
        else {
            this.currSpeed = speed;
        }

    }
    /**
     * Bands are checked from the top, so the first match wins: 130 takes the colour for above 120.
     * The thresholds are fixed numbers, not scaled by speedMax, and the colour is chosen from the
     * unclamped value before setCurrspeed clamps it.
     */
    public void setSpeedAndColor(float speed) {
        if(speed > 150) {
            markerOn.setColor(getResources().getColor(R.color.colorfwehiua));
        }
        else if(speed > 120) {
            markerOn.setColor(getResources().getColor(R.color.colorqwdwqa));
        }
        else if(speed > 105) {
            markerOn.setColor(getResources().getColor(R.color.colordqda));
        }
        else if(speed > 85) {
            markerOn.setColor(getResources().getColor(android.R.color.holo_orange_light));
        }
        else {
            markerOn.setColor(getResources().getColor(R.color.colorfweaw));
        }
        this.setCurrspeed(speed);
        invalidate();
    }
}
