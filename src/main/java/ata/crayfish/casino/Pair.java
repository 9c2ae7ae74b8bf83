/*
 * Bundles two values of any types in final fields fixed at construction.
 */
package ata.crayfish.casino;

/**
 * An immutable pair of values, such as a reel index and a tile index in a win line.
 */
public class Pair<F, S> {
	public final F first;
	public final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
