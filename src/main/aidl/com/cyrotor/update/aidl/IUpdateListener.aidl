package com.cyrotor.update.aidl;

// Receives the download progress of VersionService.
interface IUpdateListener {
    void progressUpdate(int progress);
    void progressCanceled();
}
