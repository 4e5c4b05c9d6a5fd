/*
 * Stand-in for TalkingData's ad-tracking SDK (com.tendcloud.appcpa), which this machine cannot have.
 * Only the member the game calls; it tracks nothing and prints the call instead.
 */
package com.tendcloud.appcpa;

import android.content.Context;

public class TalkingDataAppCpa {

    public static void customizedTrackPoint(Context context, String appKey) {
        System.out.println("TalkingDataAppCpa.customizedTrackPoint(" + context.getPackageName() + ", " + appKey + ")");
    }
}
