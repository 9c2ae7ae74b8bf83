/*
 * Callback that receives an int visibility value for a loading indicator.
 */
package ata.crayfish.casino.listeners;

public interface ProgressBarListener {
    void setLoadingIndicatorVisibility(int visibility);
}
