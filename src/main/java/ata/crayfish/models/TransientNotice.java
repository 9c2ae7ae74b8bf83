/*
 * Holds a short-lived notice with an id, a timestamp, a type matched against the codes below, and
 * its payload kept as an unparsed JSONObject.
 */
package ata.crayfish.models;

import ata.core.meta.Model;

import org.json.JSONObject;

public class TransientNotice extends Model {
  public int id;
  public int type;
  public int timestamp;
  public JSONObject data;

  /**
   * Type codes from 1 to 9, compared against the type field.
   */
  public final static int OFFLINE_NOTICE = 1;
  public final static int ONLINE_NOTICE = 2;
  public final static int ACTIVITY_NOTICE = 3;
  public final static int INVITE_NOTICE = 4;
  public final static int CHIPS_RECEIVED_NOTICE = 5;
  public final static int CHIPS_ACCEPTED_NOTICE = 6;
  public final static int CHIPS_RECEIVED_SUMMARY = 7;
  public final static int CHIPS_ACCEPTED_SUMMARY = 8;
  public final static int PRIVATE_MESSAGE = 9;
}
