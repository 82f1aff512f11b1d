/*
 * Extends Robolectric's ZoomButtonsController shadow and turns the three calls MapView makes on
 * the controller into no-ops; the parent shadow keeps everything else.
 */
package com.zalledor.upmove;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/** Robolectric's ZoomButtonsController builds no controls, so osmdroid's MapView fails to enable them. */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {}

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {}

    @Implementation
    protected void setVisible(boolean visible) {}
}
