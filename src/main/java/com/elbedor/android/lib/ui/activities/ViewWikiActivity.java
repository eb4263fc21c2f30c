/*
 * Hosts a ViewWikiFragment for one map object and routes menu, back and result events to it.
 * onCreate adds the fragment on first creation, or looks up the restored one, and keeps it in
 * frag, which every other method reads. The TOC item starts the TOC screen for a result under
 * INTENT_SHOWTOC, and the anchor that comes back is loaded into the fragment. The show-map item is
 * hidden unless the fragment's map object has a POI, and updateOptionsMenu can be called again
 * later to refresh that.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.ViewWikiFragment;

public class ViewWikiActivity extends ElbedorActivity {

	/**
	 * Request code for the TOC screen; onActivityResult only acts on results carrying this code.
	 */
	public static final int INTENT_SHOWTOC = 5;

	public static final String EXTRA_MAP_OBJECT = "EXTRA_MAP_OBJECT";
	/**
	 * Key spelled as it stands; any sender must use this constant rather than retype the string.
	 */
	public static final String EXTRA_ACITVE_MAP_ID = "EXTRA_ACITVE_MAP_ID";


	private int mActiveMapId;

	private ViewWikiFragment frag;

	public static final String EXTRA_WIKI_ANCHOR = "anchor";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.d("ViewWikiActivity.onCreate");
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.viewwiki);
		// Falls back to 0 when the intent has no map id; this value is passed both to the fragment
		// and to the map-starting helpers.
		mActiveMapId = this.getIntent().getIntExtra(EXTRA_ACITVE_MAP_ID, 0);
		// A new fragment is added only on first creation; after recreation the FragmentManager has
		// already restored it, and adding another would stack a second fragment in the same
		// container.
		if (savedInstanceState == null) {
			MapObject mapObject = this.getIntent().getParcelableExtra(
					EXTRA_MAP_OBJECT);
			frag = ViewWikiFragment.newInstance(mActiveMapId, mapObject);
			this.getFragmentManager().beginTransaction()
					.add(R.id.viewwiki_container, frag).commit();
		} else {
			// the system has re-created the article's fragment
			frag = (ViewWikiFragment) this.getFragmentManager().findFragmentById(R.id.viewwiki_container);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d("ViewWikiActivity.onActivityResult");
		switch (requestCode) {
		case INTENT_SHOWTOC: {
			if (resultCode == RESULT_OK && data != null) {
				// The TOC screen must return the anchor under EXTRA_WIKI_ANCHOR; a cancelled
				// result or missing data leaves the page unchanged.
				frag.loadAnchor(data.getStringExtra(EXTRA_WIKI_ANCHOR));
			}
			break;
		}
		}
	}

	@Override
	public void onBackPressed() {
		Logger.d("ViewWikiActivity.onBackPressed");
		// Back first walks the fragment's own page history and only closes the activity once the
		// fragment cannot go back.
		if (frag != null && frag.canGoBack()) {
			frag.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.d("ViewWikiActivity.onCreateOptionsMenu");
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.wiki, menu);
		FrameworkHelper.showAsMenuAction(R.id.menu_frag_showmap, menu);
		FrameworkHelper.showAsMenuAction(R.id.menu_frag_toc, menu);
		// The item is kept so updateOptionsMenu can toggle it later without the menu being
		// rebuilt.
		menuShowMap = menu.findItem(R.id.menu_frag_showmap);
		updateOptionsMenu();
		return super.onCreateOptionsMenu(menu);
	}

	private MenuItem menuShowMap;

	public void updateOptionsMenu() {
		// True only when a fragment exists, has a map object and that object has a POI; otherwise
		// the show-map item is hidden.
		boolean mapObjectAvailable = frag != null && frag.getMapObject() != null && frag.getMapObject().getPoi() != null;
		if (menuShowMap != null) {
			menuShowMap.setVisible(mapObjectAvailable);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (item.getItemId() == R.id.menu_frag_showmap) {
			// With a map object the map opens focused on it; without one the plain map for
			// mActiveMapId opens.
			if (frag != null && frag.getMapObject() != null) {
				FrameworkHelper.startFocusSaveActivity(this, mActiveMapId,
						frag.getMapObject());
			} else {
				FrameworkHelper.startViewMapActivity(this, mActiveMapId);
			}
			ret = true;
		} else if (item.getItemId() == R.id.menu_frag_toc) {			
			// Without a TOC an error is shown instead of opening an empty TOC screen.
			if(frag.hasToc()){
				Intent intent = FrameworkHelper.getViewTocIntent(this, frag.getTocHtml(), frag.getMapObject().getWikipediaEntryUri());
				startActivityForResult(intent, INTENT_SHOWTOC);
			}else{
        NotificationHelper.showError(R.string.error_no_toc, this);
      }
		}
		// Only the show-map branch sets ret, so the TOC item is still passed on to super after it
		// has been handled here.
		return ret ? true : super.onOptionsItemSelected(item);
	}

}
