package ata.crayfish.models;

import ata.core.meta.Model;

import java.util.List;

/** Products and bundles returned by a product query. */
public class ProductResults extends Model {
  public List<CrayfishProduct> products;
  /**
   * Bundles come back as a separate list from products.
   */
  public List<ServerBundle> bundles;
}
