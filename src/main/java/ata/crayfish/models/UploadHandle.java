package ata.crayfish.models;

import ata.core.meta.Model;

import org.json.JSONObject;

/** Permission to upload a file: target url, key field and post parameters. */
public class UploadHandle extends Model {
  public long fileId;
  public String url;
  public String keyField;
  /**
   * Extra parameters sent with the upload. The file itself goes under keyField.
   */
  public JSONObject postParameters;
}
