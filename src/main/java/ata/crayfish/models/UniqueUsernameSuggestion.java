/*
 * Holds the result of checking a requested unique username: its validity, an optional reason and
 * suggested alternatives.
 */
package ata.crayfish.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class UniqueUsernameSuggestion extends Model {
  public String givenUniqueUsername;
  public boolean valid;
  @JsonModel.Optional public String reason;
  public ImmutableList<String> suggestions;
}
