/*
 * Shows the detail screen for one map object inside PoiDetailActivity, which supplies the map id,
 * the object and the saved image pager position. onAttach builds the fading action bar helper, and
 * onCreateView then uses it to inflate the header and content. onCreateView binds the views, fills
 * them from the object's POI data, builds the save and label chips and starts an image request;
 * for objects already stored it also starts a label cursor loader. Clicks save or unsave the
 * object, link labels, rename it, open or download the wiki guide, or open a hotel booking page. A
 * wiki download is requested by local broadcast, and its completion comes back through the
 * receiver registered between onStart and onStop.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.manuelpeinado.fadingactionbar.FadingActionBarHelper;
import com.manuelpeinado.fadingactionbar.FadingActionBarHelperBase;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.common.helpers.UserFeatureHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.common.tracking.LocalyticsListener;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.db.HubDescriptor;
import com.elbedor.android.lib.maps.PoiType;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubImage;
import com.elbedor.android.lib.hub.requests.BookingImagesRequest;
import com.elbedor.android.lib.hub.requests.PoiImagesRequest;
import com.elbedor.android.lib.hub.responses.BookingImagesResponse;
import com.elbedor.android.lib.hub.responses.PoiImagesResponse;
import com.elbedor.android.lib.maps.AddonEntry;
import com.elbedor.android.lib.maps.AvailableMap;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.Poi;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.model.Label;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.model.Recommendation;
import com.elbedor.android.lib.model.WikipediaEntry;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.adapters.PoiDetailImagePreviewAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;
import com.elbedor.android.lib.ui.views.FloatingLayout;
import com.elbedor.android.lib.ui.views.FloatingLayoutFooter;
import com.elbedor.android.lib.ui.views.FloatingLayoutLabel;
import com.elbedor.android.lib.ui.views.PoiInformationView;
import com.elbedor.android.lib.ui.views.PoiRecommendationView;
import com.elbedor.android.lib.ui.views.PoiScoreView;

import java.util.ArrayList;
import java.util.List;

public class PoiDetailFragment extends UlmFragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener, FloatingLayout.OnFloatingLayoutClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, FadingActionBarHelperBase.AlphaChangeListener {

	/**
	 * Static, so every instance of this fragment shares it. While it is true, both download entry
	 * points only show an "in progress" toast. onDownloadDone clears it when the broadcast for the
	 * current map arrives.
	 */
	public static boolean isWikiDownloading = false;
	/**
	 * Id of the single cursor loader this fragment runs. initLoader is called with it from both
	 * onCreateView and onSaveClicked.
	 */
	private static final int CURSOR_LOADER_LABELS = 0;

	private LinearLayout llContainer, llAddress, llMap, llTravelerAdvice,
			llRoom, llGuide, llGuideSmall, llGuideBig, llInformation;
	private TextView tvPoiName, tvPoiType, tvBtnSave, tvTravelerAdviceViewMore,
			tvAddressDistance, tvAddressValue, tvRoomScore, tvRoomScoreAmount,
			tvRoomPriceRange, tvGuideSummarySmall, tvGuideSummaryBig,
			tvGuideActionSmall, tvGuideActionBig, tvImageIndicatorCount, tvLabels;
	private EditText etPoiName;
	private ImageView ivStar1, ivStar2, ivStar3, ivStar4, ivStar5,
			ivCategoryImage, ivImageIndicator;
	private LinearLayout btnSave;
	private LinearLayout btnManage;
	private MenuItem menuEdit, menuSave;
	private Button btnRoomBookNow;
	private PoiRecommendationView vTravelerAdviceTopRecommendation;
	private View vDivider, vCategoryIndicator;
	private RelativeLayout rlPager;
	private ViewPager mPager;
	private PoiDetailImagePreviewAdapter mAdapter;
	private PoiScoreView vPoiScore;
	private FloatingLayout mFloatingLayout;
	private TextView tvActionBarTitle;

	/**
	 * Copied from the hosting activity in onCreateView. It is used to match download broadcasts,
	 * check wiki availability and start wiki and map activities.
	 */
	private int currentMapId;
	private MapObject mapObject;

	/**
	 * Makes onFirstImageLoaded act only once. Later calls leave the pager and the category image
	 * as they are.
	 */
	private boolean isFirstImageLoaded;

	/**
	 * Set by loadPoiCategoryImageResId. It is shown as the header image and is also handed to the
	 * image preview adapter when that adapter is built.
	 */
	private int mCategoryImageResId;

	private FadingActionBarHelper mFadingHelper;

	/**
	 * State for the hidden title gesture in onClick: the number of taps in the current burst and
	 * the time of the last tap.
	 */
	private int titleClickCount = 0;
	private long lastTitleClick = 0;

	public static Fragment newInstance() {
		return new PoiDetailFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // mFadingHelper must already exist here; onAttach creates it, and Android calls onAttach
        // before onCreateView.
        View v = mFadingHelper.createView(getActivity());

		// The casts require the host to be a PoiDetailActivity; any other host fails with a
		// ClassCastException.
		currentMapId = ((PoiDetailActivity) getActivity()).getCurrentMapId();
		mapObject = ((PoiDetailActivity) getActivity()).getMapObject();

		Logger.v("PoiDetailFragment.onCreateView: " + mapObject.toString());

		// The analytics parameters fall back to the private-id and empty-category values when the
		// object has no POI. A POI replaces each category only where its type returns a non-null
		// value.
		String locPoiId = Const.LOCALYTICS_EVENT_PARAM_VAL_UNIQUE_ID_PRIVATE;
		String cat1 = Const.LOCALYTICS_EVENT_PARAM_VAL_CATEGORY_EMPTY, cat2 = Const.LOCALYTICS_EVENT_PARAM_VAL_CATEGORY_EMPTY, cat3 = Const.LOCALYTICS_EVENT_PARAM_VAL_CATEGORY_EMPTY;
		if (mapObject.getPoi() != null) {
			locPoiId = String.valueOf(mapObject.getPoi().getId());

			if (mapObject.getPoi().getType().getCat1() != null)
				cat1 = mapObject.getPoi().getType().getCat1();
			if (mapObject.getPoi().getType().getCat2() != null)
				cat2 = mapObject.getPoi().getType().getCat2();
			if (mapObject.getPoi().getType().getCat3() != null)
				cat3 = mapObject.getPoi().getType().getCat3();
		}

		LocalyticsListener.getInstance().tagEvent(Const.LOCALYTICS_EVENT_NAME_MAP_DETAIL_INTERACTION, new String[]{
                Const.LOCALYTICS_EVENT_PARAM_NAME_MAP_ID,		String.valueOf(currentMapId),
                Const.LOCALYTICS_EVENT_PARAM_NAME_UNIQUE_ID,	locPoiId,
                Const.LOCALYTICS_EVENT_PARAM_NAME_CATEGORY_1, cat1,
                Const.LOCALYTICS_EVENT_PARAM_NAME_CATEGORY_2, cat2,
                Const.LOCALYTICS_EVENT_PARAM_NAME_CATEGORY_3, cat3,
                Const.LOCALYTICS_EVENT_PARAM_NAME_MAP_DETAIL_INTERACTION_HAS_BOOKING, 	hasBooking() ? Const.LOCALYTICS_EVENT_PARAM_VAL_YES : Const.LOCALYTICS_EVENT_PARAM_VAL_NO,
				Const.LOCALYTICS_EVENT_PARAM_NAME_MAP_DETAIL_INTERACTION_CAME_FROM,	((PoiDetailActivity) getActivity()).getCameFrom()});

		llContainer = v.findViewById(R.id.poi_detail_ll_container);
		llAddress = v.findViewById(R.id.poi_detail_ll_address);
		llMap = v.findViewById(R.id.poi_detail_btn_ll_map);
		llTravelerAdvice = v.findViewById(R.id.poi_detail_ll_traveler_advice);
		llRoom = v.findViewById(R.id.poi_detail_ll_rooms);
		llGuide = v.findViewById(R.id.poi_detail_ll_guide);
		llGuideSmall = v.findViewById(R.id.poi_detail_ll_guide_small);
		llGuideBig = v.findViewById(R.id.poi_detail_ll_guide_big);
		llInformation = v.findViewById(R.id.poi_detail_ll_information);

		tvPoiName = v.findViewById(R.id.poi_detail_tv_poi_name);
		tvPoiName.setOnClickListener(this);
		etPoiName = v.findViewById(R.id.poi_detail_et_poi_name);
		// The watcher keeps the Save menu item usable only while the name field holds at least one
		// character. With an empty field the item is disabled and its icon is dimmed to alpha 50
		// out of 255.
		etPoiName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (menuSave != null) {
					boolean enabled = s.length() > 0;
					if (menuSave.getIcon() != null) {
						menuSave.getIcon().setAlpha(enabled ? 255 : 50);
					}
					menuSave.setEnabled(enabled);
				}

			}
		});
		// Rename mode starts hidden. The edit menu item swaps the name text for this field, and
		// the save item swaps it back.
		etPoiName.setVisibility(View.GONE);
		tvPoiType = v.findViewById(R.id.poi_detail_tv_poi_type);
		vPoiScore = v.findViewById(R.id.poi_detail_v_poi_score);
		btnSave = v.findViewById(R.id.poi_detail_btn_save);
		btnSave.setOnClickListener(this);
		vDivider = v.findViewById(R.id.poi_detail_v_divider);
		tvBtnSave = v.findViewById(R.id.poi_detail_tv_save);
		btnManage = v.findViewById(R.id.poi_detail_btn_manage);
		btnManage.setOnClickListener(this);
		tvLabels = v.findViewById(R.id.poi_detail_tv_labels);
		tvLabels.setOnClickListener(this);

		mFloatingLayout = v.findViewById(R.id.poi_detail_floating_layout);

		tvRoomScore = v
				.findViewById(R.id.poi_detail_tv_room_score);
		tvRoomScoreAmount = v
				.findViewById(R.id.poi_detail_tv_room_score_amount);
		btnRoomBookNow = v.findViewById(R.id.poi_detail_btn_book_now);
		tvRoomPriceRange = v
				.findViewById(R.id.poi_detail_tv_room_price_range);
		tvAddressValue = v
				.findViewById(R.id.poi_detail_tv_address_value);
		tvAddressDistance = v
				.findViewById(R.id.poi_detail_tv_address_distance);
		tvTravelerAdviceViewMore = v
				.findViewById(R.id.poi_detail_tv_traveler_advice_view_more);
		vTravelerAdviceTopRecommendation = v
				.findViewById(R.id.poi_detail_v_top_recommendation);
		tvGuideSummarySmall = v
				.findViewById(R.id.poi_detail_tv_guide_summary_small);
		tvGuideSummaryBig = v
				.findViewById(R.id.poi_detail_tv_guide_summary_big);
		tvGuideActionSmall = v
				.findViewById(R.id.poi_detail_tv_guide_action_small);
		tvGuideActionBig = v
				.findViewById(R.id.poi_detail_tv_guide_action_big);
		ivStar1 = v.findViewById(R.id.poi_detail_iv_star_1);
		ivStar2 = v.findViewById(R.id.poi_detail_iv_star_2);
		ivStar3 = v.findViewById(R.id.poi_detail_iv_star_3);
		ivStar4 = v.findViewById(R.id.poi_detail_iv_star_4);
		ivStar5 = v.findViewById(R.id.poi_detail_iv_star_5);
		ivCategoryImage = v.findViewById(R.id.iv_poi_detail_image_default);
		tvImageIndicatorCount = v.findViewById(R.id.poi_detail_tv_indicator_image_count);
		ivImageIndicator = v.findViewById(R.id.poi_detail_iv_indicator_image);
		vCategoryIndicator = v.findViewById(R.id.poi_detail_v_category_indicator);
		rlPager = v.findViewById(R.id.rl_poi_detail_pager);
		mPager = v.findViewById(R.id.poi_detail_pager);
		// Keeps two image pages on each side of the current one alive, so swiping to a neighbour
		// does not rebuild its fragment.
		mPager.setOffscreenPageLimit(2);
		mPager.setOnPageChangeListener(this);

        mFadingHelper.setMarginTouchReceiver(mPager);

		mPager.setOnClickListener(this);

		// The platform action bar title is looked up by its system resource name. It starts fully
		// transparent, and onAlphaChanged fades it in as the header scrolls away.
		int actionBarTitleId = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");

		tvActionBarTitle = getActivity().findViewById(actionBarTitleId);
		tvActionBarTitle.setAlpha(0);

		updateSaveAndManageButtonState();		// set ui elements for save icon/text
		showPoiData();							// set up ui from map objects data
		loadLabelData();						// load saved labels into the floating layout
		// Accommodation POIs take their images from the booking request; other POIs use the POI
		// image request. Objects without a POI fetch nothing and keep the category image.
		if(mapObject.getPoi() != null && mapObject.getPoi().getType().getParent_id() == PoiType.CATEGORY_ID_ACCOMMODATION){
			fetchBookingImages();
		} else {
			if (mapObject.getPoi() != null) {
				fetchPoiImages();
			}
		}
		// This runs after the image request is queued but before any response is handled. Volley
		// delivers responses on the main thread, and that cannot happen until this method returns,
		// so setPoiDetailPreviewAdapter always sees the final category image id.
		loadPoiCategoryImageResId();
		ivCategoryImage.setImageResource(mCategoryImageResId);

		// Only objects already stored in the database (id above 0) can have label links to load.
		// An unsaved object starts the loader later, in onSaveClicked, on its first save.
		if (mapObject != null && mapObject.getId() > 0) {
			getLoaderManager().initLoader(CURSOR_LOADER_LABELS, null, this);
		}

		// The options menu may be created before or after this view. Both this check and
		// onCreateOptionsMenu show the edit item for objects with POI id 0, so the item appears
		// whichever of the two runs last.
		if (menuEdit != null && mapObject.getPoiId() == 0l) {
			menuEdit.setVisible(true);
		}

		return v;
	}

	/**
	 * Falls back to a fixed header drawable when the object has no POI. For a POI the type's
	 * header drawable is used, and the value -1 means the type has none, which selects the type's
	 * ordinary drawable instead.
	 */
	private void loadPoiCategoryImageResId() {
		mCategoryImageResId = R.drawable.mapcat_11_header;
		if (mapObject.getPoi() != null) {
			mCategoryImageResId = mapObject.getPoi().getType().getHeaderDrawableResource();
			if (mCategoryImageResId == -1) {
				mCategoryImageResId = mapObject.getPoi().getType().getDrawableResource();
			}
		}
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The helper inflates both layouts when onCreateView calls createView. It reports header
        // alpha changes back to onAlphaChanged because this fragment is registered as its
        // listener.
        mFadingHelper = (FadingActionBarHelper) new FadingActionBarHelper()
                .actionBarBackground(R.drawable.ab_background_translucent)
                .headerLayout(R.layout.fragment_poi_detail_header)
                .contentLayout(R.layout.fragment_poi_detail)
                .lightActionBar(false)
                .alphaChangeListener(this);
        mFadingHelper.initActionBar(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The bottom padding equals the bottom pixel inset from the tint manager's configuration,
        // so the last content row is not covered by the system bar.
        llContainer.setPadding(0, 0, 0, getTintManager().getConfig().getPixelInsetBottom());
    }

    @Override
	public void onStart() {
		super.onStart();

		// The receiver is registered here and unregistered in onStop. Download-done broadcasts are
		// therefore handled only while the fragment is started, and a completion that arrives
		// while it is stopped is never seen.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Const.BROADCAST_DOWNLOAD_MAP_DOWNLOAD_DONE);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
    }

	@Override
	public void onStop() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);


		super.onStop();
	}

	@Override
    public void onResume() {
        super.onResume();

		Logger.v("PoiDetailFragment.onResume: " + mapObject.toString());
    }

	/**
	 * Only the download-done action is registered in onStart, so that is the only action this
	 * receiver acts on.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();

			Logger.i("PoiDetailFragment", "onReceive(): " + action + " extras: " + extras);

			if (action.equals(Const.BROADCAST_DOWNLOAD_MAP_DOWNLOAD_DONE)) {
				onDownloadDone(extras);
			}
		}
	};

	/**
	 * Requests the POI's gallery from the hub. A null, empty or failed response calls
	 * setPoiDetailPreviewAdapter with null, which leaves the category header image in place.
	 */
	private void fetchPoiImages() {
		ElbedorHub.getInstance().query(new PoiImagesRequest(mapObject.getPoiId(), null, new Response.Listener<PoiImagesResponse>() {
			@Override
			public void onResponse(PoiImagesResponse poiImageResponse) {
				if (poiImageResponse != null && poiImageResponse.getImages() != null && poiImageResponse.getImages().size() > 0) {
					Logger.i("PoiDetailFragment", "onResponse(POI): " + poiImageResponse.getImages().size() + " images received");
					setPoiDetailPreviewAdapter(poiImageResponse.getImages());
				} else {
					Logger.i("PoiDetailFragment", "onResponse(POI): null or empty");
					setPoiDetailPreviewAdapter(null);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Logger.i("PoiDetailFragment", "failed to load (POI)images");
				setPoiDetailPreviewAdapter(null);
			}
		}));
	}

	private void fetchBookingImages() {
		ElbedorHub.getInstance().query(new BookingImagesRequest(mapObject.getPoiId(), new Response.Listener<BookingImagesResponse>() {
			@Override
			public void onResponse(BookingImagesResponse bookingImageResponse) {
				// Only the first hotel in the booking response supplies images. The whole chain is
				// null-checked so that a partial response falls back to the category image instead
				// of throwing.
				if (bookingImageResponse != null && bookingImageResponse.getHotels() != null && bookingImageResponse.getHotels().size() > 0
						&& bookingImageResponse.getHotels().get(0) != null && bookingImageResponse.getHotels().get(0).getImages() != null
						&& bookingImageResponse.getHotels().get(0).getImages().size() > 0) {
					setPoiDetailPreviewAdapter(bookingImageResponse.getHotels().get(0).getImages());
				} else {
					Logger.i("PoiDetailFragment", "onResponse(booking): null or empty");
					setPoiDetailPreviewAdapter(null);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Logger.i("PoiDetailFragment", "failed to load (booking)images");
				setPoiDetailPreviewAdapter(null);
			}
		}));
	}

	/**
	 * Responses can arrive after the activity has begun finishing, so the adapter is built only
	 * while the activity is alive and at least one image exists.
	 */
	private void setPoiDetailPreviewAdapter(ArrayList<HubImage> images) {
		if (getActivity() != null && !getActivity().isFinishing() && images != null && images.size() != 0) {
			mAdapter = new PoiDetailImagePreviewAdapter(getFragmentManager(), images,
					mCategoryImageResId);
			mPager.setAdapter(mAdapter);

			// Restores the pager position kept by the activity. The indicator then reads current
			// plus one over the total; for example, position 2 of 7 images shows "3/7".
			mPager.setCurrentItem(((PoiDetailActivity) getActivity()).getPagerPosition());

			tvImageIndicatorCount.setText((mPager.getCurrentItem() + 1) + "/" + mAdapter.getCount());
			ivImageIndicator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns 0 before onCreateView has created the pager. Once the pager exists, it returns the
	 * page that is showing.
	 */
	public int getPagerPosition() {
		return (mPager == null ? 0 : mPager.getCurrentItem());
	}

	/**
	 * Does nothing before the view exists. Otherwise it moves the pager, which also updates the
	 * indicator through onPageSelected.
	 */
	public void setPagerPosition(int pos) {
		if (mPager != null) {
			mPager.setCurrentItem(pos);
		}

	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Logger.i("PoiDetailFragment.onCreateLoader: " + id + " moId: " + mapObject.getId());

		// Selects the labels joined to this map object whose deleted flag is 0. For a map object
		// with id 42, the selection arguments are "0" and "42".
		String CURSOR_LABELS_COLUMNS[] = {
				"label._id AS _id",
				"label.name AS name"};

		String selection = "label.deleted=? AND mapObject._id=?";
		String selectionArgs[] = new String[] { "0",
				String.valueOf(mapObject.getId()) };

		return new CursorLoader(getActivity(),
				HubDescriptor.Label.CONTENT_URI_JOINED_MAPOBJECTS,
				CURSOR_LABELS_COLUMNS, selection, selectionArgs, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Logger.i("PoiDetailFragment.onLoaderReset: " + loader.getId());
		tvLabels.setText("");
		tvLabels.setVisibility(View.GONE);
	}

	/**
	 * getInt returns 0 if the map id is missing, which would not match a real map. Broadcasts for
	 * other maps are ignored.
	 */
	private void onDownloadDone(Bundle extras) {
		// The download is assumed to have succeeded; buttons are updated accordingly.

		int mapId = extras.getInt(Const.EXTRA_MAP_ID);
		// Broadcasts for other maps are ignored. For the current map, the big guide action is
		// relabelled to read more and the shared downloading flag is cleared. The action is hidden
		// when the wiki is now available but this POI has no wiki body to open.
		if (currentMapId == mapId) {
			tvGuideActionBig.setText(R.string.poi_read_more);
			isWikiDownloading = false;
			if (MapProvider.getInstance().isWikiAvailable(mapId) &&
					!mapObject.getPoi().hasWikiBody()) {
				tvGuideActionBig.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The floating layout gets a Save header whose selection mirrors mapObject.isSaved(). It then
	 * gets one chip per stored label, selected when HubDb reports that label's link to this map
	 * object as active, and finally a footer that opens the add-label dialog.
	 */
	private void loadLabelData() {
		// Add "Save" button to floating layout
		mFloatingLayout.setFloatingLayoutClickListener(this);
		mFloatingLayout.setAnimationsEnabled(true);

		FloatingLayoutLabel l = new FloatingLayoutLabel(getActivity(),
				new Label(getString(R.string.save), false), (byte) 0);
		l.setIsSaved();
		l.setSelected(mapObject.isSaved());
		mFloatingLayout.setHeaderView(l);

		// Load saved labels from db
		List<Label> labels = HubDb.queryLabels(getActivity().getContentResolver());
		for (Label label : labels) {
			FloatingLayoutLabel labelView = new FloatingLayoutLabel(getActivity(), label, (byte) 0);
			if (HubDb.isMapObjectLabelActive(getActivity().getContentResolver(), mapObject.getId(), label.getId())) {
				labelView.setSelected(true);
			} else {
				labelView.setSelected(false);
			}
			mFloatingLayout.addFloatingView(labelView);
		}

		// Add "Create new label" footer
		FloatingLayoutFooter footer = new FloatingLayoutFooter(getActivity(), getString(R.string.saves_label_add));
		mFloatingLayout.setFooterView(footer);
	}

	/**
	 * Lets the user type one or more comma-separated label names. Each name is stored as a new or
	 * updated label and linked as active to this map object, and it appears as a selected chip.
	 */
	private void showAddLabelDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mapObject.getName());
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_label_add, null);

		final EditText et = v.findViewById(R.id.et);
		builder.setView(v);
		builder.setPositiveButton(R.string.saves_add_label_add, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The new labels are selected, and a selected label selects the save header,
				// which saves the place first.
				mFloatingLayout.setHeaderViewSelected(true);
				// Support insertion of multiple labels comma separated
				String labels[] = et.getText().toString().split(",");
				for (String labelName : labels) {
					// Leading spaces are stripped and the name is trimmed, so the entry "Beach,
					// Food" yields the labels "Beach" and "Food".
					while (labelName.startsWith(" ")) {
						labelName = labelName.substring(1);
					}
					labelName = labelName.trim();
					// a blank entry, such as after a trailing comma, makes no label
					if (labelName.length() == 0) {
						continue;
					}

					Label label = new Label(labelName, false);
					Uri uri = HubDb.insertOrUpdateLabel(
							getActivity().getContentResolver(), label, false);

					// When the insert returns a uri, its last path segment becomes the label id; a
					// uri ending in /17 gives id 17. The map object link below is written with
					// that id.
					if (uri != null) {
						label.setId(Long.valueOf(uri.getLastPathSegment()));
					}
					HubDb.insertOrUpdateMapObjectLabel(
							getActivity().getContentResolver(),
							mapObject.getId(), label.getId(), true);
					FloatingLayoutLabel labelView = new FloatingLayoutLabel(getActivity(), label, (byte) 0);
					labelView.setSelected(true);
					mFloatingLayout.addFloatingView(labelView);
				}
			}
		}).setNegativeButton(R.string.cancel, null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * True only when there is a POI, the POI has an addon entry, and the user feature that hides
	 * booking is not set. Because of this, code guarded by hasBooking can read the POI and its
	 * addon entry without null checks.
	 */
	private boolean hasBooking() {
		Poi poi = mapObject.getPoi();
        return poi != null && poi.hasAddonEntry() && !UserFeatureHelper.getInstance(getActivity()).has(Const.FEATURE_HIDE_BOOKING_COM);
    }

    private void showPoiData() {
		tvPoiName.setText(mapObject.getName());
		etPoiName.setText(mapObject.getName());

		llMap.setOnClickListener(this);
		tvTravelerAdviceViewMore.setOnClickListener(this);
		tvGuideActionSmall.setOnClickListener(this);
		tvGuideActionBig.setOnClickListener(this);

		Poi poi = mapObject.getPoi();
		boolean isBookingAvailable = hasBooking();

		// The address text depends on what is present. With both a boundary name and a street, it
		// shows two lines, the boundary name then the street. With only one of them, it shows that
		// value alone. With neither, the address row is hidden.
		if (poi != null) {
			tvPoiType.setText(poi.getType().getName());
			vCategoryIndicator.setBackgroundColor(poi.getType().getCategoryColor(getResources()));

			String boundName = "";
			// If the POI has no boundary, getBoundary throws NotAvailableException, and boundName
			// stays empty.
			try {
				boundName = poi.getBoundary().getName();
			} catch (NotAvailableException nae) {
			}

			if (!StringHelper.isNotEmpty(poi.getAddrStreetAndNumber()) && !StringHelper.isNotEmpty(boundName)) {
				llAddress.setVisibility(View.GONE);
			} else {
				String s;

				if (StringHelper.isNotEmpty(boundName) && StringHelper.isNotEmpty(poi.getAddrStreetAndNumber())) {
					s = boundName + "\n" + poi.getAddrStreetAndNumber();
				} else if (StringHelper.isNotEmpty(boundName)) {
					s = boundName;
				} else {
					s = poi.getAddrStreetAndNumber();
				}
				tvAddressValue.setText(s);
				showDistance();
			}

		} else {
			// An object without a POI is a user-saved place. It shows the saved-place label, the
			// user-pin category colour and its map's name as the address, or it hides the address
			// row when it has no map.
			tvPoiType.setText(R.string.saved_place);
			vCategoryIndicator.setBackgroundColor(getResources().getColor(R.color.color_poi_category_user_pin));

			if (mapObject.getMap() != null) {
				tvAddressValue.setText(mapObject.getMap().getName());
				showDistance();
			} else {
				llAddress.setVisibility(View.GONE);
			}
		}

		// Objects that carry an address location get no save button and no divider beside it.
		if (mapObject.getAddressLocation() != null) {
			btnSave.setVisibility(View.GONE);
			vDivider.setVisibility(View.GONE);
		} else {
			btnSave.setVisibility(View.VISIBLE);
			vDivider.setVisibility(View.VISIBLE);
		}

		vPoiScore.setData(poi);

		if (isBookingAvailable) {
			// The cast drops any fraction of the booking rating, so a rating of 3.7 lights three
			// stars.
			int stars = (int) ((poi.getAddonEntry().getBooking_rating() / 1f));
			showHotelStars(stars);

			tvRoomScore.setText(poi.getAddonEntry().getReviewLabel(getActivity()));
			tvRoomScoreAmount.setText(poi.getAddonEntry().getReviewSubLabel(getActivity()));

			tvRoomPriceRange.setText(poi.getAddonEntry().getPriceLabel(getActivity()));

			btnRoomBookNow.setOnClickListener(this);

		} else {
			llRoom.setVisibility(View.GONE);
		}

		if (poi != null) {
			// Recommendations are loaded into the POI first, so that getRecommendations below can
			// see them. With exactly one recommendation, the view-more link is hidden, because the
			// top entry already shows it.
			PoiProvider.getInstance(getActivity()).loadRecommendationsForPoi(poi, 0);
		}
		if (poi != null && poi.getRecommendations() != null && poi.getRecommendations().size() > 0) {
			Recommendation r = poi.getRecommendations().get(0);
			vTravelerAdviceTopRecommendation.setData(r.getAuthor_picture(),
					r.getAuthor_name(), r.getMessage());

			if (poi.getRecommendations().size() == 1) {
				tvTravelerAdviceViewMore.setVisibility(View.GONE);
			}
		} else {
			llTravelerAdvice.setVisibility(View.GONE);
		}

		// The guide section is shown only when the POI has a Wikipedia entry with a non-empty
		// abstract. The same abstract fills both the small summary and the big summary.
		WikipediaEntry wiki = poi == null ? null : poi.getWikipediaEntry();
		if (wiki != null && StringHelper.isNotEmpty(wiki.getIAbstract())) {
			tvGuideSummarySmall.setText(wiki.getIAbstract());
			tvGuideSummaryBig.setText(wiki.getIAbstract());
		} else {
			llGuide.setVisibility(View.GONE);
		}


		// Each contact or detail field adds one row to the information container. The website row
		// is added only if StringHelper.isAllowedWebUrl accepts the URL.
		if (poi != null && StringHelper.isAllowedWebUrl(poi.getWebsite())) {
			PoiInformationView info = new PoiInformationView(getActivity());
			info.setData(getString(R.string.website), poi.getWebsite(), PoiInformationView.Mode.WEBSITE);
			llInformation.addView(info);
		}

		if (poi != null && StringHelper.isNotEmpty(poi.getPhone())) {
			PoiInformationView info = new PoiInformationView(getActivity());
			info.setData(getString(R.string.phone), poi.getPhone(), PoiInformationView.Mode.PHONE);
			llInformation.addView(info);
		}

		if (poi != null && StringHelper.isNotEmpty(poi.getOpening_hours())) {
			PoiInformationView info = new PoiInformationView(getActivity());
			info.setData(getString(R.string.opening_hours), poi.getOpening_hours(), PoiInformationView.Mode.OPENING_HOURS);
			llInformation.addView(info);
		}

		if (poi != null && StringHelper.isNotEmpty(poi.getCuisine())) {
			PoiInformationView info = new PoiInformationView(getActivity());
			info.setData(getString(R.string.cuisine), poi.getCuisine(), PoiInformationView.Mode.CUISINE);
			llInformation.addView(info);
		}

		if (poi != null && StringHelper.isNotEmpty(poi.getOperator())) {
			PoiInformationView info = new PoiInformationView(getActivity());
			info.setData(getString(R.string.operator), poi.getOperator(), PoiInformationView.Mode.OPERATOR);
			llInformation.addView(info);
		}

		if (poi != null && StringHelper.isNotEmpty(poi.getDenomination())) {
			PoiInformationView info = new PoiInformationView(getActivity());
			info.setData(getString(R.string.denomination), poi.getDenomination(), PoiInformationView.Mode.DENOMINATION);
			llInformation.addView(info);
		}

		// Each added row raises the child count by one, so a count of exactly one means no row was
		// added here, and the section is hidden.
		if (llInformation.getChildCount() == 1) {
			llInformation.setVisibility(View.GONE);
		}

	}

	private void showDistance() {
		// use a location no older than 15 minutes
		Location location = LocationEngine.getInstance(getActivity()).getRecentLocation(Const.POI_DISTANCE_MAX_LOCATION_AGE_MS);

		// An empty formatted distance hides the distance view instead of leaving an empty line.
		String distance = UnitHelper.getFormattedDistance(getActivity(), mapObject.getDistance(location));
		if (StringHelper.isNotEmpty(distance)) {
			tvAddressDistance.setText(distance);
		} else {
			tvAddressDistance.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Both custom items start hidden. Edit is shown only for objects whose POI id is 0, and
		// Save appears only while the name is being edited.
		inflater.inflate(R.menu.poi_detail, menu);
		menuEdit = menu.findItem(R.id.menu_poi_edit);
		menuEdit.setVisible(false);
		menuSave = menu.findItem(R.id.menu_poi_save);
		menuSave.setVisible(false);

		if (mapObject != null && mapObject.getPoiId() == 0l) {
			menuEdit.setVisible(true);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_poi_save) {
			// The new name is written into the object and stored in the database. Then the views
			// return to display mode and the soft keyboard is hidden.
			String newName = etPoiName.getText().toString();

			mapObject.setName(newName);
			HubDb.insertOrUpdateMapObject(
					getActivity().getContentResolver(), mapObject, false);

			tvPoiName.setVisibility(View.VISIBLE);
			etPoiName.setVisibility(View.GONE);

			tvPoiName.setText(newName);

			menuEdit.setVisible(true);
			menuSave.setVisible(false);

			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etPoiName.getWindowToken(), 0);

		} else if (item.getItemId() == R.id.menu_poi_edit) {
			// Edit mode swaps the name text for the field, selects all of its text so typing
			// replaces it, and asks for the soft keyboard.
			tvPoiName.setVisibility(View.GONE);
			etPoiName.setVisibility(View.VISIBLE);

			etPoiName.requestFocus();
			etPoiName.selectAll();

			menuEdit.setVisible(false);
			menuSave.setVisible(true);

			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(etPoiName, InputMethodManager.SHOW_IMPLICIT);

		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.poi_detail_tv_traveler_advice_view_more) {
			FrameworkHelper.startViewRatingsActivity(getActivity(), mapObject.getPoi().getRecommendations());

		} else if (v.getId() == R.id.poi_detail_tv_guide_action_small) {
			onGuideReadMoreClicked();

		} else if (v.getId() == R.id.poi_detail_tv_guide_action_big) {
			onGuideDownloadClicked();

		} else if (v.getId() == R.id.poi_detail_btn_ll_map) {
			FrameworkHelper.startFocusSaveActivity(getActivity(), currentMapId, mapObject);

		} else if (v.getId() == R.id.poi_detail_btn_book_now){
			onBookNowClicked();

		} else if (v.getId() == R.id.poi_detail_btn_save) {
			// The save button toggles the object's current saved state.
			onSaveClicked(!mapObject.isSaved());

		} else if (v == tvPoiName) { // five quick taps on the title show the unique id

			// A gap of more than 300 ms since the previous tap restarts the count. Taps at 0, 200,
			// 400, 600 and 800 ms reach five and open the id dialog; then both the counter and the
			// timestamp reset.
			long now = System.currentTimeMillis();
			if (now - lastTitleClick > 300) {
				titleClickCount = 0;
			}

			titleClickCount++;

			if (titleClickCount == 5) {
				new AlertDialog.Builder(getActivity())
						.setMessage("Unique ID: " + mapObject.getPoiId())
						.setPositiveButton(R.string.ok, null)
						.create().show();

				titleClickCount = 0;
				lastTitleClick = 0;

			} else {
				lastTitleClick = now;
			}
		}
	}

	/**
	 * Persists the new saved state. If the database returns a uri, its last path segment becomes
	 * the object's id.
	 */
	private void onSaveClicked(boolean enabled) {
		if (enabled) {
			GoogleAnalyticsTracking.event("save", "poi", "pin or bookmark", 0);
		}

		mapObject.setSaved(enabled);
		Uri uri = HubDb.insertOrUpdateMapObject(getActivity()
				.getContentResolver(), mapObject, !enabled);

		if (uri != null) {
			// The first save of an object that had id 0 starts the label loader. For an object
			// that was already stored, the joined label uri is notified instead, so an existing
			// loader queries again.
			boolean initLoader = mapObject.getId() == 0l;

			mapObject.setId(Long.valueOf(uri.getLastPathSegment()));

			if (initLoader) {
				getLoaderManager().initLoader(CURSOR_LOADER_LABELS, null, this);
			} else {
				getActivity().getContentResolver().notifyChange(HubDescriptor.Label.CONTENT_URI_JOINED_MAPOBJECTS, null);
			}
		}

		updateSaveAndManageButtonState();

		if (enabled) {
			mapObject.tagSaveEvent(Const.LOCALYTICS_EVENT_PARAM_VAL_SAVE_CHANNEL_DETAIL_SCREEN);
		}

		// Any save or unsave turns on showing saves on the map. It also writes enabled 0 and the
		// current time as the modify date to every label row, because the selection is null.
		PreferenceHelper.getInstance(getActivity()).setShowSavesOnMap(true);

		ContentValues cv = new ContentValues();
		cv.put(HubDescriptor.Label.Cols.ENABLED, 0);
		cv.put(HubDescriptor.Label.Cols.MODIFY_DATE, System.currentTimeMillis());
		getActivity().getContentResolver().update(HubDescriptor.Label.CONTENT_URI, cv, null, null);

		// Unsaving an object that has no POI closes the screen with RESULT_HIDE_MAP_OBJECT.
		if (!enabled && mapObject.getPoi() == null) {
			getActivity().setResult(MapActivity.RESULT_HIDE_MAP_OBJECT);
			getActivity().finish();
		}
	}

	/**
	 * Keeps the save button and the manage button in step with mapObject.isSaved(). The manage
	 * button is visible only while the object is saved.
	 */
	private void updateSaveAndManageButtonState() {
		if (mapObject.isSaved()) {
			btnManage.setVisibility(View.VISIBLE);
			tvBtnSave.setText(R.string.remove_save);
			btnSave.setSelected(true);
		} else {
			btnManage.setVisibility(View.GONE);
			tvBtnSave.setText(R.string.add_save);
			btnSave.setSelected(false);
		}
	}

	/**
	 * If the map's wiki is already available, a POI with a wiki body opens the wiki activity. A
	 * POI without one expands the big guide layout with its action hidden. If the wiki is not
	 * available, the big layout opens so the download action shows; the action is hidden when the
	 * localized wiki size is 0. A NotAvailableException leaves the action visible.
	 */
	private void onGuideReadMoreClicked() {
		if (MapProvider.getInstance().isWikiAvailable(currentMapId)) {
			GoogleAnalyticsTracking.event("button", "clicked", "ViewPoi.ReadMore", 0);

			if (!mapObject.getPoi().hasWikiBody()) {
				Logger.e("PoiDetailFragment.onClick", "missing wiki body for poi:" + mapObject.getPoiId() + " of map:" + currentMapId + ", this button should never have been visible");
				llGuideSmall.setVisibility(View.GONE);
				llGuideBig.setVisibility(View.VISIBLE);
				tvGuideActionBig.setVisibility(View.GONE);
			} else {
				FrameworkHelper.startViewWikiActivity(getActivity(), currentMapId, mapObject.getPoiId(), mapObject);
			}

		} else {
			llGuideSmall.setVisibility(View.GONE);
			llGuideBig.setVisibility(View.VISIBLE);
			try {
				if (MapProvider.getInstance().getAvailableMap(currentMapId).getWikiSizeLocalized() == 0) {
					tvGuideActionBig.setVisibility(View.GONE);
				}
			} catch (NotAvailableException nae) {
			}
		}
	}

	/**
	 * The checks run in this order: a download already running, then a wiki already available
	 * (open it), then no connection. Only after all of these pass does a dialog show the map name
	 * and the formatted wiki size, and a confirmation starts the download.
	 */
	private void onGuideDownloadClicked() {
		if (isWikiDownloading) {
			Toast.makeText(getActivity(), R.string.poi_wiki_download_toast_downloading_in_progress, Toast.LENGTH_SHORT).show();

		} else {
			if (MapProvider.getInstance().isWikiAvailable(currentMapId)) {
				GoogleAnalyticsTracking.event("button", "clicked", "ViewPoi.ReadMore", 0);

				if (!mapObject.getPoi().hasWikiBody()) {
					Logger.e("PoiDetailFragment.onClick", "missing wiki body for poi:" + mapObject.getPoiId() + " of map:" + currentMapId + ", this button should never have been visible");
				} else {
					FrameworkHelper.startViewWikiActivity(getActivity(), currentMapId, mapObject.getPoiId(), mapObject);
				}

			} else {
				GoogleAnalyticsTracking.event("button", "clicked", "ViewPoi.GetWikiPlus", 0);

				if (!DeviceHelper.isOnline(getActivity())) {
					Toast.makeText(getActivity(), getString(R.string.error_no_connection_toast), Toast.LENGTH_SHORT).show();
				} else {

					try {
						AvailableMap m = MapProvider.getInstance().getAvailableMap(currentMapId);
						Logger.i("onGuideDownloadClicked()", "size: " + m.getWikiSizeLocalized());

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(getString(R.string.poi_wiki_download_dialog_message,
								m.getIName(), StringHelper.formatFileSize(m.getWikiSizeLocalized())));
						builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startWikiDownload();
							}
						});
						builder.setNegativeButton(android.R.string.cancel, null);
						builder.create().show();

					} catch (NotAvailableException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The running-download and connection checks are repeated because time passes between opening
	 * the dialog and confirming it. The request asks for the wiki only and not the map. Completion
	 * comes back as the download-done broadcast handled by mReceiver.
	 */
	private void startWikiDownload() {
		if (isWikiDownloading) {
			Toast.makeText(getActivity(), R.string.poi_wiki_download_toast_downloading_in_progress, Toast.LENGTH_SHORT).show();

		} else {

			if (!DeviceHelper.isOnline(getActivity())) {
				Toast.makeText(getActivity(), getString(R.string.error_no_connection_toast), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), R.string.poi_wiki_download_toast_downloading, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(Const.BROADCAST_DOWNLOAD_MAP);
				intent.putExtra(Const.EXTRA_MAP_ID, currentMapId);
				intent.putExtra(Const.EXTRA_DOWNLOAD_MAP_LOAD_MAP, false);
				intent.putExtra(Const.EXTRA_DOWNLOAD_MAP_LOAD_WIKI, true);
				intent.putExtra(Const.EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_WIKI_ON_DEMAND);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
		}
	}

	private void onBookNowClicked() {
		Poi poi = mapObject.getPoi();

		// The three values are formatted with one decimal in the default locale, so a score of
		// 8.25 is sent as "8.3" where the locale uses a decimal point.
		LocalyticsListener.getInstance().tagEvent(Const.LOCALYTICS_EVENT_NAME_HOTEL_BOOKING_WEB, new String[]{
				Const.LOCALYTICS_EVENT_PARAM_NAME_HOTEL_BOOK_USER_RATING, String.format("%.1f", poi.getAddonEntry().getBooking_reviews_score()),
				Const.LOCALYTICS_EVENT_PARAM_NAME_HOTEL_BOOK_PRICE_FROM, String.format("%.1f", poi.getAddonEntry().getBooking_price_min()),
				Const.LOCALYTICS_EVENT_PARAM_NAME_HOTEL_BOOK_PRICE_TO,   String.format("%.1f", poi.getAddonEntry().getBooking_price_max())});

		AddonEntry addon = mapObject.getPoi().getAddonEntry();
		if (addon == null || addon.getBooking_url() == null) {
			Logger.e("PoiDetailFragment.book.onClick", "url or addon was null, addon:" + addon);
			return;
		}

		// The URL is made of the device's booking domain, "hotel/", the addon's booking path, the
		// postfix query and this label. It is opened through an ACTION_VIEW intent.
		String tablet = "Android_Phone";
		String url = getBookingDomain(getActivity())
                + CONF_URL_BOOKING_PREFIX
				+ addon.getBooking_url()
                + CONF_URL_BOOKING_POSTFIX
                + tablet;

		Logger.d("PoiDetailFragment.book.onClick",  "opening url:" + url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}

	private void showHotelStars(int stars) {
		// The cases fall through on purpose, with no break: a value of 3 lights stars three, two
		// and one. The switch lights nothing for values outside 1 to 5.
		switch (stars) {
		case 5:
			ivStar5.setImageResource(R.drawable.ic_poi_hotel_star_activ);
		case 4:
			ivStar4.setImageResource(R.drawable.ic_poi_hotel_star_activ);
		case 3:
			ivStar3.setImageResource(R.drawable.ic_poi_hotel_star_activ);
		case 2:
			ivStar2.setImageResource(R.drawable.ic_poi_hotel_star_activ);
		case 1:
			ivStar1.setImageResource(R.drawable.ic_poi_hotel_star_activ);
		}

		// All five star views become visible for any positive value. Star images that were not lit
		// keep the drawable they have from the layout.
		if (stars > 0) {
			ivStar1.setVisibility(View.VISIBLE);
			ivStar2.setVisibility(View.VISIBLE);
			ivStar3.setVisibility(View.VISIBLE);
			ivStar4.setVisibility(View.VISIBLE);
			ivStar5.setVisibility(View.VISIBLE);
		}
	}

	public void startPoiDetailImagePagerActivity() {
	}

	public static final String CONF_URL_BOOKING_PREFIX = "hotel/";
	public static final String CONF_URL_BOOKING_LISTPREFIX = "searchresults.html?aid=AFFILIATE_ID";
	private static final String CONF_URL_BOOKING_POSTFIX = "?aid=AFFILIATE_ID&label=";
	public static final String CONF_URL_BOOKING_DOMAIN_WEB = "http://www.booking.com/";
	public  static final String CONF_URL_BOOKING_DOMAIN_MOBILE = "http://m.booking.com/";

	/**
	 * Tablets get the desktop web domain, and every other device gets the mobile domain.
	 */
	public static String getBookingDomain(Context ctx) {
		return  (DeviceHelper.isTablet(ctx) ? CONF_URL_BOOKING_DOMAIN_WEB : CONF_URL_BOOKING_DOMAIN_MOBILE);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// The adapter is null until images arrive, so the indicator is only updated once a gallery
		// exists.
		if (mAdapter != null) {
			tvImageIndicatorCount.setText((position + 1) + "/" + mAdapter.getCount());
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onFloatingHeaderClick(View v) {
		// The header's selection at the moment of the click is used as the new saved state.
		// Deselecting the header also deselects every label chip, since labels cannot stay on an
		// unsaved object.
		onSaveClicked((boolean) v.isSelected());

		if (!v.isSelected()) {
			mFloatingLayout.setAllFloatingViewsSelected(false);
		}
	}

	@Override
	public void onFloatingViewClick(int index, View v) {
		if (v.isSelected()) {
			// If any label is selected then the save button needs to be selected too
			mFloatingLayout.setHeaderViewSelected(true);
		}

		// Stores the link between this map object and the clicked label as active or inactive,
		// matching the chip's selection.
		Label l = ((FloatingLayoutLabel) v).getData();
		l.setEnabled(v.isSelected());
		HubDb.insertOrUpdateMapObjectLabel(getActivity().getContentResolver(),
				mapObject.getId(), l.getId(), v.isSelected());
	}

	@Override
	public void onFloatingFooterClick(View v) {
		showAddLabelDialog();
	}

	/**
	 * The pager fades in and replaces the category image the first time this is called. The flag
	 * makes any later call a no-op.
	 */
	public void onFirstImageLoaded() {
		Logger.i("PoiDetailFragment.onFirstImageLoaded:");
		if (!isFirstImageLoaded) {
			rlPager.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in));
			rlPager.setVisibility(View.VISIBLE);
			mPager.setOnClickListener(this);
			ivCategoryImage.setVisibility(View.GONE);
			isFirstImageLoaded = true;
		}
	}

	@Override
	public void onAlphaChanged(float alpha) {
		// The action bar title and the status bar tint follow the same alpha as the fading header
		// background.
		tvActionBarTitle.setAlpha(alpha);
		getTintManager().setStatusBarAlpha(alpha);
	}
}
