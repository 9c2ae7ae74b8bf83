/*
 * Holds a single follower count as a JSON model.
 */
package ata.crayfish.models;

import ata.core.meta.Model;

public class FollowerUpdate extends Model {

    /*******************
     * FIELDS
     *******************/

    public int followersCount;
}
