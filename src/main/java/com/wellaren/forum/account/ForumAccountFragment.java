/*
 * Shows a forum account page as two cards: an account card whose rows depend on sign-in state and
 * permissions, and a forum card with people and statistics entries. onActivityCreated reads the
 * module id argument, takes the account from the shared user session, hides both cards and starts
 * LoadCardsTask. That task loads the forum and user when missing, logging in with stored
 * credentials if the session is not valid, then builds fresh cards and fades out the progress bar.
 * Row clicks start activities keyed by the module id, or, for sign out, clear the user and stored
 * credentials and run SignOutTask. The options menu offers search and refresh, and refresh reruns
 * the loader only when no load is running.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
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

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.ForumAccount;
import com.wellaren.web.BaseFragment;
import com.wellaren.common.ColorUtils;
import com.wellaren.common.ErrorLogger;
import com.wellaren.util.AsyncLoader;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.roxutech.bricks.technic.journal.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the search view listeners so the action-bar search set up in onCreateOptionsMenu
 * reports to this fragment; the empty public constructor is what the framework uses to re-create
 * the fragment.
 */
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener  {
	/**
	 * Read from the ARG_MODULE_ID argument in onActivityCreated and put into every intent this
	 * fragment builds; it is 0 until then.
	 */
	protected long moduleId;
	/**
	 * Shared by the loader, both cards and the click handlers; the cards read its sign-in state
	 * and forum flags each time they build rows, so rebuilt cards reflect whatever the loader or
	 * sign-out left on it.
	 */
	private ForumAccount account;

	/**
	 * Both cards stay hidden until the first loader result, so the user never sees them empty.
	 */
	private CardViewNative accountCard;
	private CardViewNative forumCard;

	/**
	 * Application context from onCreate; intents are started from it, which is why most of them
	 * add FLAG_ACTIVITY_NEW_TASK, needed when starting an activity from outside an activity.
	 */
	protected ApplicationContext appContext;
	/**
	 * Set in onCreateOptionsMenu; onQueryTextSubmit collapses it after launching a search.
	 */
	protected MenuItem searchItem = null;

	/**
	 * Kept so the refresh item can check whether a load is still running before starting another.
	 */
	private LoadCardsTask loadTask;
	private SearchView searchView;

	public ForumAccountFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the framework would not call onCreateOptionsMenu for this fragment.
		this.setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only the exact string DARK selects the dark layout; any other theme value falls through
		// to the light one.
		if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
			return inflater.inflate(R.layout.forum_account_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_account_light, null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The creator must supply this argument; if the key is missing Bundle.getLong returns 0
		// and the session lookup below uses that.
		moduleId = this.getArguments().getLong("ARG_MODULE_ID");
		this.account = appContext.userSession.getAccount(moduleId);

		// The cards are found through the activity rather than this fragment's view, so the ids
		// must be unique in the host's hierarchy.
		accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
		accountCard.setVisibility(View.GONE);
		
		forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
		forumCard.setVisibility(View.GONE);

		// A new loader runs each time the activity is created, so every re-creation reloads and
		// rebuilds the cards.
		loadTask = new LoadCardsTask();
		loadTask.execute();
	}

	/**
	 * Loads the data both cards depend on, then rebuilds them. onResult does not read its
	 * argument, so the cards are rebuilt whether loading succeeded or not.
	 */
	private final class LoadCardsTask extends AsyncLoader {

		@Override
		protected Object runInBackground() {
			return loadAccountData();
		}

		/**
		 * Order matters: the forum is loaded first, then the user. For a fresh start with neither
		 * loaded and no valid session it calls loadForum, reads the stored user name and password,
		 * logs in and calls loadUser, returning true; any exception along the way is logged and
		 * gives false.
		 */
		private Boolean loadAccountData() {
			try {
				if (account.forum == null) {
					appContext.userSession.loadForum(moduleId);
				}
				
				if (account.user == null) {
					// Login runs only without a valid session, so stored credentials are read only
					// when needed.
					if (!appContext.userSession.hasValidSession()) {
						String username = appContext.credentialStore.getUserName(account);
						String password = appContext.credentialStore.getPassword(account);
						appContext.userSession.login(username, password);
					}
					appContext.userSession.loadUser(moduleId);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
				return false;
			}
			return true;
		}

		@Override
		protected void onStart() {
			// getView can be null if the view is not created yet; the resulting exception is
			// logged instead of stopping the load.
			try {
				ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				progressBar.setVisibility(ProgressBar.VISIBLE);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		@Override
		protected void onResult(Object result) {
			// The fragment may have been detached while loading; building cards calls getString,
			// which needs an attached fragment.
			if (!isAdded()) {
				return;
			}
			// A new card is built each time so its header and rows reflect the account state after
			// loading.
			ForumAccountCard forumAccountCard = new ForumAccountCard(appContext);
			forumAccountCard.init();
			// setCard is used on first load and replaceCard on later reloads, from refresh or
			// request code 111.
			if (accountCard.getCard() == null) {
				accountCard.setCard(forumAccountCard);
			} else {
				accountCard.replaceCard(forumAccountCard);
			}
			accountCard.setVisibility(View.VISIBLE);
			
			ForumCard newForumCard = new ForumCard(appContext);
			newForumCard.init();
			if (ForumAccountFragment.this.forumCard.getCard() == null) {
				ForumAccountFragment.this.forumCard.setCard(newForumCard);
			} else {
				ForumAccountFragment.this.forumCard.replaceCard(newForumCard);
			}
			ForumAccountFragment.this.forumCard.setVisibility(View.VISIBLE);
			
			try {
				// The fade-out does not hide the bar by itself; ProgressFadeListener sets it to
				// GONE when the animation ends.
				if (getView() != null) {
					ProgressBar loadingProgressBar = (ProgressBar) getView().findViewById(R.id.progress);
					Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					anim.setAnimationListener(new ProgressFadeListener(loadingProgressBar));
					loadingProgressBar.startAnimation(anim);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}

		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Restores the stored session for this module and then sets the session token and secret to
	 * null; its onResult only checks attachment.
	 */
	private final class SignOutTask extends AsyncLoader {
		private boolean hasSession;

		@Override
		protected Object runInBackground() {
			hasSession = appContext.userSession.restoreSession(moduleId);
			appContext.userSession.sessionToken = null;
			appContext.userSession.sessionSecret = null;
			return null;
		}

		@Override
		protected void onStart() {

		}

		@Override
		protected void onResult(Object result) {
			try {
				if (!isAdded()) {
					return;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Account card: the header shows the user's name and avatar when signed in, and initChildren
	 * picks rows from sign-in state and the account's permissions.
	 */
	public final class ForumAccountCard extends CardWithList {
		List<ListObject> rows;

		public ForumAccountCard(Context context) {
			super(context);
		}

		@Override
		protected CardHeader initCardHeader() {
			ForumAccountHeader header = new ForumAccountHeader(getContext());
			// A signed-in user with an empty name still gets the generic account title; an empty
			// avatarUrl makes the header fall back to the theme's default avatar.
			if (account.isSignedIn() && !TextUtils.isEmpty(account.user.name)) {
				header.setTitle(account.user.name);
				header.avatarUrl = account.user.avatarUrl;
			} else {
				header.setTitle(getString(R.string.account));	
			}
			
			return header;
		}

		@Override
		protected void initCard() {
			// The card itself takes no clicks; each row carries its own listener.
			setClickable(false);
		}

		@Override
		protected List<ListObject> initChildren() {
			// Rebuilt on every init, so rows follow the current account state.
			this.rows = new ArrayList<ListObject>();

			// Rows come out in a fixed order. Signed out: sign in, then sign up if the forum
			// allows it. Signed in: messages, conversations, profile, sign out. Example: a
			// signed-in user who can message but not converse gets messages, profile and sign out.
			if (!account.isSignedIn()) {
				ForumAccountRow row = new ForumAccountRow(ForumAccountCard.this);
				row.label = getString(R.string.sign_in);
				row.action = "SIGNIN";
				row.iconRes = R.drawable.ic_person_grey600_18dp;
				rows.add(row);
			}
			
			// Sign up needs the forum loaded and signUpEnabled equal to exactly "1"; a null forum,
			// for example after a failed load, hides the row.
			if (!account.isSignedIn() && account.forum != null
					&& account.forum.signUpEnabled != null && account.forum.signUpEnabled.equals("1")) {
				ForumAccountRow row = new ForumAccountRow(ForumAccountCard.this);
				row.label = getString(R.string.sign_up);
				row.action = "SIGNUP";
				row.iconRes = R.drawable.ic_person_grey600_18dp;
				rows.add(row);
			}

			if (account.isSignedIn() && account.canMessage()) {
				ForumAccountRow row = new ForumAccountRow(ForumAccountCard.this);
				row.label = getString(R.string.messages);
				row.action = "MESSAGE";
				row.iconRes = R.drawable.ic_message_grey600_18dp;
				rows.add(row);
			}

			if (account.isSignedIn() && account.canConverse()) {
				ForumAccountRow row = new ForumAccountRow(ForumAccountCard.this);
				row.label = getString(R.string.conversations);
				row.action = "CONVERSATION";
				row.iconRes = R.drawable.ic_message_grey600_18dp;
				rows.add(row);
			}

			if (account.isSignedIn()) {
				ForumAccountRow row = new ForumAccountRow(ForumAccountCard.this);
				row.label = getString(R.string.profile);
				row.action = "PROFILE";
				row.iconRes = R.drawable.ic_account_circle_grey600_48dp;
				rows.add(row);
			}
			
			if (account.isSignedIn()) {
				ForumAccountRow row = new ForumAccountRow(ForumAccountCard.this);
				row.label = getString(R.string.sign_out);
				row.action = "SIGNOUT";
				row.iconRes = R.drawable.ic_person_grey600_18dp;
				rows.add(row);
			}

			return rows;
		}

		@Override
		public View setupChildView(ListObject cardRow, View view) {
			TextView textLabel = (TextView) view
					.findViewById(R.id.row_label);
			TextView textValue = (TextView) view
					.findViewById(R.id.row_value);
			ImageView icon = (ImageView) view
					.findViewById(android.support.v4.R.id.icon);

			// The cast holds because initChildren adds only ForumAccountRow objects.
			ForumAccountRow row = ((ForumAccountRow) cardRow);
			textLabel.setText(row.label);
			textValue.setText(row.value);
			icon.setImageResource(row.iconRes);
			// Every row icon gets the same fixed tint as the forum card rows, whatever the theme.
			icon.setColorFilter(Color.argb(200, 60, 178, 239));
			return view;
		}

		@Override
		public int getChildLayoutId() {
			// The row layout follows the same DARK string check as the fragment layout.
			if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}

		/**
		 * avatarUrl is set by initCardHeader before the header view is set up, and
		 * setupInnerViewElements reads it to choose the image.
		 */
		public final class ForumAccountHeader extends CardHeader {
			public String avatarUrl;

			public ForumAccountHeader(Context context) {
				super(context,
						R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(View view) {
				if (view != null) {

					SimpleDraweeView icon = (SimpleDraweeView) view
							.findViewById(R.id.card_header_ico);
					if (icon != null) {
						try {
							// An empty URL loads the theme's default avatar drawable through a
							// resource URI; otherwise the URL is parsed. Passing the old
							// controller lets Fresco reuse it when the header is redrawn, and any
							// failure is logged while the title is still set.
							if (TextUtils.isEmpty(avatarUrl)) {
								// Set default avatar
								if (appContext.themeManager.theme.PrimaryBgColor
										.equals("DARK")) {
									DraweeController controller = Fresco
											.newDraweeControllerBuilder()
											.setOldController(icon.getController())
											.setImageRequest(
													ImageRequestBuilder
															.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_dark))
															.build()).setAutoPlayAnimations(false)
											.build();
									icon.setController(controller);
								} else {
									DraweeController controller = Fresco
											.newDraweeControllerBuilder()
											.setOldController(icon.getController())
											.setImageRequest(
													ImageRequestBuilder
															.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_light))
															.build()).setAutoPlayAnimations(false)
											.build();
									icon.setController(controller);
								}
							} else {
								// Set user avatar
								DraweeController controller = Fresco
										.newDraweeControllerBuilder()
										.setOldController(icon.getController())
										.setImageRequest(
												ImageRequestBuilder
														.newBuilderWithSource(Uri.parse(avatarUrl))
														.build()).setAutoPlayAnimations(false)
										.build();
								icon.setController(controller);
							}

						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}

					TextView title = (TextView) view
							.findViewById(R.id.card_header_title);
					if (title != null) {
						// mTitle is the value given to setTitle in initCardHeader; its colour
						// follows the theme.
						title.setText(mTitle);
						if (appContext.themeManager.theme.PrimaryBgColor
								.equals("DARK")) {
							title.setTextColor(appContext.getResources()
									.getColor(R.color.theme_dark_title));
						} else {
							title.setTextColor(appContext.getResources()
									.getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		/**
		 * Each row installs its own click listener, which receives the clicked row and dispatches
		 * on its action string.
		 */
		public final class ForumAccountRow extends DefaultListObject {
			public String label;
			public String value;
			public int iconRes;
			public String action;

			public ForumAccountRow(Card parent) {
				super(parent);

				this.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(ListObject cardRow) {
						
						ForumAccountRow row = (ForumAccountRow) cardRow;

						// Each branch compares against the same action strings initChildren
						// assigns; an action with no branch does nothing.
						if (row.action.equals("MESSAGE")) {
							Intent intent = new Intent(appContext,
									ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							appContext.startActivity(intent);
						} else if (row.action.equals("CONVERSATION")) {
							Intent intent = new Intent(appContext,
									ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							appContext.startActivity(intent);
						} else if (row.action.equals("SETTINGS")) {
							Intent intent = new Intent(appContext,
									ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							appContext.startActivity(intent);
						} else if (row.action.equals("PROFILE")) {
							// Profile opens only while still signed in, passing the user's name
							// and id along with the module id.
							if (account.isSignedIn()) {
								Intent intent = new Intent(appContext,
										ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra("ARG_USER_NAME", account.user.name);
								intent.putExtra("ARG_USER_ID", account.user.id);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								appContext.startActivity(intent);
								return;
							}
						} else if (row.action.equals("SIGNIN")) {
							Intent intent = new Intent(appContext,
									ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 3);
						} else if (row.action.equals("SIGNUP")) {
							Intent intent = new Intent(appContext, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 7);
						} else if (row.action.equals("SIGNOUT")) {
							// A confirmation dialog guards sign out. Yes clears account.user and
							// the stored user name and password, starts SignOutTask and asks the
							// host to refresh its menu, so the host must be a MainActivity; No
							// just dismisses. The cards are not rebuilt on this path.
							new AlertDialog.Builder(getActivity())
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(getString(R.string.sign_out_prompt))
									.setPositiveButton(getString(R.string.yes),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													account.user = null;
													appContext.credentialStore.setUserName(account, null);
													appContext.credentialStore.setPassword(account, null);
													new SignOutTask()
															.execute();
													
													((MainActivity) getActivity()).refreshMenu();
												}

											}).setNegativeButton(getString(R.string.no), null)
									.show();
						} else if (row.action.equals("PEOPLE")) {
							Intent intent = new Intent(appContext,
									ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							appContext.startActivity(intent);
						}

					}
				});
			}

		}
	}

	// menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The search item is shown only when the account can search or is signed in and the host
		// is a MainActivity; otherwise it is hidden and the refresh icon keeps its default.
		inflater.inflate(R.menu.forum_browse_option_menu, menu);

		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			searchItem = menu.findItem(R.id.menu_search);

			if ((account.canSearch() || account.isSignedIn()) && getActivity() instanceof MainActivity) {
				searchItem.setVisible(true);
				searchView = (SearchView) searchItem.getActionView();
				try {
					searchView.setIconifiedByDefault(true);
					searchView.setQueryHint(getString(R.string.search_hint));
					SearchableInfo info;
					SearchManager searchManager = (SearchManager) appContext
							.getSystemService(Context.SEARCH_SERVICE);

					// Setup Search Info only if Searchmanager is Available
					if (searchManager != null) {
						// The searchable configuration comes from the host activity's component,
						// not from this fragment.
						info = searchManager.getSearchableInfo(getActivity()
								.getComponentName());
						searchView.setSearchableInfo(info);
					}
					// The listeners are attached only in this branch, after searchItem has been
					// set, so onQueryTextSubmit can use searchItem.
					searchView.setOnQueryTextListener(this);
					searchView.setOnCloseListener(this);
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}

				// Icons follow the contrast colour of the action bar background: a white contrast
				// gives white icons, anything else black. An unparsable colour string makes
				// parseColor throw, which the outer catch logs, leaving the icons unchanged.
				int contrast = ColorUtils.getContrastColor(Color
						.parseColor(appContext.themeManager.theme.ActionBarBgColor));
				if (contrast == Color.WHITE) {
					refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
					searchItem.setIcon(R.drawable.ic_search_white_24dp);
				} else {
					refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
					searchItem.setIcon(R.drawable.ic_search_black_24dp);
				}
			} else {
				searchItem.setVisible(false);
			}
        } catch (Exception ex) {
        	ErrorLogger.log(ex);
        } 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reload only when no load is running
		if (item.getItemId() == R.id.menu_refresh
				&& (loadTask == null || loadTask.status == AsyncLoader.Status.FINISHED)) {
			loadTask = new LoadCardsTask();
			loadTask.execute();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves text changes to the search view's default handling.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The query goes to a separate search activity together with the module id; collapsing the
		// item afterwards returns the action bar to its normal state.
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(intent);
		searchItem.collapseActionView();
		return true;
	}
	
	@Override
	public boolean onClose() {
		// Returning false keeps the search view's default close behaviour of clearing the query
		// and iconifying.
		return false;
	}

	/**
	 * A view animation only changes how the bar is drawn, not its visibility, so this listener
	 * sets it to GONE once the fade-out ends.
	 */
	final class ProgressFadeListener implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public ProgressFadeListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(ProgressBar.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Only request code 111 triggers a reload here. The sign-in and sign-up rows start their
	 * activities through the host activity with codes 3 and 7, so those results reach the host:
	 * MainActivity shows this page again after a sign-in.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == 111) {
	    	loadTask = new LoadCardsTask();
			loadTask.execute();
	    }
	}	
	
	/**
	 * Forum card: a title-only header and one or two rows, people and statistics.
	 */
	public final class ForumCard extends CardWithList {
		List<ListObject> rows;

		public ForumCard(Context context) {
			super(context);
		}

		@Override
		protected CardHeader initCardHeader() {
			ForumCardHeader header = new ForumCardHeader(getContext());
			header.setTitle(getString(R.string.forum));
			return header;
		}

		@Override
		protected void initCard() {
			setClickable(false);
		}

		@Override
		protected List<ListObject> initChildren() {
			this.rows = new ArrayList<ListObject>();

			// People needs the forum loaded and the account online, plus either peopleVisible
			// equal to "1" or a signed-in user. Example: signed out with peopleVisible "0", or
			// signed in but offline, gives only the statistics row.
			boolean hasPeoples = (account.forum != null && !account.isOffline() 
				&& ((account.forum.peopleVisible != null && account.forum.peopleVisible.equals("1")) || (account.isSignedIn())));
			if (hasPeoples)
			{
				ForumCardRow row = new ForumCardRow(ForumCard.this);
				row.label = getString(R.string.people);
				row.action = "PEOPLE";
				row.iconRes = R.drawable.ic_group_grey600_48dp;
				rows.add(row);
			}

			// Statistics is added unconditionally, so the card has at least one row.
			ForumCardRow row = new ForumCardRow(ForumCard.this);
			row.label = getString(R.string.statistics);
			row.action = "STATISTICS";
			row.iconRes = R.drawable.ic_view_list_grey600_18dp;
			rows.add(row);

			return rows;
		}

		@Override
		public View setupChildView(ListObject cardRow, View view) {
			TextView textLabel = (TextView) view
					.findViewById(R.id.row_label);
			TextView textValue = (TextView) view
					.findViewById(R.id.row_value);
			ImageView icon = (ImageView) view
					.findViewById(android.support.v4.R.id.icon);

			// The cast holds because initChildren adds only ForumCardRow objects.
			ForumCardRow row = ((ForumCardRow) cardRow);
			textLabel.setText(row.label);
			textValue.setText(row.value);
			icon.setImageResource(row.iconRes);
			icon.setColorFilter(Color.argb(200, 60, 178, 239));
			return view;
		}

		@Override
		public int getChildLayoutId() {
			if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}

		/**
		 * With an empty avatarUrl the icon view is hidden; initCardHeader sets only the title, so
		 * this header shows no image.
		 */
		public final class ForumCardHeader extends CardHeader {
			public String avatarUrl;

			public ForumCardHeader(Context context) {
				super(context,
						R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(View view) {
				if (view != null) {

					SimpleDraweeView icon = (SimpleDraweeView) view
							.findViewById(R.id.card_header_ico);
					if (icon != null) {
						try {
							if (TextUtils.isEmpty(avatarUrl)) {
								// Icon gone
								icon.setVisibility(View.GONE);
							} else {
								// Set user avatar
								DraweeController controller = Fresco
										.newDraweeControllerBuilder()
										.setOldController(icon.getController())
										.setImageRequest(
												ImageRequestBuilder
														.newBuilderWithSource(Uri.parse(avatarUrl))
														.build()).setAutoPlayAnimations(false)
										.build();
								icon.setController(controller);
							}

						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}

					TextView title = (TextView) view
							.findViewById(R.id.card_header_title);
					if (title != null) {
						title.setText(mTitle);
						if (appContext.themeManager.theme.PrimaryBgColor
								.equals("DARK")) {
							title.setTextColor(appContext.getResources()
									.getColor(R.color.theme_dark_title));
						} else {
							title.setTextColor(appContext.getResources()
									.getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		/**
		 * Row clicks dispatch on the action string; STATISTICS and PEOPLE each start their
		 * activity with the module id.
		 */
		public final class ForumCardRow extends DefaultListObject {
			public String label;
			public String value;
			public int iconRes;
			public String action;

			public ForumCardRow(Card parent) {
				super(parent);

				this.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(ListObject cardRow) {
						
						ForumCardRow row = (ForumCardRow) cardRow;

						 if (row.action.equals("STATISTICS")) {
							Intent intent = new Intent(appContext,
									ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							appContext.startActivity(intent);
						 } else if (row.action.equals("PEOPLE")) {
								Intent intent = new Intent(appContext,
										ForumPeopleActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								appContext.startActivity(intent);
						 }
					}
				});

			}
		}
	}

	
}
