/*
 * Builds the app's Android views, dialogs and overlays in code and keeps the shared color palette
 * they are painted with. A theme name, saved in the "lsh_ui" preferences, is normalized and then
 * copied into the public static color fields. Each factory reads those fields at the moment it
 * builds a view, so the theme must be applied before building. Views made earlier keep their old
 * colors. The larger helpers (image preview, confirm dialog, match and like-limit overlays,
 * loading screen) assemble themselves from the small factories. They drive entrance, pulse and
 * exit effects with view and property animators.
 */
package com.lanralor.app;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

public final class Ui {
    /**
     * Palette read by every factory below. The fields are mutable and overwritten by applyTheme,
     * and these initial values equal the "light" branch there, so code that never applies a theme
     * still gets the light colors.
     */
    public static int PINK = Color.rgb(255, 61, 129);
    public static int PURPLE = Color.rgb(123, 97, 255);
    public static int DEEP_PURPLE = Color.rgb(93, 73, 214);
    public static int TEXT = Color.rgb(23, 23, 37);
    public static int MUTED = Color.rgb(119, 119, 137);
    public static int SURFACE = Color.rgb(247, 247, 251);
    public static int CARD = Color.WHITE;
    public static int BORDER = Color.rgb(236, 235, 242);
    public static int SOFT_PURPLE = Color.rgb(241, 239, 255);
    public static int SOFT_PINK = Color.rgb(255, 240, 245);
    public static int GREEN = Color.rgb(37, 176, 114);
    public static int GOLD = Color.rgb(190, 139, 27);

    /**
     * Always holds one of the six names accepted by normalizeTheme, because applyTheme is the only
     * writer and stores the normalized form.
     */
    private static String CURRENT_THEME = "light";

    private Ui() {}

    /**
     * Reads the stored theme name, defaulting to "light" when none is saved. It can be called
     * before any view is built so the palette matches the saved choice. The raw stored string is
     * passed on, and applyTheme normalizes it.
     */
    public static void initTheme(Context c) {
        String saved = c.getSharedPreferences("lsh_ui", Context.MODE_PRIVATE).getString("theme", "light");
        applyTheme(saved);
    }

    /**
     * Normalizes first, so only one of the six known names is ever written to preferences. For
     * example, "Dark" or null is saved and applied as "light". apply() writes asynchronously,
     * while the palette changes immediately.
     */
    public static void setTheme(Context c, String theme) {
        String safe = normalizeTheme(theme);
        c.getSharedPreferences("lsh_ui", Context.MODE_PRIVATE).edit().putString("theme", safe).apply();
        applyTheme(safe);
    }

    public static String currentTheme() { return CURRENT_THEME; }
    /**
     * Only "dark" and "neon" count as dark. The other four themes use light surfaces and dark
     * text.
     */
    public static boolean isDarkTheme() { return "dark".equals(CURRENT_THEME) || "neon".equals(CURRENT_THEME); }

    /**
     * Matching is exact and case-sensitive. Null and any unknown name both collapse to "light".
     */
    private static String normalizeTheme(String theme) {
        if (theme == null) return "light";
        switch (theme) {
            case "dark": case "neon": case "golden": case "coral": case "emerald": return theme;
            default: return "light";
        }
    }

    /**
     * Rewrites all twelve palette fields at once for the chosen theme. Already built views are not
     * repainted, so callers must rebuild their screens to see the change.
     */
    private static void applyTheme(String theme) {
        CURRENT_THEME = normalizeTheme(theme);
        switch (CURRENT_THEME) {
            case "dark":
                PINK = Color.rgb(255, 83, 151);
                PURPLE = Color.rgb(158, 126, 255);
                DEEP_PURPLE = Color.rgb(196, 179, 255);
                TEXT = Color.rgb(248, 246, 252);
                MUTED = Color.rgb(184, 177, 198);
                SURFACE = Color.rgb(20, 17, 31);
                CARD = Color.rgb(32, 27, 46);
                BORDER = Color.rgb(58, 49, 78);
                SOFT_PURPLE = Color.rgb(47, 39, 68);
                SOFT_PINK = Color.rgb(61, 34, 50);
                GREEN = Color.rgb(61, 207, 145);
                GOLD = Color.rgb(229, 185, 77);
                break;
            case "neon":
                PINK = Color.rgb(255, 45, 146);
                PURPLE = Color.rgb(133, 70, 255);
                DEEP_PURPLE = Color.rgb(188, 152, 255);
                TEXT = Color.rgb(252, 249, 255);
                MUTED = Color.rgb(190, 175, 210);
                SURFACE = Color.rgb(12, 9, 24);
                CARD = Color.rgb(25, 17, 42);
                BORDER = Color.rgb(75, 45, 104);
                SOFT_PURPLE = Color.rgb(50, 27, 80);
                SOFT_PINK = Color.rgb(70, 22, 57);
                GREEN = Color.rgb(51, 236, 165);
                GOLD = Color.rgb(244, 198, 86);
                break;
            case "golden":
                PINK = Color.rgb(194, 139, 35);
                PURPLE = Color.rgb(229, 187, 91);
                DEEP_PURPLE = Color.rgb(143, 98, 19);
                TEXT = Color.rgb(48, 37, 19);
                MUTED = Color.rgb(119, 101, 69);
                SURFACE = Color.rgb(255, 250, 240);
                CARD = Color.rgb(255, 253, 248);
                BORDER = Color.rgb(235, 218, 181);
                SOFT_PURPLE = Color.rgb(250, 238, 207);
                SOFT_PINK = Color.rgb(255, 244, 219);
                GREEN = Color.rgb(44, 153, 97);
                GOLD = Color.rgb(176, 119, 16);
                break;
            case "coral":
                PINK = Color.rgb(244, 92, 109);
                PURPLE = Color.rgb(255, 135, 111);
                DEEP_PURPLE = Color.rgb(191, 73, 89);
                TEXT = Color.rgb(55, 35, 41);
                MUTED = Color.rgb(126, 91, 99);
                SURFACE = Color.rgb(255, 247, 246);
                CARD = Color.rgb(255, 252, 251);
                BORDER = Color.rgb(244, 218, 215);
                SOFT_PURPLE = Color.rgb(255, 232, 228);
                SOFT_PINK = Color.rgb(255, 237, 238);
                GREEN = Color.rgb(44, 160, 108);
                GOLD = Color.rgb(188, 135, 30);
                break;
            case "emerald":
                PINK = Color.rgb(31, 166, 118);
                PURPLE = Color.rgb(57, 194, 145);
                DEEP_PURPLE = Color.rgb(24, 125, 91);
                TEXT = Color.rgb(24, 47, 39);
                MUTED = Color.rgb(89, 120, 109);
                SURFACE = Color.rgb(244, 251, 248);
                CARD = Color.rgb(252, 255, 253);
                BORDER = Color.rgb(211, 234, 224);
                SOFT_PURPLE = Color.rgb(225, 246, 237);
                SOFT_PINK = Color.rgb(236, 249, 242);
                GREEN = Color.rgb(28, 151, 91);
                GOLD = Color.rgb(183, 132, 27);
                break;
            // Reached for "light", which is also where every unknown or null name ends up after
            // normalization.
            default:
                PINK = Color.rgb(255, 61, 129);
                PURPLE = Color.rgb(123, 97, 255);
                DEEP_PURPLE = Color.rgb(93, 73, 214);
                TEXT = Color.rgb(23, 23, 37);
                MUTED = Color.rgb(119, 119, 137);
                SURFACE = Color.rgb(247, 247, 251);
                CARD = Color.WHITE;
                BORDER = Color.rgb(236, 235, 242);
                SOFT_PURPLE = Color.rgb(241, 239, 255);
                SOFT_PINK = Color.rgb(255, 240, 245);
                GREEN = Color.rgb(37, 176, 114);
                GOLD = Color.rgb(190, 139, 27);
                break;
        }
    }

    /**
     * Status bar takes the surface color and navigation bar the card color of the current palette.
     * Calling this before applyTheme leaves the bars in the old colors.
     */
    public static void applySystemBars(Activity a) {
        if (a == null) return;
        a.getWindow().setStatusBarColor(SURFACE);
        a.getWindow().setNavigationBarColor(CARD);
        View decor = a.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Dark themes clear the light-bar flags so the system draws light icons on the dark bars.
        // Light themes set them so icons turn dark. The other bits in the existing flags are kept.
        if (isDarkTheme()) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Converts dp to pixels with rounding. For example, 48 dp at density 2.625 gives 126 px.
     */
    public static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
    /**
     * Base text factory used by almost every other builder. It turns off font padding and uses a
     * 1.08 line-spacing multiplier, so layouts size to the glyphs themselves.
     */
    public static TextView text(Context c, String value, float sp, int color, boolean bold) {
        TextView t = new TextView(c); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setTypeface(Typeface.create("sans", bold ? Typeface.BOLD : Typeface.NORMAL));
        t.setLineSpacing(0, 1.08f); t.setIncludeFontPadding(false); return t;
    }
    public static TextView title(Context c, String value) { TextView t=text(c,value,22,TEXT,true); t.setLetterSpacing(-0.015f); return t; }
    public static TextView sectionTitle(Context c, String value) { TextView t=text(c,value,18,TEXT,true); t.setLetterSpacing(-0.01f); return t; }
    public static TextView muted(Context c, String value) { return text(c,value,14,MUTED,false); }

    /**
     * Primary buttons get white text on a pink-to-purple gradient at 4 dp elevation. Secondary
     * ones get themed text on a bordered card at 1 dp. Colors are read from the palette now, not
     * at draw time.
     */
    public static Button button(Context c, String label, boolean primary) {
        Button b = new Button(c); b.setAllCaps(false); b.setText(label); b.setTextSize(15); b.setTypeface(Typeface.create("sans", Typeface.BOLD));
        b.setTextColor(primary ? Color.WHITE : DEEP_PURPLE); b.setGravity(Gravity.CENTER); b.setMinHeight(dp(c,48)); b.setPadding(dp(c,16),dp(c,10),dp(c,16),dp(c,10));
        if(primary){b.setBackground(gradient(PINK, PURPLE, 16));b.setElevation(dp(c,4));} else {b.setBackground(round(CARD,16,BORDER,1));b.setElevation(dp(c,1));}
        // Removing the default state list animator stops the framework from animating elevation on
        // press. The touch listener below is then the only thing changing it.
        b.setStateListAnimator(null);
        // Single-element array so the lambda can keep the resting elevation between DOWN and UP. A
        // captured local could not be reassigned.
        float[] baseElevation={primary?dp(c,4):dp(c,1)};
        b.setOnTouchListener((v,event)->{
            // Disabled buttons skip the press effect entirely.
            if(!v.isEnabled())return false;
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                v.animate().scaleX(0.955f).scaleY(0.955f).translationY(dp(c,1)).setDuration(70).start();
                // Elevation drops by 2dp from its resting value while held: a primary button goes
                // from 4dp to 2dp, a secondary one from 1dp to 0, and a soft or danger one stays at
                // 0. It is clamped so it never goes negative, and release restores the resting value.
                baseElevation[0]=v.getElevation();
                v.setElevation(Math.max(0,baseElevation[0]-dp(c,2)));
            }else if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
                v.animate().scaleX(1f).scaleY(1f).translationY(0).setDuration(115).start();
                v.setElevation(baseElevation[0]);
            }
            // Returning false leaves the event unconsumed, so the normal press state and click
            // handling still run after the animation starts.
            return false;
        });
        return b;
    }
    /**
     * Reuses the secondary button, including its touch listener, then swaps in a soft purple fill
     * with a fixed lilac border and zero elevation. The fill and text follow the theme, but the
     * border color does not.
     */
    public static Button softButton(Context c, String label){Button b=button(c,label,false);b.setBackground(round(SOFT_PURPLE,16,Color.rgb(226,220,252),1));b.setTextColor(DEEP_PURPLE);b.setElevation(0);return b;}
    /**
     * Fixed pink-red fill, border and text that do not follow the theme. confirmDialog uses it for
     * its positive action.
     */
    public static Button dangerButton(Context c, String label){Button b=button(c,label,false);b.setBackground(round(Color.rgb(255,240,243),16,Color.rgb(255,212,222),1));b.setTextColor(Color.rgb(210,45,93));b.setElevation(0);return b;}

    /**
     * Single-line field on a bordered card background. password() only changes the input type, so
     * the styling stays the same.
     */
    public static EditText input(Context c, String hint) { EditText e=new EditText(c); e.setHint(hint); e.setTextSize(16); e.setTextColor(TEXT); e.setHintTextColor(MUTED); e.setSingleLine(true); e.setPadding(dp(c,16),dp(c,12),dp(c,16),dp(c,12)); e.setBackground(round(CARD,15,BORDER,1)); return e; }
    public static EditText password(Context c, String hint) { EditText e=input(c,hint); e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); return e; }
    /**
     * Pads all four sides equally with the given dp value. card() adds a 16 dp padding, a rounded
     * border and 3 dp elevation, while flatCard keeps the border with no elevation.
     */
    public static LinearLayout column(Context c,int pad){LinearLayout l=new LinearLayout(c);l.setOrientation(LinearLayout.VERTICAL);l.setPadding(dp(c,pad),dp(c,pad),dp(c,pad),dp(c,pad));return l;}
    public static LinearLayout card(Context c){LinearLayout l=column(c,16);l.setBackground(round(CARD,22,BORDER,1));l.setElevation(dp(c,3));return l;}
    public static LinearLayout flatCard(Context c,int padding){LinearLayout l=column(c,padding);l.setBackground(round(CARD,22,BORDER,1));return l;}
    /**
     * A 999 radius is far larger than any badge height, so the shape is drawn as a pill. Stroke
     * width 0 means no border.
     */
    public static TextView badge(Context c,String label,int bg,int fg){TextView t=text(c,label,11,fg,true);t.setGravity(Gravity.CENTER);t.setPadding(dp(c,9),dp(c,5),dp(c,9),dp(c,5));t.setBackground(round(bg,999,0,0));return t;}
    /**
     * The VIP and real badges use fixed colors, so they look the same in every theme.
     */
    public static TextView vipBadge(Context c){return badge(c,"👑 VIP",Color.rgb(255,247,223),Color.rgb(145,102,10));}
    public static TextView realBadge(Context c){return badge(c,"✓ Real",Color.rgb(233,248,241),Color.rgb(25,125,83));}
    /**
     * The online badge uses the themed card and green colors. chip() is a badge in the soft purple
     * and deep purple pair.
     */
    public static TextView onlineBadge(Context c){return badge(c,"● online",CARD,GREEN);}    public static TextView chip(Context c,String label){return badge(c,label,SOFT_PURPLE,DEEP_PURPLE);}

    /**
     * The 3 dp padding lets the circular gradient background show as a ring around the avatar. The
     * avatar fills the rest and is clipped to its own rounded background outline. The minimum size
     * is a floor only, and the parent's layout params still decide the final size.
     */
    public static FrameLayout storyAvatar(Context c, ImageView avatar, int sizeDp) {
        FrameLayout ring = new FrameLayout(c); ring.setPadding(dp(c,3), dp(c,3), dp(c,3), dp(c,3)); ring.setBackground(gradient(PINK, PURPLE, 999));
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP); avatar.setBackground(round(SOFT_PURPLE, 999, CARD, 2)); avatar.setClipToOutline(true);
        ring.addView(avatar, new FrameLayout.LayoutParams(-1,-1)); ring.setClipToOutline(false);
        ring.setMinimumWidth(dp(c,sizeDp)); ring.setMinimumHeight(dp(c,sizeDp));
        return ring;
    }

    /**
     * Stacks three layers, all centered. At the back is a translucent gradient glow 12 dp wider
     * than sizeDp. Next comes a gradient ring of exactly sizeDp with 4 dp padding and 10 dp
     * elevation. Innermost is a card-colored circle with 3 dp padding that holds the clipped
     * avatar.
     */
    public static FrameLayout vipAvatar(Context c, ImageView avatar, int sizeDp) {
        FrameLayout wrap=new FrameLayout(c);int glowExtra=12;View glow=new View(c);glow.setBackground(gradient(PINK,PURPLE,999));glow.setAlpha(0.28f);FrameLayout.LayoutParams glp=new FrameLayout.LayoutParams(dp(c,sizeDp+glowExtra),dp(c,sizeDp+glowExtra),Gravity.CENTER);wrap.addView(glow,glp);
        FrameLayout ring=new FrameLayout(c);ring.setPadding(dp(c,4),dp(c,4),dp(c,4),dp(c,4));ring.setBackground(gradient(PINK,PURPLE,999));ring.setElevation(dp(c,10));FrameLayout.LayoutParams rlp=new FrameLayout.LayoutParams(dp(c,sizeDp),dp(c,sizeDp),Gravity.CENTER);wrap.addView(ring,rlp);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);avatar.setBackground(round(SOFT_PURPLE,999,CARD,2));avatar.setClipToOutline(true);FrameLayout inner=new FrameLayout(c);inner.setPadding(dp(c,3),dp(c,3),dp(c,3),dp(c,3));inner.setBackground(round(CARD,999,Color.WHITE,1));inner.addView(avatar,new FrameLayout.LayoutParams(-1,-1));ring.addView(inner,new FrameLayout.LayoutParams(-1,-1));
        // Glow alpha goes from 0.18 to 0.55 and scale from 1 to 1.08 over 1.5 s, reversing
        // forever. It is not started here.
        ObjectAnimator pulse=ObjectAnimator.ofPropertyValuesHolder(glow,PropertyValuesHolder.ofFloat(View.ALPHA,0.18f,0.55f),PropertyValuesHolder.ofFloat(View.SCALE_X,1f,1.08f),PropertyValuesHolder.ofFloat(View.SCALE_Y,1f,1.08f));pulse.setDuration(1500);pulse.setRepeatCount(ObjectAnimator.INFINITE);pulse.setRepeatMode(ObjectAnimator.REVERSE);
        // The pulse starts when the wrapper is attached and is cancelled on detach, so an
        // off-screen avatar does not keep animating. After a cancel, isStarted is false, so
        // reattaching starts it again.
        wrap.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View v){if(!pulse.isStarted())pulse.start();}public void onViewDetachedFromWindow(View v){pulse.cancel();}});
        wrap.setMinimumWidth(dp(c,sizeDp+glowExtra));wrap.setMinimumHeight(dp(c,sizeDp+glowExtra));return wrap;
    }
    /**
     * The corner radius is radiusDp times a fixed 2.7, regardless of screen density. For example,
     * 16 gives 43.2 px. A stroke is added only when strokeDp > 0, and its width is then strokeDp
     * in raw pixels.
     */
    public static GradientDrawable round(int fill, int radiusDp, int stroke, int strokeDp) { GradientDrawable g=new GradientDrawable(); g.setColor(fill); g.setCornerRadius(radiusDp*2.7f); if(strokeDp>0)g.setStroke(Math.max(1,strokeDp),stroke); return g; }
    /**
     * Diagonal gradient from top-left to bottom-right, using the same fixed 2.7 radius factor as
     * round().
     */
    public static GradientDrawable gradient(int start,int end,int radiusDp){GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{start,end});g.setCornerRadius(radiusDp*2.7f);return g;}
    public static GradientDrawable verticalGradient(int start,int end,int radiusDp){GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{start,end});g.setCornerRadius(radiusDp*2.7f);return g;}
    /**
     * Vertical spacer for LinearLayout columns, 1 px wide and h dp tall.
     */
    public static Space gap(Context c,int h){Space s=new Space(c);s.setLayoutParams(new LinearLayout.LayoutParams(1,dp(c,h)));return s;}

    /**
     * Gives any view the same shrink-and-drop press animation as button(), without touching
     * elevation. A null view is ignored.
     */
    public static void pressEffect(View v){
        if(v==null)return;
        // setOnTouchListener replaces any listener already set, so on a view from button() this
        // removes its elevation handling. Returning false keeps clicks working.
        v.setOnTouchListener((view,event)->{
            if(!view.isEnabled())return false;
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                view.animate().scaleX(0.965f).scaleY(0.965f).translationY(dp(view.getContext(),1)).setDuration(65).start();
            }else if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
                view.animate().scaleX(1f).scaleY(1f).translationY(0).setDuration(110).start();
            }
            return false;
        });
    }

    /**
     * Full-screen dark dialog showing one image loaded by URL, with a close control and an
     * optional one-line caption. A missing activity, a finishing activity or a blank URL means
     * nothing is shown.
     */
    public static void showImagePreview(Activity activity, String imageUrl, String title) {
        // The finishing check avoids showing a dialog on an activity that is going away, which the
        // window manager would reject.
        if (activity == null || activity.isFinishing() || imageUrl == null || imageUrl.trim().isEmpty()) return;
        Dialog d=new Dialog(activity);d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout stage=new FrameLayout(activity);stage.setPadding(dp(activity,14),dp(activity,22),dp(activity,14),dp(activity,22));stage.setBackgroundColor(Color.argb(245,12,10,18));stage.setClickable(true);
        ImageView image=new ImageView(activity);image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setAdjustViewBounds(true);image.setBackground(round(Color.rgb(22,18,31),24,Color.argb(90,255,255,255),1));image.setPadding(dp(activity,4),dp(activity,4),dp(activity,4),dp(activity,4));FrameLayout.LayoutParams imageLp=new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER);imageLp.setMargins(0,dp(activity,38),0,dp(activity,54));stage.addView(image,imageLp);ImageLoader.load(image,imageUrl,false);
        TextView close=text(activity,"✕",22,Color.WHITE,true);close.setGravity(Gravity.CENTER);close.setBackground(round(Color.argb(190,36,28,49),999,Color.argb(100,255,255,255),1));FrameLayout.LayoutParams closeLp=new FrameLayout.LayoutParams(dp(activity,46),dp(activity,46),Gravity.TOP|Gravity.END);stage.addView(close,closeLp);
        String caption=title==null?"":title.trim();if(!caption.isEmpty()){TextView cap=text(activity,caption,15,Color.WHITE,true);cap.setGravity(Gravity.CENTER);cap.setMaxLines(1);FrameLayout.LayoutParams capLp=new FrameLayout.LayoutParams(-1,dp(activity,42),Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);capLp.setMargins(dp(activity,36),0,dp(activity,36),0);stage.addView(cap,capLp);}
        // Tapping the dark backdrop or the close control dismisses the dialog. The image gets an
        // empty click listener so taps on the picture itself are consumed and do not fall through
        // to the backdrop.
        stage.setOnClickListener(v->d.dismiss());image.setClickable(true);image.setOnClickListener(v->{});close.setOnClickListener(v->d.dismiss());
        // A transparent window background lets the stage's own near-opaque color be the only
        // backdrop. The layout is set again after show(), with the bars matched to the backdrop,
        // so the full-screen size holds on the shown window.
        d.setContentView(stage);Window w=d.getWindow();if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));w.setLayout(-1,-1);}d.show();
        if(d.getWindow()!=null){d.getWindow().setLayout(-1,-1);d.getWindow().setStatusBarColor(Color.rgb(12,10,18));d.getWindow().setNavigationBarColor(Color.rgb(12,10,18));}
        // Starts the image invisible at 94% scale and fades and grows it to full over 180 ms.
        image.setAlpha(0f);image.setScaleX(.94f);image.setScaleY(.94f);image.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start();
    }
    /**
     * Centered card dialog with an icon, title, message and two equal-width buttons. A null icon
     * is shown as "?". A null or empty positive label falls back to the default label.
     */
    public static void confirmDialog(Context c,String icon,String title,String message,String positiveLabel,Runnable onConfirm){
        Dialog d=new Dialog(c);d.requestWindowFeature(Window.FEATURE_NO_TITLE);LinearLayout box=column(c,20);box.setBackground(round(CARD,24,0,0));
        TextView iconView=text(c,icon==null?"?":icon,28,PINK,true);iconView.setGravity(Gravity.CENTER);iconView.setBackground(gradient(SOFT_PINK,SOFT_PURPLE,999));LinearLayout.LayoutParams ilp=new LinearLayout.LayoutParams(dp(c,58),dp(c,58));ilp.gravity=Gravity.CENTER_HORIZONTAL;box.addView(iconView,ilp);box.addView(gap(c,14));
        TextView ttl=text(c,title,20,TEXT,true);ttl.setGravity(Gravity.CENTER);box.addView(ttl,matchWrap());box.addView(gap(c,8));TextView msg=text(c,message,14,MUTED,false);msg.setGravity(Gravity.CENTER);box.addView(msg,matchWrap());box.addView(gap(c,18));
        // Both buttons get weight 1 and zero width, so they split the row evenly. The
        // danger-styled positive button has an 8 dp gap on its left.
        LinearLayout actions=new LinearLayout(c);actions.setOrientation(LinearLayout.HORIZONTAL);Button no=button(c,"Нет",false);Button yes=dangerButton(c,positiveLabel==null||positiveLabel.isEmpty()?"Да":positiveLabel);actions.addView(no,new LinearLayout.LayoutParams(0,dp(c,50),1));LinearLayout.LayoutParams ylp=new LinearLayout.LayoutParams(0,dp(c,50),1);ylp.setMargins(dp(c,8),0,0,0);actions.addView(yes,ylp);box.addView(actions,matchWrap());
        // The dialog is dismissed before onConfirm runs. A null onConfirm makes the positive
        // button act as a plain close.
        no.setOnClickListener(v->d.dismiss());yes.setOnClickListener(v->{d.dismiss();if(onConfirm!=null)onConfirm.run();});
        // After show(), the width is capped at the smaller of 420 dp and 90% of the screen. For
        // example, a 1080 px wide screen at density 3 gives min(1260, 972) = 972 px. The height
        // wraps the content. The area behind the dialog is dimmed to half.
        d.setContentView(box);Window w=d.getWindow();if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);WindowManager.LayoutParams lp=w.getAttributes();lp.dimAmount=.5f;w.setAttributes(lp);}d.show();if(d.getWindow()!=null){int width=Math.min(dp(c,420),(int)(c.getResources().getDisplayMetrics().widthPixels*0.9f));d.getWindow().setLayout(width,ViewGroup.LayoutParams.WRAP_CONTENT);}
    }

    /**
     * Adds a full-screen overlay straight into the activity's content view rather than a dialog.
     * It holds floating hearts, a card with the matched person's avatar and name, and a pulsing
     * emoji. It closes itself after 2.7 s or on tap.
     */
    public static void showMatchCelebration(Activity activity, String name, String avatarUrl) {
        if (activity == null || activity.isFinishing()) return;
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) return;
        ViewGroup host = (ViewGroup) content;
        // The tag check allows at most one match overlay at a time. A second call while one is
        // showing does nothing.
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            if ("lsh_match_celebration".equals(child.getTag())) return;
        }

        FrameLayout overlay = new FrameLayout(activity);
        overlay.setTag("lsh_match_celebration");
        // A clickable overlay consumes touches, so the screen underneath cannot be used while it
        // is visible.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setAlpha(0f);
        overlay.setBackgroundColor(Color.argb(222, 45, 22, 67));
        host.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Offsets in dp from the center for eight hearts, forming a mirrored arc. xs, ys and sizes
        // must keep the same length, because the loop indexes all three.
        int[] xs = {-132, -92, -48, 48, 92, 132, -118, 118};
        int[] ys = {64, 115, 150, 150, 115, 64, -18, -18};
        int[] sizes = {25, 20, 16, 16, 20, 25, 18, 18};
        for (int i = 0; i < xs.length; i++) {
            TextView heart = text(activity, (i % 3 == 0) ? "♥" : "♡", sizes[i], (i % 2 == 0) ? PINK : Color.rgb(190, 151, 255), true);
            heart.setGravity(Gravity.CENTER);
            heart.setAlpha(0f);
            heart.setScaleX(0.55f);
            heart.setScaleY(0.55f);
            FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(dp(activity, 46), dp(activity, 46), Gravity.CENTER);
            overlay.addView(heart, hp);
            heart.setTranslationX(dp(activity, xs[i]));
            // Each heart starts 48 dp below its target row. Heart i waits i*45+70 ms, so the first
            // starts at 70 ms and the eighth at 385 ms.
            heart.setTranslationY(dp(activity, ys[i] + 48));
            int delay = i * 45 + 70;
            // The heart rises to ys-28 dp over 650 ms, a climb of 76 dp. For example, heart 0 goes
            // from 112 dp to 36 dp. Then it fades out while moving another 34 dp up over 420 ms.
            // The filled symbol is used when i%3==0 and pink when i is even.
            heart.animate().alpha(0.95f).scaleX(1f).scaleY(1f).translationY(dp(activity, ys[i] - 28)).setStartDelay(delay).setDuration(650)
                    .withEndAction(() -> heart.animate().alpha(0f).translationYBy(-dp(activity, 34)).setDuration(420).start()).start();
        }

        LinearLayout card = column(activity, 22);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        // The card gradient is chosen directly from isDarkTheme, not from the palette fields. Any
        // of the four light themes gets the same white-to-lilac card.
        int cardStart = isDarkTheme() ? Color.rgb(44, 31, 61) : Color.rgb(255, 255, 255);
        int cardEnd = isDarkTheme() ? Color.rgb(35, 26, 52) : Color.rgb(246, 240, 255);
        card.setBackground(gradient(cardStart, cardEnd, 28));
        card.setElevation(dp(activity, 12));
        card.setScaleX(0.76f);
        card.setScaleY(0.76f);
        card.setAlpha(0f);
        // Width is the smaller of 340 dp and 88% of the screen width, with 12 dp side margins,
        // centered in the overlay.
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(Math.min(dp(activity, 340), (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.88f)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        cp.leftMargin = dp(activity, 12);
        cp.rightMargin = dp(activity, 12);
        overlay.addView(card, cp);

        TextView spark = text(activity, "💞", 42, PINK, true);
        spark.setGravity(Gravity.CENTER);
        card.addView(spark, matchWrap());
        card.addView(gap(activity, 8));

        FrameLayout avatarRing = new FrameLayout(activity);
        avatarRing.setPadding(dp(activity, 4), dp(activity, 4), dp(activity, 4), dp(activity, 4));
        avatarRing.setBackground(gradient(PINK, PURPLE, 999));
        avatarRing.setElevation(dp(activity, 5));
        ImageView avatar = new ImageView(activity);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setClipToOutline(true);
        avatar.setBackground(round(SOFT_PURPLE, 999, CARD, 2));
        avatarRing.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
        // A null or blank URL leaves the ring with only its soft purple background instead of
        // trying to load an image.
        String safeAvatar = avatarUrl == null ? "" : avatarUrl.trim();
        if (!safeAvatar.isEmpty()) ImageLoader.load(avatar, safeAvatar, false);
        LinearLayout.LayoutParams arp = new LinearLayout.LayoutParams(dp(activity, 112), dp(activity, 112));
        arp.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(avatarRing, arp);
        card.addView(gap(activity, 14));

        TextView title = text(activity, "Это взаимно!", 27, TEXT, true);
        title.setGravity(Gravity.CENTER);
        card.addView(title, matchWrap());
        card.addView(gap(activity, 7));

        String safeName = name == null ? "" : name.trim();
        String subtitle = safeName.isEmpty()
                ? "У вас взаимная симпатия 💗"
                : "У тебя и " + safeName + " взаимная симпатия 💗";
        TextView sub = text(activity, subtitle, 15, MUTED, false);
        sub.setGravity(Gravity.CENTER);
        card.addView(sub, matchWrap());
        card.addView(gap(activity, 12));

        TextView hint = badge(activity, "Матч создан • можно начинать общение", SOFT_PINK, PINK);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(hint, hlp);

        // The overlay fades in over 150 ms. The card grows from 76% with a slight overshoot over
        // 380 ms. The emoji pulse runs once over 900 ms.
        overlay.animate().alpha(1f).setDuration(150).start();
        card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(380).setInterpolator(new OvershootInterpolator(1.15f)).start();
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(spark,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.92f, 1.14f, 0.98f, 1.08f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.92f, 1.14f, 0.98f, 1.08f, 1f));
        pulse.setDuration(900);
        pulse.start();

        // The flag lets close run only once, even if a tap and the 2.7 s timer both fire. The
        // later call returns at once.
        final boolean[] closing = {false};
        Runnable close = () -> {
            if (closing[0]) return;
            closing[0] = true;
            pulse.cancel();
            overlay.animate().alpha(0f).setDuration(180).withEndAction(() -> {
                // The overlay is removed only if it is still a child of the content view, so
                // removal is skipped if something else has already taken it out.
                if (overlay.getParent() == host) host.removeView(overlay);
            }).start();
        };
        overlay.setOnClickListener(v -> close.run());
        // Posted on the overlay itself, so the timer runs on the UI thread.
        overlay.postDelayed(close, 2700);
    }

    /**
     * Same overlay pattern as the match celebration, with its own tag and a daily like-limit
     * message, for one at a time. It stays up 3.6 s unless tapped.
     */
    public static void showLikeLimitCelebration(Activity activity, int maxLikes) {
        if (activity == null || activity.isFinishing()) return;
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) return;
        ViewGroup host = (ViewGroup) content;
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            if ("lsh_like_limit".equals(child.getTag())) return;
        }

        FrameLayout overlay = new FrameLayout(activity);
        overlay.setTag("lsh_like_limit");
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setAlpha(0f);
        overlay.setBackgroundColor(Color.argb(224, 38, 20, 55));
        host.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int[] xs = {-128, -88, -44, 44, 88, 128, -108, 108};
        int[] ys = {110, 152, 182, 182, 152, 110, 24, 24};
        for (int i = 0; i < xs.length; i++) {
            // Heart size cycles 18, 22, 26 sp with (i%3)*4+18. The filled symbol and pink color
            // both go to even i. The hearts start 36 dp below their row and rise 70 dp over 720
            // ms.
            TextView h = text(activity, (i % 2 == 0) ? "♥" : "♡", (i % 3) * 4 + 18, (i % 2 == 0) ? PINK : Color.rgb(190, 151, 255), true);
            h.setGravity(Gravity.CENTER);
            h.setAlpha(0f);
            h.setScaleX(0.6f);
            h.setScaleY(0.6f);
            FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(dp(activity, 42), dp(activity, 42), Gravity.CENTER);
            overlay.addView(h, hp);
            h.setTranslationX(dp(activity, xs[i]));
            h.setTranslationY(dp(activity, ys[i] + 36));
            h.animate().alpha(0.90f).scaleX(1f).scaleY(1f).translationY(dp(activity, ys[i] - 34)).setStartDelay(i * 45 + 55).setDuration(720)
                    .withEndAction(() -> h.animate().alpha(0f).translationYBy(-dp(activity, 34)).setDuration(430).start()).start();
        }

        LinearLayout card = column(activity, 22);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int start = isDarkTheme() ? Color.rgb(47, 31, 61) : Color.WHITE;
        int end = isDarkTheme() ? Color.rgb(35, 25, 50) : Color.rgb(250, 243, 255);
        card.setBackground(gradient(start, end, 28));
        card.setElevation(dp(activity, 12));
        card.setScaleX(0.76f);
        card.setScaleY(0.76f);
        card.setAlpha(0f);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(Math.min(dp(activity, 342), (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.89f)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        cp.leftMargin = dp(activity, 12);
        cp.rightMargin = dp(activity, 12);
        overlay.addView(card, cp);

        TextView icon = text(activity, "♥", 48, PINK, true);
        icon.setGravity(Gravity.CENTER);
        card.addView(icon, matchWrap());
        card.addView(gap(activity, 7));

        TextView title = text(activity, "Лайки на сегодня закончились", 24, TEXT, true);
        title.setGravity(Gravity.CENTER);
        card.addView(title, matchWrap());
        card.addView(gap(activity, 8));

        TextView sub = text(activity, "Суточный лимит защищает знакомства от спама. Когда лимит обновится, можно будет ставить лайки снова.", 14, MUTED, false);
        sub.setGravity(Gravity.CENTER);
        card.addView(sub, matchWrap());
        card.addView(gap(activity, 14));

        // Shows maxLikes on both sides of the count, so a limit of 50 reads as 50 of 50. The value
        // is not checked, so 0 or a negative number is printed as given.
        TextView badge = badge(activity, maxLikes + " из " + maxLikes + " • лимит на сутки", SOFT_PINK, PINK);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(badge, bp);
        card.addView(gap(activity, 12));

        TextView tap = text(activity, "Нажми, чтобы закрыть", 12, MUTED, false);
        tap.setGravity(Gravity.CENTER);
        card.addView(tap, matchWrap());

        overlay.animate().alpha(1f).setDuration(150).start();
        card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(390).setInterpolator(new OvershootInterpolator(1.12f)).start();
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(icon,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.90f, 1.14f, 0.96f, 1.07f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.90f, 1.14f, 0.96f, 1.07f, 1f));
        pulse.setDuration(950);
        pulse.start();

        final boolean[] closing = {false};
        Runnable close = () -> {
            if (closing[0]) return;
            closing[0] = true;
            pulse.cancel();
            overlay.animate().alpha(0f).setDuration(180).withEndAction(() -> {
                if (overlay.getParent() == host) host.removeView(overlay);
            }).start();
        };
        overlay.setOnClickListener(v -> close.run());
        // Stays longer than the match overlay because the card carries more text to read.
        overlay.postDelayed(close, 3600);
    }

    public static void toast(Context c, String msg) { Toast.makeText(c,msg,Toast.LENGTH_LONG).show(); }
    /**
     * Builds a full-size loading view: a gradient background, a circle with a pulsing heart inside
     * an indeterminate purple spinner, a title, a status hint and fading dots. The caller attaches
     * it wherever it is needed.
     */
    public static View loading(Context c,String label){
        FrameLayout root=new FrameLayout(c);
        root.setBackground(verticalGradient(isDarkTheme()?CARD:Color.rgb(252,250,255),SURFACE,0));
        LinearLayout l=column(c,24);
        l.setGravity(Gravity.CENTER);
        FrameLayout orb=new FrameLayout(c);
        orb.setBackground(gradient(SOFT_PINK,SOFT_PURPLE,999));
        orb.setElevation(dp(c,5));
        TextView heart=text(c,"♥",32,PINK,true);
        heart.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hp=new FrameLayout.LayoutParams(dp(c,58),dp(c,58),Gravity.CENTER);
        orb.addView(heart,hp);
        ProgressBar ring=new ProgressBar(c);
        ring.setIndeterminate(true);
        ring.setIndeterminateTintList(ColorStateList.valueOf(PURPLE));
        FrameLayout.LayoutParams rp=new FrameLayout.LayoutParams(dp(c,82),dp(c,82),Gravity.CENTER);
        orb.addView(ring,rp);
        LinearLayout.LayoutParams op=new LinearLayout.LayoutParams(dp(c,92),dp(c,92)); op.gravity=Gravity.CENTER_HORIZONTAL;
        l.addView(orb,op);
        l.addView(gap(c,16));
        TextView title=text(c,label,21,TEXT,true); title.setGravity(Gravity.CENTER); l.addView(title,matchWrap());
        l.addView(gap(c,8));
        // A label containing that word, after lowercasing in the default locale, selects the
        // session-check hint. Any other label, including null, gets the data-sync hint.
        String hint=label!=null&&label.toLowerCase().contains("вход")?"Проверяем безопасную сессию":"Синхронизируем данные с LanraLor";
        TextView status=text(c,hint,13,MUTED,false); status.setGravity(Gravity.CENTER); l.addView(status,matchWrap());
        l.addView(gap(c,9));
        TextView dots=text(c,"•   •   •",16,PURPLE,true); dots.setGravity(Gravity.CENTER); l.addView(dots,matchWrap());
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER);lp.leftMargin=dp(c,18);lp.rightMargin=dp(c,18);root.addView(l,lp);
        PropertyValuesHolder sx=PropertyValuesHolder.ofFloat(View.SCALE_X,0.88f,1.10f,0.88f);
        PropertyValuesHolder sy=PropertyValuesHolder.ofFloat(View.SCALE_Y,0.88f,1.10f,0.88f);
        PropertyValuesHolder al=PropertyValuesHolder.ofFloat(View.ALPHA,0.60f,1.00f,0.60f);
        // Both animators restart from their first value on each repeat. Because their start and
        // end values match, the loops run without a visible jump.
        ObjectAnimator pulse=ObjectAnimator.ofPropertyValuesHolder(heart,sx,sy,al); pulse.setDuration(1050); pulse.setRepeatCount(ObjectAnimator.INFINITE);
        pulse.start();
        ObjectAnimator dotsFade=ObjectAnimator.ofFloat(dots,View.ALPHA,0.35f,1f,0.35f); dotsFade.setDuration(1250); dotsFade.setRepeatCount(ObjectAnimator.INFINITE); dotsFade.start();
        // The animators start at build time and are cancelled on detach. The attach callback is
        // empty, so a loading view that is detached and attached again stays still.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View v){}public void onViewDetachedFromWindow(View v){pulse.cancel();dotsFade.cancel();}});
        return root;
    }
    /**
     * The dialog body is the throwable's message. The single button only dismisses it.
     */
    public static void errorDialog(Context c,String title,Throwable e){ new AlertDialog.Builder(c).setTitle(title).setMessage(e.getMessage()).setPositiveButton("OK",null).show(); }
    /**
     * Shorthand for a LinearLayout child that fills the width and wraps its height. -1 and -2 are
     * MATCH_PARENT and WRAP_CONTENT.
     */
    public static LinearLayout.LayoutParams matchWrap(){return new LinearLayout.LayoutParams(-1,-2);}
}
