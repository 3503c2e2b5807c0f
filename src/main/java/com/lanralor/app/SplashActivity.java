/*
 * Shows a branded splash that fades and scales in, starts a maintenance check, and after 650 ms
 * routes to the next screen. If the check has flagged maintenance by then, it opens
 * MaintenanceActivity; otherwise it opens AuthActivity and forwards any notification extras it was
 * launched with. It finishes itself after either start.
 */
package com.lanralor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SplashActivity extends Activity {
    /**
     * Bound to the main looper so the delayed routing runs on the UI thread; onDestroy clears it.
     */
    private final Handler handler=new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        // Both system bars get a fixed light colour to match the light background drawn below.
        getWindow().setStatusBarColor(Color.rgb(247,247,251));
        getWindow().setNavigationBarColor(Color.rgb(247,247,251));

        FrameLayout root=new FrameLayout(this);
        // The root is a FrameLayout so the centred column and the bottom text can be placed
        // independently by gravity.
        root.setBackground(Ui.verticalGradient(Color.rgb(255,252,254),Color.rgb(244,241,255),0));

        LinearLayout center=Ui.column(this,24);
        center.setGravity(Gravity.CENTER);

        ImageView logo=new ImageView(this);
        logo.setImageResource(R.drawable.lanralor_logo);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The logo box is fixed at 250 by 110 dp, and FIT_CENTER keeps the image's aspect ratio
        // inside it.
        center.addView(logo,new LinearLayout.LayoutParams(Ui.dp(this,250),Ui.dp(this,110)));

        center.addView(Ui.gap(this,10));
        TextView sub=Ui.text(this,"Знакомства • Общение • Игры",14,Ui.MUTED,true);
        sub.setGravity(Gravity.CENTER);
        center.addView(sub);

        FrameLayout.LayoutParams cp=new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER);
        root.addView(center,cp);

        TextView version=Ui.text(this,"LanraLor Android 1.7.8",11,Color.rgb(151,146,160),false);
        // The caption is pinned to the bottom centre, 26dp above the edge.
        FrameLayout.LayoutParams vp=new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        vp.bottomMargin=Ui.dp(this,26);
        root.addView(version,vp);

        setContentView(root);
        // The content starts invisible at 98.5% scale and animates to full opacity and size over
        // 280 ms, so the first frame does not pop in.
        root.setAlpha(0f);
        root.setScaleX(0.985f);
        root.setScaleY(0.985f);
        root.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(280).start();
        // The check starts here, but its result is read only when the delayed task runs; if the
        // flag is not set within the 650 ms, routing goes to AuthActivity.
        MaintenanceGuard.checkNow(this,true);

        handler.postDelayed(()->{
            if (MaintenanceGuard.isMaintenanceDetected()) {
                startActivity(new Intent(this,MaintenanceActivity.class));
                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                finish();
                return;
            }
            Intent intent=new Intent(this,AuthActivity.class);
            // If the app was opened from a notification, pass its route on
            // to AuthActivity as a pending route.
            if(getIntent()!=null){
                String type=getIntent().getStringExtra("type");
                String nid=getIntent().getStringExtra("notification_id");
                String link=getIntent().getStringExtra("link");
                // Extras are forwarded only when at least one of type, notification_id or link is
                // non-empty. Each value is then copied under its new key whenever it is non-null,
                // so an empty one can still be passed along: type "" with link "x" sends
                // notification_type "" and notification_link "x".
                if((type!=null&&!type.isEmpty())||(nid!=null&&!nid.isEmpty())||(link!=null&&!link.isEmpty())){
                    intent.putExtra("open_notification_route",true);
                    if(type!=null) intent.putExtra("notification_type",type);
                    if(nid!=null) intent.putExtra("notification_id",nid);
                    if(link!=null) intent.putExtra("notification_link",link);
                }
            }
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            // Finishing removes the splash from the back stack, so pressing back from the next
            // screen does not return here.
            finish();
        },650);
    }

    /** Leaving before the delay ends cancels the routing, so no screen opens after the user left. */
    @Override protected void onDestroy(){ handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
