/*
 * Describes a poi category that has up to three name levels, list-visibility and own-category
 * flags, sort orders, and a parent id that links categories into a tree through PoiProvider. The
 * constructor for an index category record fills only the first-level id and name and the parent
 * id, and leaves the image to be resolved on first use. The full-values constructor sets parent_id
 * to 0 and resolves the image right away. The drawable, header and pin lookups first try the
 * type's own cat1_id and, when nothing is found, repeat the lookup on parent types from
 * PoiProvider until a type with parent_id -1 is reached. The category color is looked up by parent
 * id alone, and the overlay type comes from the top-level ancestor.
 */
package com.elbedor.android.lib.maps;

import android.content.res.Resources;

import com.elbedor.algolia.model.MapObjectCategoriesIndexable;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.maprenderergl.entities.Overlay;

public class PoiType {
    public final static int CATEGORY_ID_HISTORY_AND_PEOPLE = 29;
    public final static int CATEGORY_ID_MISC_INFO = 30;
    public final static int CATEGORY_ID_ACCOMMODATION = 14;
	
	private Language lang;
	private int obj_type_id;
	private int sort_order;
	private int do_not_show_in_list;
	private int force_own_category;
	private int cat1_id;
	private int cat1_sort_order;
	private String cat1;
	private String cat1_plural;
	private int cat1_do_not_show_in_list;
	private int cat1_force_own_category;
	private int cat2_id;
	private int cat2_sort_order;
	private String cat2;
	private String cat2_plural;
	private int cat2_do_not_show_in_list;
	private int cat2_force_own_category;
	private String cat3;
	private String cat3_plural;
    private int parent_id;
	
	private int image_id;

    /**
     * Only cat1_id, cat1 and parent_id come from the record: the other numbers are 0 and the other
     * texts null. image_id stays 0, so getDrawableResource computes it on its first call.
     */
    public PoiType(MapObjectCategoriesIndexable category) {
        this.lang = DeviceHelper.getCurrentLanguageConstant();
        this.obj_type_id = 0;
        this.sort_order = 0;
        this.do_not_show_in_list = 0;
        this.force_own_category = 0;
        this.cat1_id = Integer.valueOf(category.tagID);
        this.cat1 = category.categoryName;
        this.cat1_sort_order = 0;
        this.cat1_plural = null;
        this.cat1_do_not_show_in_list = 0;
        this.cat1_force_own_category = 0;
        this.cat2_id = 0;
        this.cat2_sort_order = 0;
        this.cat2 = null;
        this.cat2_plural = null;
        this.cat2_do_not_show_in_list = 0;
        this.cat2_force_own_category = 0;
        this.cat3 = null;
        this.cat3_plural = null;
        this.parent_id = category.parentID;
        this.image_id = 0;
    }

	public PoiType(Language lang, int obj_type_id, int sort_order,
			int do_not_show_in_list, int force_own_category, int cat1_id,
			int cat1_sort_order, String cat1, String cat1_plural,
			int cat1_do_not_show_in_list, int cat1_force_own_category,
			int cat2_id, int cat2_sort_order, String cat2, String cat2_plural,
			int cat2_do_not_show_in_list, int cat2_force_own_category,
			String cat3, String cat3_plural) {
		
		super();
		this.lang = lang;
		this.obj_type_id = obj_type_id;
		this.sort_order = sort_order;
		this.do_not_show_in_list = do_not_show_in_list;
		this.force_own_category = force_own_category;
		this.cat1_id = cat1_id;
		this.cat1_sort_order = cat1_sort_order;
		this.cat1 = cat1;
		this.cat1_plural = cat1_plural;
		this.cat1_do_not_show_in_list = cat1_do_not_show_in_list;
		this.cat1_force_own_category = cat1_force_own_category;
		this.cat2_id = cat2_id;
		this.cat2_sort_order = cat2_sort_order;
		this.cat2 = cat2;
		this.cat2_plural = cat2_plural;
		this.cat2_do_not_show_in_list = cat2_do_not_show_in_list;
		this.cat2_force_own_category = cat2_force_own_category;
		this.cat3 = cat3;
		this.cat3_plural = cat3_plural;
        // The parent is set to 0 before the image lookup below, so a fallback in
        // getDrawableResource goes to type 0; only -1 stops a parent walk.
        this.parent_id = 0;
		// Resetting to 0 makes getDrawableResource compute the image and not return a cached
		// value.
		image_id = 0;

        this.image_id = getDrawableResource();
	}

    public boolean isListable() {
        // The type is hidden when any of the three flags is exactly 1; any other value, such as 0
        // or 2, leaves it listable.
        return !(do_not_show_in_list == 1 || cat1_do_not_show_in_list == 1 || cat2_do_not_show_in_list == 1);
    }

	public int getObj_type_id() {
		return obj_type_id;
	}

	public int getSort_order() {
		return sort_order;
	}

	public int getDo_not_show_in_list() {
		return do_not_show_in_list;
	}

	public int getForce_own_category() {
		return force_own_category;
	}

	public int getCat1_id() {
		return cat1_id;
	}

	public int getCat1_sort_order() {
		return cat1_sort_order;
	}

	public String getCat1() {
		return cat1;
	}

	public String getCat1_plural() {
		return cat1_plural;
	}

	public int getCat1_do_not_show_in_list() {
		return cat1_do_not_show_in_list;
	}

	public int getCat1_force_own_category() {
		return cat1_force_own_category;
	}

	public int getCat2_id() {
		return cat2_id;
	}

	public int getCat2_sort_order() {
		return cat2_sort_order;
	}

	public String getCat2() {
		return cat2;
	}

	public String getCat2_plural() {
		return cat2_plural;
	}

	public int getCat2_do_not_show_in_list() {
		return cat2_do_not_show_in_list;
	}

	public int getCat2_force_own_category() {
		return cat2_force_own_category;
	}

	public String getCat3() {
		return cat3;
	}

	public String getCat3_plural() {
		return cat3_plural;
	}

    public int getParent_id() {
        return parent_id;
    }

	public String getName() {
		// Returns the most specific non-empty level, cat3 before cat2; cat1 is returned as it is,
		// even when null or empty.
		if (cat3 != null && cat3.length() != 0) {
			return cat3;
		} else if (cat2 != null && cat2.length() != 0) {
			return cat2;
		} else {
			return cat1;
		}
	}

    public int getDrawableResource() {
        
        // 0 means not yet resolved. A placeholder emptycat image is replaced by the parent's image
        // unless this is a top-level type. The result is cached, so a top-level type keeps the
        // placeholder.
        if(image_id == 0) {

            int img = PoiProvider.getInstance().getCategoryImage(cat1_id);
            if(img == R.drawable.emptycat) {
                if(parent_id != -1) {
                    img = PoiProvider.getInstance().getPoiType(parent_id).getDrawableResource();
                }
            }
            image_id = img;
        }
    	return image_id;
    }

    public int getHeaderDrawableResource() {

        int ret = ResourcesHelper.getPoiCategoryHeaderResource(cat1_id);
        // -1 means no header for this cat1_id; the lookup recurses up the parents and gives -1 if
        // even a top-level type has none.
        if(ret == -1) {
            if(parent_id != -1) {
                ret = PoiProvider.getInstance().getPoiType(parent_id).getHeaderDrawableResource();
            }
        }
        return ret;
    }

    public int getPoiIconDrawableResource() {

        int ret = ResourcesHelper.getPoiCategoryPinResource(cat1_id);
        // Uses the same parent fallback as the header lookup, with -1 meaning no pin for this
        // category.
        if(ret == -1) {
            if(parent_id != -1) {
                ret = PoiProvider.getInstance().getPoiType(parent_id).getPoiIconDrawableResource();
            }
        }
        return ret;
    }

    public int getCategoryColor(Resources res) {

        // Keyed by parent_id rather than cat1_id, so sibling categories share one color.
        int res_id = ResourcesHelper.getPoiCategoryColor(parent_id);
        return res.getColor(res_id);
    }

    public Overlay.Type getOverlayType() {

        // walk up the parent chain until the top-level category is reached
        PoiType type = this;
        int idP = -1;
        // At least one lookup always happens, using this type's own parent_id. When the loop
        // stops, idP holds the id of the top-level ancestor. For a chain of this, then 57, then 3,
        // then -1, idP ends as 3, which gives POISAVE_CAT_03. A top-level type, or a parent not
        // among the types, ends the walk at once and gets the generic pin.
        do {
            idP = type.parent_id;
            type = PoiProvider.getInstance().getPoiType(type.parent_id);
        } while(type != null && type.parent_id != -1);

        // Only top-level ids 1 to 10 and 14 have a dedicated overlay; any other id, including -1,
        // falls through to the generic pin.
        switch(idP) {
            case 1:
                return Overlay.Type.POISAVE_CAT_01;
            case 2:
                return Overlay.Type.POISAVE_CAT_02;
            case 3:
                return Overlay.Type.POISAVE_CAT_03;
            case 4:
                return Overlay.Type.POISAVE_CAT_04;
            case 5:
                return Overlay.Type.POISAVE_CAT_05;
            case 6:
                return Overlay.Type.POISAVE_CAT_06;
            case 7:
                return Overlay.Type.POISAVE_CAT_07;
            case 8:
                return Overlay.Type.POISAVE_CAT_08;
            case 9:
                return Overlay.Type.POISAVE_CAT_09;
            case 10:
                return Overlay.Type.POISAVE_CAT_10;
            case CATEGORY_ID_ACCOMMODATION:
                return Overlay.Type.POISAVE_CAT_14;
        }

        return Overlay.Type.POIPIN;
    }
	
}
