/*
 * Plain holder for one category entry; parentID points to the parent's tagID, so the entries form
 * a tree.
 */
package com.elbedor.algolia.model;

/**
 * A category of map objects as the app's category index holds it (assets/categories.json): its
 * tag id, its name and its parent's tag id (-1 for a top-level category).
 */
public class MapObjectCategoriesIndexable {

    public String tagID;
    public String categoryName;
    public int parentID;
}
