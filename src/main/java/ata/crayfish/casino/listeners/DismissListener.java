/*
 * Abstract callback with separate hooks for a dismissal and for a cancellation.
 */
package ata.crayfish.casino.listeners;

public abstract class DismissListener {
    public abstract void onDismiss();

    public abstract void onCancel();
}
