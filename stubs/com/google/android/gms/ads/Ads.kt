// Stand-ins for Google's ads SDK, which no registry here serves as classes. No ads are loaded.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /** There is no ad service here to start. */
    fun initialize(context: Context, applicationCode: String) {}
}

class AdSize private constructor() {
    /** A smart banner is 32 dp high on screens up to 400 dp, 50 dp up to 720 dp and 90 dp above. */
    fun getHeightInPixels(context: Context): Int {
        val metrics = context.resources.displayMetrics
        val screenDp = metrics.heightPixels / metrics.density
        val bannerDp = if (screenDp <= 400) 32 else if (screenDp <= 720) 50 else 90
        return (bannerDp * metrics.density + 0.5f).toInt()
    }

    companion object {
        val SMART_BANNER = AdSize()
    }
}
