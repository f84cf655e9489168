// Stands in for AdMob's AdMobAdapter (only its class is named).
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
