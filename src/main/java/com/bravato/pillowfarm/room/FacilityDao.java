/*
 * Facility table operations implemented by FacilityDao_Impl: bulk insert, two per-name setters and
 * a section lookup.
 */
package com.bravato.pillowfarm.room;

import java.util.List;

public interface FacilityDao {
  void insert(List<FarmItem> items);

  void updateAcquired(String name, int acquired);

  void updateInUse(String name, int inUse);

  List<FarmItem> getBySection(int section);
}
