// Stand-in for the Google Mobile Ads network adapter. Here it is only the Class key under which
// the app passes its non-personalized-ads extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
