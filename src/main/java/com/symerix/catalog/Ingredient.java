/*
 * Carries an ingredient's name and id. It is Serializable, so it can be put into intents or
 * bundles, and it is built from the ingredient_name and ingredient_id JSON keys.
 */
package com.symerix.catalog;

import java.io.Serializable;

import org.json.JSONObject;

public class Ingredient implements Serializable {
  private String name, id;

  private Ingredient() {
  }

  public Ingredient(String name, String id) {
    this.name = name;
    this.id = id;
  }

  /**
   * Missing keys become empty strings.
   */
  public static Ingredient fromJson(JSONObject ingredientData) {
    Ingredient ingredient = new Ingredient();
    ingredient.setName(ingredientData.optString("ingredient_name"));
    ingredient.setId(ingredientData.optString("ingredient_id"));
    return ingredient;
  }

  public String getName() {
    return name;
  }

  void setName(String name) {
    this.name = name;
  }

  public String getId() {
    return id;
  }

  void setId(String id) {
    this.id = id;
  }

  @Override
  public String toString() {
    return name;
  }
}
