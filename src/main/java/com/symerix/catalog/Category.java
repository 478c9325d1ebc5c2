/*
 * Holds a catalog category's display name, id and child count. A category is built either
 * directly, as with the "see all" row, or from a server JSON object.
 */
package com.symerix.catalog;

import org.json.JSONObject;

public class Category {
  private String name, id;
  private int childCount;

  private Category() {
  }

  public Category(String name, String id, int childCount) {
    this.name = name;
    this.id = id;
    this.childCount = childCount;
  }

  /**
   * Missing keys become "" for strings and 0 for the child count. A category without num_children
   * is therefore treated as a leaf and opens the product list.
   */
  public static Category fromJson(JSONObject categoryData) {
    Category category = new Category();
    category.setName(categoryData.optString("category_name"));
    category.setId(categoryData.optString("category_id"));
    category.setChildCount(categoryData.optInt("num_children"));
    return category;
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

  public int getChildCount() {
    return childCount;
  }

  void setChildCount(int childCount) {
    this.childCount = childCount;
  }
}
