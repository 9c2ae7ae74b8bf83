/*
 * Model that pairs a line id with an immutable list of integer position pairs.
 */
package ata.crayfish.casino.models.slots;

import android.util.Pair;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class WinResult extends Model {
    public int lineId;
    public ImmutableList<Pair<Integer, Integer>> position;
}
