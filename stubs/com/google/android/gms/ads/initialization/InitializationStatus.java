// Stand-in for the ads SDK's initialisation status: it holds nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
