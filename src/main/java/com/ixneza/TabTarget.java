/*
 * Aims a ShowcaseView highlight at one of two tabs by taking the point ViewTarget gives for the
 * whole TabLayout and shifting only its x.
 */
package com.ixneza;

import android.graphics.Point;
import android.support.design.widget.TabLayout;

import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class TabTarget implements Target {

    private final TabLayout tabLayout;
    private boolean download;

    public TabTarget(TabLayout tabLayout, boolean download) {
        this.tabLayout = tabLayout;
        this.download = download;
    }

    @Override
    public Point getPoint() {
        // Get the location in the TabLayout
        ViewTarget target = new ViewTarget(tabLayout);
        Point point = target.getPoint();
        // Adjust for the different tabs
        if (download) {
            // If ViewTarget gives x = 400 for a layout spanning 0 to 800, the download tab gets
            // 200 and the other tab gets 600, the centres of the two halves.
            point.x = point.x / 2;
        } else {
            point.x = (point.x * 3) / 2;
        }
        // The y location is fine
        return point;
    }

}
