/*
 * Fixed catalogue of surface materials, each pairing a display name and numeric id with an
 * emissivity from 0.45 to 0.97. The eight shared constants are declared in non-decreasing
 * emissivity order. Name and emissivity have getters, while the id is stored without one. The
 * protected constructor lets subclasses define further materials.
 */
package dalnolor;

import java.util.ArrayList;
import java.util.List;

public class Material {
  private final String name;
  private final long id;
  private final double emissivity;

  private static final Material GRANITE = new Material("Granite", 1000001, 0.45);
  private static final Material STAINLESS = new Material("Stainless", 1000002, 0.73);
  private static final Material COTTON_SILK = new Material("Cotton/Silk", 1000003, 0.77);
  private static final Material GLASS_WOOD = new Material("Glass/Wood", 1000005, 0.90);
  private static final Material CONCRETE_BRICK = new Material("Concrete/Brick", 1000007, 0.90);
  private static final Material WATER = new Material("Water", 1000009, 0.95);
  private static final Material PAINT = new Material("Paint", 1000010, 0.96);
  private static final Material SKIN = new Material("Skin", 1000011, 0.97);

  protected Material(String name, long id, double emissivity)  {
    this.name = name;
    this.id = id;
    this.emissivity = emissivity;
  }

  /**
   * Builds a new mutable list on each call, so callers can change it without affecting other
   * callers; the elements are the shared constants.
   */
  public static List<Material> getAll() {
    final ArrayList<Material> materials = new ArrayList<>();
    materials.add(GRANITE);
    materials.add(STAINLESS);
    materials.add(COTTON_SILK);
    materials.add(GLASS_WOOD);
    materials.add(CONCRETE_BRICK);
    materials.add(WATER);
    materials.add(PAINT);
    materials.add(SKIN);
    return materials;
  }

  public double getEmissivity() { return emissivity; }
  public String getName() { return name; }
}
