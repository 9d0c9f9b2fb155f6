/*
 * Pairs a Category with its rate; both category getters require a non-null category, and
 * isCategoryType is true for non-league categories.
 */
package ir.pellavo.model.rest;

import ir.pellavo.model.db.Category;

import java.io.Serializable;

public class UserRatesModel implements Serializable{

 public Category category;
 public int rate;

 public int getCategoryId() {
  return category.getId();
 }

public int getCategoryRate() {
 return rate;
}

public boolean isCategoryType() {
 return !category.isLeague();
}
}
