/*
 * Contract for an update that exposes its actions as an immutable list.
 */
package ata.crayfish.models;

import com.google.common.collect.ImmutableList;

public interface GameUpdate<A> {
    public ImmutableList<A> getActions();
}
