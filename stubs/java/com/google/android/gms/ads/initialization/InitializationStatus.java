// Stand-in for Google Mobile Ads (an ad service, not rebuilt): the status of an initialisation without adapters.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
