package com.zalledor.upmove.utilities;

import android.content.Context;
import android.content.Intent;

import com.zalledor.upmove.activities.MainAc;
import com.zalledor.upmove.activities.TourDetailActivity;

/**
 *Helper class which provides static functionality to generate particular navigation intents
 */
public class IntentUtil {
    /**
     * Extra keys read by the started activities. Changing a value changes what they find in the
     * intent.
     */
    public final static String NAVIGATE_TOUR_ID = "upmove.nav.tour.id";
    public final static String TOURDETAIL_TOUR_ID = "upmove.tourdetail.id";
    public final static String TOURDETAIL_ISDOWNLOADED = "upmove.tourdetail.isdown";

    /**
     * create intent to start GPS based navigation to a particular tour
     * @param _ctx of the class requesting this intent
     * @param _tourId unique identifier of the tour
     */
    public static Intent getStartNavigationIntent(Context _ctx, int _tourId) {
        // The tour id goes in as an int extra, so it must be read with getIntExtra.
        Intent intent = new Intent(_ctx, MainAc.class);
        intent.putExtra(NAVIGATE_TOUR_ID, _tourId);
        return intent;
    }

    /**
     * create a intent to open a particular tour overview/info screen
     * in the app
     */
    public static Intent getTourDetailIntent(Context _ctx, int _tourId, boolean _isDownloaded) {
        Intent intent = new Intent(_ctx, TourDetailActivity.class);
        // Both extras are needed by TourDetailActivity. Their order in the bundle does not matter.
        intent.putExtra(TOURDETAIL_ISDOWNLOADED, _isDownloaded);
        intent.putExtra(TOURDETAIL_TOUR_ID, _tourId);
        return intent;
    }

}
