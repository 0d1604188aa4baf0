/*
 * Item table operations implemented by ItemDao_Impl: bulk insert, per-name count and value
 * setters, lookup by type.
 */
package com.bravato.pillowfarm.room;

import java.util.List;

public interface ItemDao {
  void insert(List<FoodItem> foodItems);

  void updateCount(String itemName, int itemCount);

  void updateValue(String itemName, int itemValue);

  List<FoodItem> getByType(int itemType);
}
