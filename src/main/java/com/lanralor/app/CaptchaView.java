/*
 * Shows a five-digit numeric code as a noisy image and checks typed input against it. refresh
 * picks new digits with SecureRandom and stamps the creation time, and matches accepts input only
 * while that stamp is less than ten minutes old. onDraw paints the background, noise circles,
 * noise lines and the rotated digits. It uses a Random seeded from the current code, so repeated
 * draws of one code look the same.
 */
package com.lanralor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.security.SecureRandom;
import java.util.Random;

public final class CaptchaView extends View {
    /**
     * 600000 ms is ten minutes.
     */
    private static final long TTL_MS=600000L;
    private final SecureRandom random=new SecureRandom();
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private String code="";
    private long createdAt=0;
    /**
     * Calling refresh here means a real code exists before the first draw or check.
     */
    public CaptchaView(Context context){super(context);setLayerType(LAYER_TYPE_SOFTWARE,null);refresh();}
    /**
     * Each digit is drawn separately from 0 to 9, and leading zeros are kept because the code is a
     * string, for example "04719". invalidate redraws it with a new noise seed.
     */
    public void refresh(){StringBuilder builder=new StringBuilder(5);for(int index=0;index<5;index++)builder.append(random.nextInt(10));code=builder.toString();createdAt=System.currentTimeMillis();invalidate();}
    /**
     * The comparison is strict, so a code exactly 600000 ms old is still valid.
     */
    public boolean isExpired(){return System.currentTimeMillis()-createdAt>TTL_MS;}
    /**
     * Input is trimmed, so " 04719 " matches "04719". Null input is compared as "" and then fails
     * the null check. The length check rejects anything that is not five characters.
     */
    public boolean matches(String value){return !isExpired()&&code.equals(value==null?"":value.trim())&&value!=null&&value.trim().length()==5;}
    @Override protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        int width=getWidth();
        int height=getHeight();
        if(width<=0||height<=0)return;
        // Seeded from the current code so the noise stays stable across redraws.
        Random local=new Random(createdAt^code.hashCode());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Ui.isDarkTheme()?Color.rgb(43,35,59):Color.rgb(249,246,255));
        canvas.drawRoundRect(new RectF(0,0,width,height),Ui.dp(getContext(),16),Ui.dp(getContext(),16),paint);
        for(int index=0;index<14;index++){paint.setColor(Color.argb(28+local.nextInt(28),120+local.nextInt(110),70+local.nextInt(150),150+local.nextInt(100)));canvas.drawCircle(local.nextFloat()*width,local.nextFloat()*height,4+local.nextFloat()*15,paint);}
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1,Ui.dp(getContext(),1)));
        for(int index=0;index<9;index++){paint.setColor(Color.argb(65+local.nextInt(60),local.nextInt(220),local.nextInt(180),120+local.nextInt(135)));canvas.drawLine(local.nextFloat()*width,local.nextFloat()*height,local.nextFloat()*width,local.nextFloat()*height,paint);}
        float slot=width/5f;
        float baseline=height*.68f;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));
        // For example, with width 300 and height 100, slot is 60 and the text size is min(55,
        // 43.2), which gives 43.2.
        paint.setTextSize(Math.min(height*.55f,slot*.72f));
        for(int index=0;index<code.length();index++){
            // Each digit sits at its slot centre, shifted up to 8% of a slot sideways and 8% of
            // the height vertically, and is rotated between -14 and +14 degrees.
            float x=(index+.5f)*slot+(local.nextFloat()-.5f)*slot*.16f;
            float y=baseline+(local.nextFloat()-.5f)*height*.16f;
            float angle=-14+local.nextFloat()*28;
            paint.setColor(index%2==0?Ui.PURPLE:Ui.PINK);
            canvas.save();
            canvas.rotate(angle,x,y);
            canvas.drawText(String.valueOf(code.charAt(index)),x,y,paint);
            canvas.restore();
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1,Ui.dp(getContext(),1)));
        paint.setColor(Ui.BORDER);
        canvas.drawRoundRect(new RectF(.5f,.5f,width-.5f,height-.5f),Ui.dp(getContext(),16),Ui.dp(getContext(),16),paint);
    }
}
