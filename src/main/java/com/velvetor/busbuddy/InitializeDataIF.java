package com.velvetor.busbuddy;

/**
 * Callbacks of the model load (ModeInitializer).
 */
public interface InitializeDataIF {
    void onDataLoaded(boolean start);

    void updateProgress(int progress);

    void setMessage(String message);
}
