/*
 * Holds a server bundle with a name, points cost and balance, plus two bundle-type codes.
 */
package ata.crayfish.models;

import ata.core.meta.Model;

public class ServerBundle extends Model {

  public static final int BUNDLE_TYPE_STORE = 0;
  public static final int BUNDLE_TYPE_REVIEW = 1;

  public int id;
  public String name;
  public String description;
  public int pointsCost;
  public long balance;
}
