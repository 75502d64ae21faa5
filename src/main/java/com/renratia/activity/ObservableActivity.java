package com.renratia.activity;

/**
 * An activity that hands its activity results to an observer.
 */
public interface ObservableActivity {
    /**
     * The observer receives this activity's later results through onActivityResult.
     */
    void setActivityObserver(ActivityObserver observer);
}
