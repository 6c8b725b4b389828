package com.cyvenor;

import android.view.Gravity;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config for prelude View
 * You can create an instance for this class if you want to setup prelude config parameters
 * Just config and pass it as a parameter of Exchanger.showPrelude(); If you do not pass any parameter, default will be used.
 * This class provides also constants describing json config string
 */
public class ExchangerPreludeConfig {


    /**
     * Config keys
     */
    protected static final String orientationKey = "orientation";
    protected static final String positionKey = "position";
    protected static final String sizeKey = "size";
    protected static final String numberKey = "number";
    /**
     * Config values
     */
    protected static final String horizontalValue = "horizontal";
    protected static final String verticalValue = "vertical";
    protected static final String topValue = "top";
    protected static final String bottomValue = "bottom";
    protected static final String rightValue = "right";
    protected static final String leftValue ="left";


    /**
     * Size defaults and limits: 50 to 124 for size, 1 to 5 for count; setters keep the old value
     * when given anything outside these.
     */
    private int iconSize = 50;
    private int iconNumber = 1;
    private int orientation = 0;
    /**
     * 0x35 equals Gravity.TOP | Gravity.RIGHT, the default stated in setPosition.
     */
    private int position = 0x35;

    protected int getIconSize() {
        return iconSize;
    }

    /**
     * Set the  size of the preludes icons. This size must be between 50 and 124. Default 50
     * @param iconSize int size of the icons
     */
    public void setIconSize(int iconSize) {
        if(iconSize < 50){
            Logger.warn("You should set an iconSize value between 50 and 124");
            return;
        }
        if(iconSize > 124){
            Logger.warn("You should set an iconSize value between 50 and 124");
            return;
        }
        this.iconSize = iconSize;
    }

    protected int getIconNumber() {
        return iconNumber;
    }

    /**
     * Set how many icons you want to see. Maximum is 5, default=1
     * @param iconNumber int
     */
    public void setIconNumber(int iconNumber) {
        if(iconNumber < 1){
            Logger.warn("You should set an iconNumber value between 1 and 5");
            return;
        }
        if(iconNumber > 5){
            Logger.warn("You should set an iconNumber value between 1 and 5");
            return;
        }
        this.iconNumber = iconNumber;
    }

    protected int getOrientation() {
        return orientation;
    }

    /**
     * Orientation describes the how icons are arranged if there is more than one. It doesn't describe your phone's orientation
     * @param orientation int : what Orientation you want to set (LinearLayout.HORIZONTAL or LinearLayout.VERTICAL), default = LinearLayout.HORIZONTAL
     */
    public void setOrientation(int orientation) {
        if(orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL){
            Logger.warn("You should set an orientation value equals to LinearLayout.HORIZONTAL or LinearLayout.VERTICAL");
            return;
        }
        this.orientation = orientation;
    }

    protected int getPosition() {
        return position;
    }

    /**
     * Position of the prelude view. You can set a combinaison of Gravity.TOP, Gravity.BOTTOM, Gravity.RIGHT, Gravity.LEFT. Default = Gravity.TOP | Gravity.RIGHT
     * @param position int : combinaision of Gravity.TOP, Gravity.BOTTOM, Gravity.RIGHT, Gravity.LEFT
     */
    public void setPosition(int position) {
        // Non-short-circuit ANDs; only a single side or one of the four corner pairs is accepted,
        // so other values such as CENTER keep the old position.
        if(position != Gravity.TOP & position != Gravity.BOTTOM & position != Gravity.RIGHT & position != Gravity.LEFT &
                position != (Gravity.TOP | Gravity.RIGHT) & position != (Gravity.TOP | Gravity.LEFT) & position != (Gravity.BOTTOM | Gravity.RIGHT) & position != (Gravity.BOTTOM | Gravity.LEFT)){
            Logger.warn("You should set a position value as a combination of Gravity.TOP, Gravity.BOTTOM, Gravity.LEFT or Gravity.RIGHT constants");
            return;
        }
        this.position = position;
    }


    /**
     * Never returns null; a null, empty or bad string gives the defaults, and on a parse error
     * keys read before it stay applied.
     */
    protected static ExchangerPreludeConfig buildFromJSONString(String jsonConfig){

        ExchangerPreludeConfig config = new ExchangerPreludeConfig();
        Logger.info(ExchangerPreludeConfig.class.toString(), "Build config from json string : " + jsonConfig);
        if(jsonConfig != null && jsonConfig.length() > 0){
            try {
                JSONObject configJSON = new JSONObject(jsonConfig);
                if(configJSON.has(ExchangerPreludeConfig.orientationKey)){
                    // Any value but "vertical" gives horizontal.
                    if(configJSON.getString(ExchangerPreludeConfig.orientationKey).equals(ExchangerPreludeConfig.verticalValue)){
                        config.setOrientation(LinearLayout.VERTICAL);
                    }else
                        config.setOrientation(LinearLayout.HORIZONTAL);
                }
                if(configJSON.has(ExchangerPreludeConfig.positionKey)){
                    int pos = 0;
                    // Matched by substring, so "top" wins over "bottom" and "left" over "right"
                    // when both appear. A value with none of the words gives 0, which setPosition
                    // rejects, so the default stays.
                    if(configJSON.getString(ExchangerPreludeConfig.positionKey).contains(ExchangerPreludeConfig.topValue))
                        pos |= Gravity.TOP;
                    else if(configJSON.getString(ExchangerPreludeConfig.positionKey).contains(ExchangerPreludeConfig.bottomValue))
                        pos |= Gravity.BOTTOM;
                    if(configJSON.getString(ExchangerPreludeConfig.positionKey).contains(ExchangerPreludeConfig.leftValue))
                        pos |= Gravity.LEFT;
                    else if(configJSON.getString(ExchangerPreludeConfig.positionKey).contains(ExchangerPreludeConfig.rightValue))
                        pos |= Gravity.RIGHT;
                    config.setPosition(pos);
                }
                // getInt may throw on a non-number, which ends the parse; out-of-range numbers are
                // rejected by the setters.
                if(configJSON.has(ExchangerPreludeConfig.sizeKey))
                    config.setIconSize(configJSON.getInt(ExchangerPreludeConfig.sizeKey));
                if(configJSON.has(ExchangerPreludeConfig.numberKey))
                    config.setIconNumber(configJSON.getInt(ExchangerPreludeConfig.numberKey));
            } catch (JSONException e) {
                Logger.info(ExchangerPreludeConfig.class.toString(), "Error when decoding the json config String", e);
            }
        }
        return config;
    }
}
