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

import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.StatisticRow;
import com.wellaren.entity.forum.ForumAccount;
import com.wellaren.entity.forum.ForumStatistics;
import com.wellaren.service.UserSession.ApiResult;
import com.wellaren.util.AsyncLoader;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.roxutech.bricks.technic.journal.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {

	protected ApplicationContext appContext;
	private TextView emptyView;

	private CardViewNative statisticsCard;

	private AsyncLoader loadTask; 
	private ForumAccount module;
	protected long moduleId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is chosen by theme; only the exact string "DARK" selects the dark variant,
		// any other value gives the light one.
		if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
			View v = inflater.inflate(R.layout.forum_statistics_dark, null);
			return v;
		} else {
			View v = inflater.inflate(R.layout.forum_statistics_light, null);
			return v;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment must be created with an ARG_MODULE_ID argument; getArguments returns null
		// otherwise and this line throws.
		moduleId = this.getArguments().getLong("ARG_MODULE_ID");
		module = appContext.userSession.getAccount(moduleId);
		// Views are found through the activity, not the fragment view, so the ids must be unique
		// in the whole activity layout.
		statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
		statisticsCard.setVisibility(View.GONE);
		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);
		loadTask = new StatisticsLoader();
		loadTask.execute(new Void[0]);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);

		// Parsing ActionBarBgColor throws on a malformed colour string; the exception is logged
		// and the menu keeps the icon from its XML.
		try {
			MenuItem mi_refresh = menu.findItem(R.id.menu_refresh); 
			int styleColor = Color.parseColor(appContext.themeManager.theme.ActionBarBgColor);
			if (com.wellaren.common.ColorUtils.getContrastColor(styleColor) == Color.WHITE) {
				mi_refresh.setIcon(R.drawable.ic_refresh_white_24dp);
			} else {
				mi_refresh.setIcon(R.drawable.ic_refresh_black_24dp); 
			}
		} catch (Exception ex) {
			com.wellaren.common.ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.menu_refresh: {
			// A refresh starts only when no load exists or the last one has finished, so repeated
			// taps never run two loaders at once.
			if (loadTask == null || loadTask.status == com.wellaren.util.AsyncLoader.Status.FINISHED) {
				// REFRESH DATA 
				loadTask = new StatisticsLoader();
				loadTask.execute(new Void[0]);
			}
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 111 reloads unconditionally, without the finished check the refresh item
		// uses.
		if (requestCode == 111) {
			loadTask = new StatisticsLoader();
			loadTask.execute(new Void[0]);
		}
	}

	private final class StatisticsLoader extends AsyncLoader {
		@Override
		protected void onResult(Object result) {
			ApiResult<ForumStatistics> result2 = (ApiResult<ForumStatistics>) result;
			// The loader can finish after the fragment is detached; getString and getActivity
			// below need an attached fragment, so the result is dropped instead.
			if (!isAdded()) {
				return;
			}

			// A null result means fetchStatistics caught an exception; it is treated the same as a
			// failed reply, and a toast appears only when the reply carries a non-empty message.
			if (result2 != null && result2.success && result2.data != null) {
				// The default DecimalFormat uses the locale's grouping separator, so 12345 shows
				// as "12,345" in an English locale.
				DecimalFormat intFormat = new DecimalFormat();
				List<StatisticRow> items = new ArrayList<StatisticRow>();

				if (result2.data.totalThreads != null) {
					StatisticRow stat = new StatisticRow();
					stat.label = getString(R.string.total_threads);
					stat.value = intFormat.format(result2.data.totalThreads);
					items.add(stat);
				}

				if (result2.data.totalPosts != null) {
					StatisticRow stat = new StatisticRow();
					stat.label = getString(R.string.total_posts);
					stat.value = intFormat.format(result2.data.totalPosts);
					items.add(stat);
				}

				if (result2.data.totalMembers != null) {
					StatisticRow stat = new StatisticRow();
					stat.label = getString(R.string.total_members);
					stat.value = intFormat.format(result2.data.totalMembers);
					items.add(stat);
				}

				if (result2.data.activeMembers != null) {
					StatisticRow stat = new StatisticRow();
					stat.label = getString(R.string.active_members);
					stat.value = intFormat.format(result2.data.activeMembers);
					items.add(stat);
				}

				if (result2.data.totalOnline != null) {
					StatisticRow stat = new StatisticRow();
					stat.label = getString(R.string.total_online);
					stat.value = intFormat.format(result2.data.totalOnline);
					items.add(stat);
				}
				
				if (result2.data.guestOnline != null) {
					StatisticRow stat = new StatisticRow();
					stat.label = getString(R.string.guest_online);
					stat.value = intFormat.format(result2.data.guestOnline);
					items.add(stat);
				}

				// A successful reply where every statistic is null still counts as empty, so the
				// empty view shows rather than a card with no rows.
				if (items.size() > 0) {

					StatisticsCard card = new StatisticsCard(appContext);
					card.items = items;
					card.init();
					// The first load attaches the card; later loads (refresh or returning from
					// request 111) pass the new card to the existing view instead of setting it
					// again.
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
				statisticsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				if (result2 != null && result2.message != null &&result2.message.length() > 0) {
					Toast.makeText(getActivity(), result2.message, Toast.LENGTH_LONG).show();
				}
			}

			// Fade out the progress bar
			try {
				// getView can be null once the view is torn down; without the check the fade would
				// throw and be logged on every late result.
				if (getView() != null) {
					final ProgressBar progress = (ProgressBar)getView().findViewById(R.id.progress);
					Animation anim_2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					// The bar is hidden only when the fade ends, so it is not removed before the
					// animation plays.
					anim_2.setAnimationListener(new ProgressBarHider(progress)); 
					progress.startAnimation(anim_2); 
				}
			} catch (Exception ex) {
				com.wellaren.common.ErrorLogger.log(ex);
			}	
		}

		@Override
		protected Object runInBackground() {
			return fetchStatistics();
		}

		@Override
		protected void onStart() {
			try {
				// getView may be null here, and the resulting exception is caught and logged, so a
				// load still starts without a visible progress bar.
				final ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress); 
				progress.setVisibility(View.VISIBLE); 

			} catch (Exception ex) {
				com.wellaren.common.ErrorLogger.log(ex);
			}
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Any exception is logged and turned into null, which onPostExecute shows as the empty
		 * view.
		 */
		private ApiResult<ForumStatistics> fetchStatistics() {
			try {
				// The account config is loaded on demand before statistics are requested, on the
				// background thread, because getStatistics is called with only the module id.
				if (module.config == null) {
					appContext.userSession.loadConfig(moduleId);
				}
				return appContext.userSession.getStatistics(moduleId);
			} catch (Exception ex) {
				com.wellaren.common.ErrorLogger.log(ex);
				return null;
			}
		}

	}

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

	public final class StatisticsCard extends it.gmariotti.cardslib.library.prototypes.CardWithList {
		List<StatisticRow> items;
		private List<ListObject> rows;

		public StatisticsCard(Context context) {
			super(context);
		}

		@Override
		protected it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
			StatisticsHeaderCard header = new StatisticsHeaderCard(getContext());
			header.setTitle(getString(R.string.statistics));
			return header;
		}

		@Override
		protected void initCard() {
			setClickable(false);
		}

		@Override
		protected List<ListObject> initChildren() {
			// Init the list
			rows = new ArrayList<ListObject>();

			// Rows are rebuilt from items every time this runs, so items must be set before the
			// card is initialized.
			for (StatisticRow card : items) {
				StatisticsRowCard m_base = new StatisticsRowCard(this);
				m_base.label = card.label;
				m_base.value = card.value;
				m_base.iconResId = R.drawable.ic_view_list_grey600_18dp;

				rows.add(m_base);
			}

			return rows;
		}

		@Override
		public View setupChildView(ListObject card, View view) {
			TextView txtLabel = (TextView) view.findViewById(R.id.row_label);
			TextView txtValue = (TextView) view.findViewById(R.id.row_value);
			ImageView iconView = (ImageView) view.findViewById(android.support.v4.R.id.icon);

			StatisticsRowCard row = (StatisticsRowCard) card;

			txtLabel.setText(row.label);

			// Long values are shortened
			if (row.value.length() > 20) {
				txtValue.setText(row.value.substring(0, 19) + "...");
			} else {
				txtValue.setText(row.value);
			}

			iconView.setImageResource(row.iconResId);
			iconView.setColorFilter(Color.argb(200, 60, 178, 239));

			return view;
		}

		@Override
		public int getChildLayoutId() {
			// Row layouts follow the same "DARK" check as the fragment layout, so rows match the
			// page theme.
			if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}

		public final class StatisticsHeaderCard extends it.gmariotti.cardslib.library.internal.CardHeader {
			public String imageUrl;

			public StatisticsHeaderCard(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public void setupInnerViewElements(View view) {
				if (view == null) {
					return;
				}

				SimpleDraweeView icon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);

				if (icon != null) {
					// No path shown here sets imageUrl, so the header icon is hidden unless a
					// caller assigns one.
					if (TextUtils.isEmpty(imageUrl)) {
						icon.setVisibility(View.GONE);
					} else {
						try {
							Uri uri = Uri.parse(imageUrl);
							com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
									.setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).build());
							builder.setAutoPlayAnimations(false);

							icon.setController(builder
									.setOldController(icon.getController()).build());
						} catch (Exception ex) {
							com.wellaren.common.ErrorLogger.log(ex);
						}
					}
				}

				//Retrieve Title cardslib element...
				TextView title = (TextView) view.findViewById(R.id.card_header_title);
				if (title != null) {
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

			public StatisticsRowCard(it.gmariotti.cardslib.library.internal.Card parentCard) {
				super(parentCard);
				setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener() {
					@Override
					public void onItemClick(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject card) {
						// Show the full value
						StatisticsRowCard m_base = (StatisticsRowCard) card;
						// The row's value field holds the untruncated text, so the toast shows
						// what the row may have cut.
						Toast.makeText(appContext, m_base.value, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

	}
}
