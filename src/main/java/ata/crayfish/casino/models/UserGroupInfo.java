/*
 * One user's membership in a group, parsed as a Model; role holds one of the ROLE constants, which
 * NotJson keeps out of JSON handling.
 */
package ata.crayfish.casino.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * represents a user group in the casino.
 *
 */

public class UserGroupInfo extends Model {
    @JsonModel.NotJson
    public static final int ROLE_OWNER = 1;
    @JsonModel.NotJson
    public static final int ROLE_MEMBER = 3;
    @JsonModel.NotJson
    public static final int ROLE_PENDING = 4;

    public int groupId;
    public String groupName;
    public int role;
}
