/*
 * Shows a forum module's statistics as rows in a single list card, fetched through a loader task.
 * onActivityCreated reads the module id argument, looks up the account, hides both the card and
 * the empty view, and starts a StatisticsLoader; the refresh menu item and an activity result with
 * request code 111 start new ones. The loader's result becomes one row per count that is present,
 * then either the card or the empty view is shown and the progress bar fades out. A theme
 * background value of "DARK" selects the dark layouts and title colours throughout.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.common.ColorUtils;
import com.wellaren.common.ErrorLogger;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.StatisticRow;
import com.wellaren.entity.forum.ForumAccount;
import com.wellaren.entity.forum.ForumStatistics;
import com.wellaren.service.UserSession.ApiResult;
import com.wellaren.util.AsyncLoader;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.roxutech.bricks.technic.journal.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {

	/**
	 * Set in onCreate; onCreateView and the loader read the theme and session through it.
	 */
	protected ApplicationContext appContext;
	private TextView emptyView;

	private CardViewNative statisticsCard;

	/**
	 * Holds the most recent loader; the refresh menu item only replaces it once it is null or
	 * FINISHED.
	 */
	private AsyncLoader loadTask; 
	private ForumAccount account;
	/**
	 * Read from the "ARG_MODULE_ID" argument; Bundle.getLong yields 0 when the key is absent.
	 */
	protected long moduleId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the refresh item never appears.
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Exact string match, so any value other than "DARK" falls through to the light layout.
		if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
			return inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_statistics_light, null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		moduleId = this.getArguments().getLong("ARG_MODULE_ID");
		account = appContext.userSession.getAccount(moduleId);
		// Looked up through the activity, so these ids must resolve in its hierarchy once this
		// fragment's layout is attached.
		statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
		// Both start hidden; onResult decides which one becomes visible.
		statisticsCard.setVisibility(View.GONE);
		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);
		loadTask = new StatisticsLoader();
		loadTask.execute();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);

		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh); 
			// Color.parseColor throws on an unparseable string; the catch below then leaves the
			// icon declared in the menu XML.
			int styleColor = Color.parseColor(appContext.themeManager.theme.ActionBarBgColor);
			// A white contrast colour means the bar is dark, so the white icon is used.
			if (ColorUtils.getContrastColor(styleColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
			} else {
				refreshItem.setIcon(R.drawable.ic_refresh_black_24dp); 
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.menu_refresh: {
			// Taps made while a load is still running are ignored rather than starting a second
			// loader.
			if (loadTask == null || loadTask.status == AsyncLoader.Status.FINISHED) {
				// REFRESH DATA 
				loadTask = new StatisticsLoader();
				loadTask.execute();
			}
			break;
		}
		}
		// The refresh tap is still passed to super, so it is not reported as consumed here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reloads for request code 111 whatever the result code is.
		if (requestCode == 111) {
			loadTask = new StatisticsLoader();
			loadTask.execute();
		}
	}

	private final class StatisticsLoader extends AsyncLoader {
		@Override
		protected void onResult(Object result) {
			// Unchecked cast; it is null when fetchStatistics caught an exception.
			ApiResult<ForumStatistics> reply = (ApiResult<ForumStatistics>) result;
			// The fragment may have been detached by the time the result arrives, and getString
			// would then throw.
			if (!isAdded()) {
				return;
			}

			if (reply != null && reply.success && reply.data != null) {
				// Default-locale grouping; in a US locale, 12345 becomes "12,345".
				DecimalFormat intFormat = new DecimalFormat();
				List<StatisticRow> items = new ArrayList<StatisticRow>();

				// Each count is optional: a null count adds no row, and rows keep this fixed
				// order.
				if (reply.data.totalThreads != null) {
					StatisticRow stat = new StatisticRow();
					stat.label = getString(R.string.total_threads);
					stat.value = intFormat.format(reply.data.totalThreads);
					items.add(stat);
				}

				if (reply.data.totalPosts != null) {
					StatisticRow stat = new StatisticRow();
					stat.label = getString(R.string.total_posts);
					stat.value = intFormat.format(reply.data.totalPosts);
					items.add(stat);
				}

				if (reply.data.totalMembers != null) {
					StatisticRow stat = new StatisticRow();
					stat.label = getString(R.string.total_members);
					stat.value = intFormat.format(reply.data.totalMembers);
					items.add(stat);
				}

				if (reply.data.activeMembers != null) {
					StatisticRow stat = new StatisticRow();
					stat.label = getString(R.string.active_members);
					stat.value = intFormat.format(reply.data.activeMembers);
					items.add(stat);
				}

				if (reply.data.totalOnline != null) {
					StatisticRow stat = new StatisticRow();
					stat.label = getString(R.string.total_online);
					stat.value = intFormat.format(reply.data.totalOnline);
					items.add(stat);
				}
				
				if (reply.data.guestOnline != null) {
					StatisticRow stat = new StatisticRow();
					stat.label = getString(R.string.guest_online);
					stat.value = intFormat.format(reply.data.guestOnline);
					items.add(stat);
				}

				// A successful reply whose six counts are all null still ends on the empty view.
				if (items.size() > 0) {

					StatisticsCard card = new StatisticsCard(appContext);
					card.items = items;
					card.init();
					// The first load attaches a card; later reloads swap in the freshly built one.
					if (statisticsCard.getCard() == null) {
						statisticsCard.setCard(card);
					} else {
						statisticsCard.replaceCard(card);
					}

					statisticsCard.setVisibility(View.VISIBLE);

					emptyView.setVisibility(View.GONE);
				} else {
					statisticsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}		
			} else {
				// Failure path: a null reply, an unsuccessful reply, or one without data.
				statisticsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				// The server message is only shown when it is non-empty.
				if (reply != null && reply.message != null &&reply.message.length() > 0) {
					Toast.makeText(getActivity(), reply.message, Toast.LENGTH_LONG).show();
				}
			}

			// Fade out the progress bar
			try {
				// The view may already be gone, in which case no fade is started.
				if (getView() != null) {
					final ProgressBar progress = (ProgressBar)getView().findViewById(R.id.progress);
					Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					// The animation alone does not change visibility, so the listener hides the
					// bar once the fade ends.
					anim.setAnimationListener(new ProgressBarHider(progress)); 
					progress.startAnimation(anim); 
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}	
		}

		@Override
		protected Object runInBackground() {
			// Whatever this returns is handed to onResult.
			return fetchStatistics();
		}

		@Override
		protected void onStart() {
			try {
				// If getView() is null this throws; the exception is logged and the load goes on
				// without a visible spinner.
				final ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress); 
				progress.setVisibility(View.VISIBLE); 

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Any exception is logged and turned into null, which onResult shows as the empty
		 * view.
		 */
		private ApiResult<ForumStatistics> fetchStatistics() {
			try {
				// Config is loaded on demand, only when the account has none, before statistics
				// are requested.
				if (account.config == null) {
					appContext.userSession.loadConfig(moduleId);
				}
				return appContext.userSession.getStatistics(moduleId);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return null;
			}
		}

	}

	/**
	 * Hides the given progress bar when the fade-out animation ends; start and repeat are ignored.
	 */
	final class ProgressBarHider implements Animation.AnimationListener { 

		private ProgressBar progressBar;

		public ProgressBarHider(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		public void onAnimationStart(Animation animation) {

		}

		public void onAnimationRepeat(Animation animation) {

		}

		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}
	} 

	/**
	 * items must be assigned before init(), because initChildren iterates over it.
	 */
	public final class StatisticsCard extends CardWithList {
		List<StatisticRow> items;
		private List<ListObject> rows;

		public StatisticsCard(Context context) {
			super(context);
		}

		@Override
		protected CardHeader initCardHeader() {
			StatisticsHeaderCard header = new StatisticsHeaderCard(getContext());
			header.setTitle(getString(R.string.statistics));
			return header;
		}

		@Override
		protected void initCard() {
			// The card itself does not respond to taps; each row has its own click listener.
			setClickable(false);
		}

		@Override
		protected List<ListObject> initChildren() {
			// Init the list
			rows = new ArrayList<ListObject>();

			for (StatisticRow item : items) {
				StatisticsRowCard row = new StatisticsRowCard(this);
				row.label = item.label;
				row.value = item.value;
				// Every row gets the same icon; only label and value differ.
				row.iconResId = R.drawable.ic_view_list_grey600_18dp;

				rows.add(row);
			}

			return rows;
		}

		@Override
		public View setupChildView(ListObject cardRow, View view) {
			TextView txtLabel = (TextView) view.findViewById(R.id.row_label);
			TextView txtValue = (TextView) view.findViewById(R.id.row_value);
			// The icon view id comes from the support library's resources, not the app's.
			ImageView iconView = (ImageView) view.findViewById(android.support.v4.R.id.icon);

			StatisticsRowCard row = (StatisticsRowCard) cardRow;

			txtLabel.setText(row.label);

			// Long values are shortened
			if (row.value.length() > 20) {
				txtValue.setText(row.value.substring(0, 19) + "...");
			} else {
				txtValue.setText(row.value);
			}

			iconView.setImageResource(row.iconResId);
			// Every row icon is tinted with the same partly transparent blue (alpha 200).
			iconView.setColorFilter(Color.argb(200, 60, 178, 239));

			return view;
		}

		@Override
		public int getChildLayoutId() {
			// Row layout follows the same "DARK" check as the fragment layout.
			if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}

		public final class StatisticsHeaderCard extends CardHeader {
			/**
			 * A null or empty value hides the header icon instead of loading an image.
			 */
			public String imageUrl;

			public StatisticsHeaderCard(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public void setupInnerViewElements(View view) {
				// Without an inflated view there is nothing to bind.
				if (view == null) {
					return;
				}

				SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);

				if (icon != null) {
					if (TextUtils.isEmpty(imageUrl)) {
						icon.setVisibility(View.GONE);
					} else {
						try {
							Uri uri = Uri.parse(imageUrl);
							PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
									.setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).build());
							// Animated images stay on their first frame.
							builder.setAutoPlayAnimations(false);

							icon.setController(builder
									.setOldController(icon.getController()).build());
						} catch (Exception ex) {
							// A bad URI or pipeline error is logged; the title below is still
							// bound.
							ErrorLogger.log(ex);
						}
					}
				}

				//Retrieve Title cardslib element...
				TextView title = (TextView) view.findViewById(R.id.card_header_title);
				if (title != null) {
					// mTitle is the value given to setTitle in initCardHeader.
					title.setText(mTitle);
					if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
						title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					} else {
						title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}

		public final class StatisticsRowCard extends DefaultListObject {
			public String value;
			public String label;
			public int iconResId;

			/**
			 * Tapping a row shows its untruncated value in a long toast, using the application
			 * context.
			 */
			public StatisticsRowCard(Card parentCard) {
				super(parentCard);
				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(ListObject cardRow) {
						// Show the full value
						StatisticsRowCard row = (StatisticsRowCard) cardRow;
						Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

	}
}
