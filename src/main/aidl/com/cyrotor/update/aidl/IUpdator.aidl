package com.cyrotor.update.aidl;

import com.cyrotor.update.aidl.IUpdateListener;

// Binder of VersionService: one listener at a time, the current progress and cancelling.
interface IUpdator {
    boolean registerListener(IUpdateListener listener);
    void unregisterListener();
    void cancelUpdate();
    int getCurrentProgress();
}
