/*
 * Single-method callback invoked when a modal is closed.
 */
package ata.crayfish.casino.listeners;

public interface ModalListener {
    void onModalClosed();
}
