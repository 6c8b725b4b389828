/*
 * Hosts one PreludeView inside a FrameLayout, built either from an XML layout, where
 * android:orientation is read, or in code with a listener and a config. The inner view is shown
 * when the layout is attached to a window and dismissed when it is detached, so its lifetime
 * follows the layout's. On the XML path the context must be an Activity; otherwise no inner view
 * is made, and the setters and attach/detach hooks do nothing.
 */
package com.cyvenor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A FrameLayout for ExchangerPrelude
 */
public final class ExchangerPrelude extends FrameLayout {
    private Activity activity;
    private PreludeView view;
    private static final String hexPrefix = "0x";

    /**
     * Create a ExchangerPrelude layout for xml layout
     * @param context Context : you should pass an activity to the layout
     * @param attributes AttributeSet
     */
    public ExchangerPrelude(Context context, AttributeSet attributes) {
        super(context, attributes);
        // The layout editor only gets a black background; no PreludeView is built there, so view
        // stays null.
        if (isInEditMode()) {
            setBackgroundColor(Color.BLACK);
            return;
        }
        ExchangerPreludeConfig config = new ExchangerPreludeConfig();
        try {
            // A non-Activity context makes this cast throw; the catch below logs it and leaves
            // view null.
            activity = (Activity) context;
            // The raw attribute text goes to parseOrientation, which reads it as a hexadecimal
            // number.
            String orientationStr = attributes.getAttributeValue("http://schemas.android.com/apk/res/android","orientation");
            if(orientationStr != null && orientationStr.length() > 0){
                config.setOrientation(parseOrientation(orientationStr));
            }
            // No listener is known when inflated from XML; setExchangerListener can supply one
            // later.
            initView(activity, null, config);

        } catch (ClassCastException e) {
            Logger.warn(this.getClass().toString(), "ExchangerPrelude needs an Activity to show a FullScreen when user clicks on an icon");
        }
    }

    /**
     * Create a ExchangerPrelude layout
     * @param activity Activity : activity that will show view when click on prelude buttons
     * @param listener ExchangerListener callback
     * @param config ExchangerPreludeConfig config to setup view appearance
     */
    public ExchangerPrelude(Activity activity, ExchangerListener listener, ExchangerPreludeConfig config){
        super(activity);
        initView(activity, listener, config);
    }


    private void initView(Activity activity, ExchangerListener listener, ExchangerPreludeConfig config){
        // The inner view is always created for the full-screen type, whatever config is passed.
        view = new PreludeView(activity, ExchangerViewManager.TYPE_FULLSCREEN,
                config, listener, false);
        this.activity = activity;
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(view, params);
    }

    /**
     * Set ExchangerPreludeConfig config
     * @param config ExchangerPreludeConfig
     */
    public void setExchangerPreludeConfig(ExchangerPreludeConfig config){
        if(view != null){
            view.setPreludeConfig(config);
        }
    }


    /**
     * Set ExchangerListener callback
     * @param listener ExchangerListener
     */
    public void setExchangerListener(ExchangerListener listener){
        if(view != null){
            view.setListener(listener);
        }
    }




    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(view != null){
            Logger.info(ExchangerPrelude.class.toString(), "ExchangerPrelude is attached");
            // Uses the Activity kept by initView, so clicks on the prelude open screens from that
            // Activity.
            view.show(activity);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(view != null){
            Logger.info(ExchangerPrelude.class.toString(), "ExchangerPrelude is detached");
            view.dismiss();
        }

    }

    /**
     * Strips "0x" and parses base 16, falling back to LinearLayout.HORIZONTAL (0). For example,
     * "0x1" gives 1, which is VERTICAL and is kept. "0x5" gives 5, which is out of range and
     * becomes HORIZONTAL. Text such as "vertical" throws NumberFormatException, so parsed stays 0.
     */
    private int parseOrientation(String orientation){
        int parsed = 0;
        try{
            Logger.info("An orientation for the ExchangerPrelude is set in the layout xml : " + orientation);
            orientation = orientation.replace(hexPrefix, "");
            parsed = Integer.parseInt(orientation, 16);
            if(parsed!= LinearLayout.HORIZONTAL && parsed!= LinearLayout.VERTICAL){
                parsed = LinearLayout.HORIZONTAL;
                Logger.warn("The orientation for the ExchangerPrelude in the xml file is not supported. Please use one of the following:" +
                        " horizontal, vertical");
            }
        }catch(NumberFormatException e){
            e.printStackTrace();
            Logger.warn("The orientation for the ExchangerPrelude in the xml file is not supported. Please use one of the following:" +
                    " horizontal, vertical");
        }
        return parsed;
    }


}
