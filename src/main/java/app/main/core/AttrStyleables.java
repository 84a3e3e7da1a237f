package app.main.core;

import com.callevex.driftbottle.R;

/**
 * The styleable arrays of the app's own views, declared in res/values/attrs.xml.
 */
public class AttrStyleables {
    /**
     * Index 0 is upRoundRadius, the corner radius.
     */
    public static final int[] UpRoundImageView = R.styleable.UpRoundImageView;
}
