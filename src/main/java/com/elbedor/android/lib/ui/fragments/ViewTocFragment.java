package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.ui.activities.ViewWikiActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.AbstractListSettingsFragment;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds a table of contents from article HTML passed in the host activity's intent. Picking an
 * entry returns its anchor as the activity result.
 */
public class ViewTocFragment extends AbstractListSettingsFragment {

	public final static String EXTRA_HTML = "html";
	public final static String EXTRA_WIKIENTRY_URI = "wikientry_uri";

	private String paramHtml;
	private String paramWikiUri;
	private List<TocHeadline> tocs;

	public class TocHeadline {
		private int level;
		private String title;
		private String url;

		public TocHeadline(String level, String title, String url) {
			// Depth is the count of dots plus one. For example, "2.3.1" gives level 3 and "4"
			// gives level 1. createDetails indents by level * 15, so "2.3.1" is indented 45.
			this.level = StringUtils.countMatches(level, ".") + 1;
			this.title = title;
			Logger.v("TocHeadline", "level:" + level + ", title:" + title + ", url:" + url);
			if (StringHelper.isNotEmpty(url)) {
				// An encoded '#' is decoded first so that encoded hrefs still yield an anchor.
				// Text after the first '#' is kept, so "/wiki/Foo#History" gives "History".
				// Without a '#', the whole url is kept.
				url = url.replace("%23", "#");
				if (url.contains("#")) {
					this.url = url.substring(url.indexOf("#") + 1);
				} else {
					Logger.e("TocHeadline", "invalid url in headline, no dash");
					this.url = url;
				}

			} else {
				Logger.e("TocHeadline", "invalid url in headline, empty");
				this.url = "";
			}
		}

		public int getLevel() {
			return level;
		}

		public String getTitle() {
			return title;
		}

		public String getUrl() {
			return url;
		}

	}

	public class TocDetail extends Detail {

		private String anchor;

		/**
		 * Create a new description with the specified label and indent
		 * 
		 * @param iconRes
		 *            Resource ID of the image to display as the icon
		 * @param labelRes
		 *            Resource ID of the label to display
		 * @param labelStr
		 *            A non-string label to display
		 * @param indent
		 *            The indent
		 */
		public TocDetail(int iconRes, int labelRes, String iconStr, String labelStr, int indent) {
			super(iconRes, labelRes, iconStr, labelStr, indent, null);
		}

		/**
		 * Create a new description with the specified label, indent and anchor
		 * 
		 * @param iconRes
		 *            Resource ID of the image to display as the icon
		 * @param labelRes
		 *            Resource ID of the label to display
		 * @param labelStr
		 *            A non-string label to display
		 * @param indent
		 *            The indent
		 * @param anchor
		 *            The anchor returned when the item is clicked
		 */
		public TocDetail(int iconRes, int labelRes, String iconStr, String labelStr, int indent, String anchor) {
			super(iconRes, labelRes, iconStr, labelStr, indent, null);
			this.anchor = anchor;
		}

		public String getAnchor() {
			return this.anchor;
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Read on attach because onCreate, which builds the list, needs paramHtml and runs after
		// attach.
		paramHtml = activity.getIntent().getStringExtra(EXTRA_HTML);
		paramWikiUri = activity.getIntent().getStringExtra(EXTRA_WIKIENTRY_URI);
	}

	@Override
	public void createDetails() {
		for (TocHeadline headline : tocs) {
			TocDetail detail = new TocDetail(0, 0, null, headline.getTitle(), headline.getLevel() * 15, headline.getUrl());
			this.settings.add(detail);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// tocs is assigned only here, so createDetails depends on this having run.
		this.generateToc(paramHtml);
	}

	private void generateToc(String html) {
		tocs = new Vector<TocHeadline>();

		if (StringHelper.isEmpty(html)) {
			Logger.e("ViewTocFragment.generateToc", "html was empty or null, wikiUrl:" + paramWikiUri);
			NotificationHelper.showError(R.string.error_no_toc, this.getActivity());
		} else {
			// Group 1 is the href, group 2 is the digits-and-dots number and group 3 is the text
			// up to the closing span. DOTALL lets entries span lines, and lazy quantifiers stop
			// each match at the nearest following tocnumber and toctext.
			Pattern pat = Pattern.compile("<a href=\"(.*?)\".*?class=\"tocnumber\">([\\d\\.]+).*?class=\"toctext\">(.*?)</span", Pattern.DOTALL);

			if (pat == null) {
				Logger.e("ViewTocFragment.generateToc", "pattern null, wikiUrl:" + paramWikiUri);
				NotificationHelper.showError(R.string.error_no_toc, this.getActivity());
			} else {
				Matcher matcher = pat.matcher(html);
				while (matcher.find()) {
					TocHeadline headline = new TocHeadline(matcher.group(2), matcher.group(3), matcher.group(1));
					tocs.add(headline);
				}

				// When there are no matches, tocs stays empty, so createDetails adds nothing and
				// only the error is shown.
				if (tocs.size() == 0) {
					Logger.e("ViewTocFragment.generateToc", "empty toc:" + paramWikiUri);
					NotificationHelper.showError(R.string.error_no_toc, this.getActivity());
				} else {
					Logger.d("ViewWikiFragment.TocProcessor.process", "processed " + tocs.size() + " headlines");
				}
			}
		}
	}

	@Override
	public void handleItemClick(Detail detail, Boolean checked) {
		// The cast holds because createDetails adds only TocDetail items.
		TocDetail tocDetail = (TocDetail) detail;
		Intent data = new Intent();
		Bundle bundle = new Bundle();
		// The caller reads the chosen anchor under EXTRA_WIKI_ANCHOR. The anchor may be an empty
		// string when the headline had no url.
		bundle.putString(ViewWikiActivity.EXTRA_WIKI_ANCHOR, tocDetail.getAnchor());
		data.putExtras(bundle);
		this.getActivity().setResult(Activity.RESULT_OK, data);
		this.getActivity().finish();
	}
}
