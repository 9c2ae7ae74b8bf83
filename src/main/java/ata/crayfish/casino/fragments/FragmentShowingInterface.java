/*
 * Lets a fragment be marked shown or hidden and report that state.
 */
package ata.crayfish.casino.fragments;

public interface FragmentShowingInterface {
	public void setShown();
	public void setHidden();
	public boolean isShowing();
}
