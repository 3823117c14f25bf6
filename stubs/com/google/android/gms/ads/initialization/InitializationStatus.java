// Stand-in for Google's mobile ads SDK (not served by the registries): the status handed to
// the initialisation listener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
