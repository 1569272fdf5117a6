// Stand-in for AdMob InitializationStatus: the result handed to the initialization listener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
