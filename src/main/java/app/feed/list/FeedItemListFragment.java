/*
 * Shows feed items from the local database, a search, the download list or a parsed remote feed
 * preview in a RecyclerView whose span count and row layouts follow the module's layout name and
 * the screen width. Loading runs through background tasks: RefreshTask rebuilds the module and
 * feed maps and the first page, LoadMoreTask appends 50-row pages when EndlessScrollListener
 * reaches the end, and UpdateStatesTask re-reads item states after a pause. Null entries in the
 * item list are placeholder rows, spaced by setupLayoutPlaceholders unless the app is ad-free, and
 * a refresh adds one more at index 0. Shared fields such as adapter, pageSize, loadPage,
 * endReached and listState tie the tasks, setupLayout and the lifecycle callbacks together, while
 * a one-second runnable keeps visible rows in step with download and playback state.
 */
package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.your.story.feed.R;

import app.core.common.ColorHelper;
import app.core.common.MenuHelper;
import app.core.helper.BackgroundTask;
import app.core.util.DisplayUtils;
import app.core.util.Logger;
import app.feed.common.StringResolver;
import app.feed.data.LocaleUtil;
import app.feed.dialog.DialogListener;
import app.feed.dialog.MenuBottomSheetDialog;
import app.feed.json.FeedGroup;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.model.Types;
import app.feed.parser.AtomFeedParser;
import app.feed.parser.FeedResult;
import app.feed.parser.RdfFeedParser;
import app.feed.parser.RssFeedParser;
import app.feed.receiver.BroadcastListener;
import app.feed.receiver.FeedBroadcastReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lists the feed items of a module, a search, a download list or a feed preview
 * in one of several list, grid and card layouts.
 */
public class FeedItemListFragment extends Fragment implements BroadcastListener,
		SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener,
		SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, DialogListener,
		LayoutPickerFragment.OnLayoutChangedListener {

	/**
	 * Main-thread handler used by onRefresh to clear the swipe indicator one second after a pull.
	 */
	public final Handler handler = new Handler();
	public ApplicationContext appContext;
	public MainActivity activity;
	public ObservableRecyclerView recyclerView;
	public MultiSwipeRefreshLayout swipeRefresh;

	public OnItemsOpenListener listener;
	/**
	 * Stays null for the all-items list. When the arguments carry DisplayType it comes from
	 * Bundle.getLong, which yields 0 for a missing ModuleId key, so it is then 0 rather than null
	 * and the layout menu entry stays visible.
	 */
	public Long moduleId = null;
	public Module module;
	public AppBarLayout appBarLayout;
	public TextView appBarSearch;
	public TextView emptyView;
	public TabLayout tabLayout;
	public RelativeLayout tabFrame;
	/**
	 * Lookup maps rebuilt by RefreshTask from the database and handed to each new adapter;
	 * feedsById is also published as feedCache.feedsById.
	 */
	public Hashtable<Long, Feed> feedsById;
	public Hashtable<Long, Module> modulesById;
	public UpdateStatesTask updateStatesTask;
	public RefreshTask loadTask;
	public MenuItem searchMenuItem = null;
	public FeedBroadcastReceiver receiver;
	public boolean pauseOnScroll = false;
	public boolean pauseOnFling = true;
	// number of pending requests to show the refresh indicator
	public int refreshCount = 0;
	/**
	 * Row count after the last load: RefreshTask sets it to the item count before placeholders,
	 * LoadMoreTask to the adapter count including them.
	 */
	public int page = 0;
	public Types.DisplayType displayType;
	public String searchTerm;
	public String previewLink;
	public String previewTitle;
	public List<String> previewImages;
	/**
	 * Id of the first fully visible item, captured in onConfigurationChanged; scrollToTopItem
	 * scrolls back to it once and then clears it.
	 */
	public Long scrollAnchorId;
	public int itemWidthPx;
	public int gutterPx;
	public int spacingPx;
	/**
	 * Layout manager state saved on pause, save-instance or rotation; setupLayout restores it into
	 * the next GridLayoutManager it creates and then sets it to null, so it is applied once.
	 */
	public Parcelable listState;
	/**
	 * Holds -1 until onActivityCreated reads the configuration; onResume compares it with the
	 * current orientation to tell whether the device rotated while paused.
	 */
	public int orientation = -1;
	public FeedItemAdapter adapter;
	public EndlessScrollListener scrollListener;
	public LoadMoreTask loadMoreTask = null;
	/**
	 * Offset base for LoadMoreTask: RefreshTask.onPreExecute sets it to the adapter count (at
	 * least 50), and setupRecyclerLayout resets it to the shown feed-item count when it rebuilds
	 * the scroll listener.
	 */
	public long pageSize;
	public boolean hideTabStrip = true;
	/**
	 * Number of load-more pages fetched since the last refresh or listener rebuild; LoadMoreTask
	 * increments it before computing its offset.
	 */
	public int loadPage = 0;
	/**
	 * Set once a load-more returns no rows or fewer than 50, cleared by each refresh; while it is
	 * true LoadMoreTask runs no query.
	 */
	public boolean endReached = true;
	public SearchView searchView;
	public static final Uri pixelUri=Uri.parse("assets://html/pixel.webp");
	/**
	 * Resets the paging state and refreshes settings before any view exists. The dp sizes are
	 * converted with the display density, e.g. 130 dp at density 2.0 becomes 260 px, and the
	 * spacing of 2 dp becomes 4 px.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = (ApplicationContext) getActivity().getApplicationContext();
		activity = (MainActivity) getActivity();
		loadPage = 0;
		endReached = false;
		scrollAnchorId = null;
		setHasOptionsMenu(true);

		appContext.settings.refresh();
		itemWidthPx = (int)TypedValue.applyDimension(
		        TypedValue.COMPLEX_UNIT_DIP,
		        appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130,
		        appContext.getResources().getDisplayMetrics()
		);
		gutterPx = DisplayUtils.dpToPx(appContext, 0);
		spacingPx = DisplayUtils.dpToPx(appContext, 2);
	}
	
	/**
	 * Connects the action-bar SearchView to this fragment's query, close and suggestion callbacks;
	 * it needs searchView, which onCreateOptionsMenu takes from the search menu item just before
	 * calling this.
	 */
	public final void setupSearchView() {
		// Assumes current activity is the searchable activity
		searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
		searchView.setIconifiedByDefault(true);
		searchView.setQueryHint(getString(R.string.search));

		SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
		if (searchManager != null) {
			// The searchable configuration is looked up for the host activity's component, so
			// suggestions and hints come from that activity's declaration.
			SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
			searchView.setSearchableInfo(info);
		}

		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		searchView.setOnSuggestionListener(this);

	}

	/**
	 * Fails fast when the host activity does not implement OnItemsOpenListener, since openItem
	 * calls the listener without a null check; the rethrown exception names the context in its
	 * message.
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			listener = (OnItemsOpenListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnItemsOpenListener");
		}
	}

	/**
	 * Inflated with a null parent, so no layout params from the container are applied to the root
	 * view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.feeditem, null);
	}

	/**
	 * Binds views owned by the activity and by this fragment, decodes the arguments into
	 * displayType, then either starts the first load or, when the adapter outlived an earlier view
	 * as in a retained instance, reattaches it without reloading. Any exception is logged and
	 * leaves the fragment only partly set up.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			View contentView = getView();
			appBarLayout = getActivity().findViewById(R.id.appBarLayout);
			tabLayout=getActivity().findViewById(R.id.home_tab_pager_tab);
			tabFrame  = getActivity().findViewById(R.id.home_tab_frame);
			emptyView = contentView.findViewById(R.id.empty);

			if (appContext.themeManager.isDarkTheme())
				emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
			else
				emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));

			recyclerView =  contentView.findViewById( R.id.feeditem_recycler );

			recyclerView.setHasFixedSize(true);

			recyclerView.setScrollViewCallbacks(this);
			recyclerView.setVerticalFadingEdgeEnabled(false);
			// Uses the view pool held by the application context, so row views can be reused
			// across list fragments that share it.
			recyclerView.setRecycledViewPool(appContext.recycledViewPool);


			swipeRefresh = contentView.findViewById( R.id.swipe_container );
			swipeRefresh.setOnRefreshListener(this);
			swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
					android.R.color.holo_blue_light,
					android.R.color.holo_orange_light,
					android.R.color.holo_green_light);

			// lets the refresh gesture start on the list as well as on the empty views
			swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

			Bundle extras = getArguments();
			// Without a DisplayType argument the fragment lists all items. "Feed" maps to Module,
			// so a single-feed screen loads through the module query; an unrecognised value leaves
			// displayType null.
			if (extras != null && extras.containsKey("DisplayType")) {
				String displayType = extras.getString("DisplayType");
				moduleId = extras.getLong("ModuleId");
				if (displayType.equals("Module"))
					this.displayType = Types.DisplayType.Module;
				else if (displayType.equals("Search")) {
					this.displayType = Types.DisplayType.Search;
					this.searchTerm = extras.getString("SearchTerm");
				} else if (displayType.equals("FeedQuery")) {
					this.displayType = Types.DisplayType.FeedQuery;
				} else if (displayType.equals("Feed")) {
					this.displayType = Types.DisplayType.Module;
				} else if (displayType.equals("FeedGroup")) {
					this.displayType = Types.DisplayType.FeedGroup;
				} else if (displayType.equals("Preview")) {
					this.displayType = Types.DisplayType.Preview;
					this.previewLink = extras.getString("PreviewLink");
					this.previewTitle = extras.getString("PreviewTitle");
					this.previewImages = extras.getStringArrayList("PreviewImages");
				} else if (displayType.equals("Download")) {
					this.displayType = Types.DisplayType.Download;
				} else if (displayType.equals("Media")) {
					this.displayType = Types.DisplayType.Media;
				}
			} else {
				this.displayType = Types.DisplayType.All;
			}
			// The tab strip is hidden unless the arguments set HideTabStrip to false.
			if (extras != null && extras.containsKey("HideTabStrip")) {
				hideTabStrip = extras.getBoolean("HideTabStrip");
			} else {
				hideTabStrip = true;
			}
			if(hideTabStrip){
				activity.setTabStripVisibility(View.GONE);
			}
			// Inside the home tab pager the parent owns the strip, so only a list outside it asks
			// the activity to update the strip.
			if(!(getParentFragment() instanceof HomeTabPagerTabFragment)) {
				activity.updateTabStrip();
			}

				// Restores the flags written by onSaveInstanceState; when a key is absent the
				// field keeps its default of false for scroll and true for fling.
				if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL"))
					pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
				if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING"))
					pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
			appContext.analytics.trackScreen("FeedArticleList");
			orientation = getActivity().getResources().getConfiguration().orientation;

			// adapter is null on first creation and after showSortDialog dropped it;
			// RefreshTask.onPostExecute then builds it through setupLayout. Clearing paused keeps
			// onResume from also starting UpdateStatesTask for this first load.
			if (adapter == null) {
				// load the feed items
				refreshList();
				paused = false;
			} else {
				// With showUndo false setupLayout keeps the existing adapter and only builds a
				// layout manager when the view has none.
				setupLayout(false, null, false, false);

				// toggle the empty view
				if (adapter.getItemCount() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null) {
						recyclerView.setAdapter(adapter);
					}
					recyclerView.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception exc) {
			Logger.error(exc);
		}

	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}


	/**
	 * Remembers the first fully visible item as a scroll anchor. On an orientation change it saves
	 * the layout state and detaches the layout manager, so setupLayout builds one with spans for
	 * the new width. Placeholders are stripped and reinserted because their spacing depends on the
	 * column count, e.g. a grid going from 3 to 6 spans moves the interval from 15 to 30.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		try {
			LocaleUtil.apply(getActivity());
			// save anchor items
			if (recyclerView.getLayoutManager() != null && adapter != null) {						
				// get the current visible anchor item
				FeedItem item = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
				if (item != null) {
					scrollAnchorId = item.getFeedItemId();
				}
			}
			if (newConfig.orientation != orientation) {
				orientation = newConfig.orientation;
				if (recyclerView != null && recyclerView.getLayoutManager() != null) {
					listState = recyclerView.getLayoutManager().onSaveInstanceState();
				}
				recyclerView.setLayoutManager(null);

				if (adapter != null && adapter.getItems() != null && !appContext.adFree) {
					setupLayoutPlaceholders(adapter.getItems(), true, false);
					// The leading placeholder is put back at index 0, matching what RefreshTask
					// places there.
					adapter.getItems().add(0, null);
				}

			}
			setupLayout(false, null, false, false);



		} catch (Exception exc) {
			Logger.error(exc);
		}		

	}


	/**
	 * The delete entry follows the IsAllowDelete flag of the item's feed metadata; a feed with no
	 * metadata entry keeps delete visible. A null item, such as a placeholder row, returns before
	 * anything is inflated, so the menu stays empty.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int adapterposition = getAdapterPosition(info.position);
			FeedItem item = getFeedItemAt(adapterposition);

			if (item == null)
				return;

			if (item.getTitle() != null)
				menu.setHeaderTitle(item.getTitle());

			MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());

			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.feeditem_context_menu, menu);

			MenuItem itemDelete = menu.findItem(R.id.feeditem_context_menu_delete);
			if (metadataModuleFeed != null) {
				itemDelete.setVisible(metadataModuleFeed.IsAllowDelete);
			} else {
				itemDelete.setVisible(true);
			}
		} catch (Exception exc) {
			Logger.error(exc);
		}
	}

	/**
	 * Maps the chosen entry to the star, read, played or delete action for the same adapter
	 * position; unknown ids and failures fall back to the superclass result.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		try {
			int selectedAdapterPosition = info.position;
			int adapterposition = getAdapterPosition(selectedAdapterPosition);
			if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
				toggleStar(adapterposition);
				return true;
			}
			else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
				toggleRead(adapterposition);
				return true;
			}
			else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
				togglePlayed(adapterposition);
				return true;
			} else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
				deleteItem(adapterposition);
				return true;
			} 
			return super.onContextItemSelected(item);
		} catch (Exception exc) {
			Logger.error(exc);
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Search style 1 makes the search action visible here; style 2 is handled in onResume with the
	 * app bar search field. The icon tint follows the foreground colour derived from the theme's
	 * action bar colour: white when that foreground is white, grey600 otherwise.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.feeditem_option_menu, menu);
		try {
			searchMenuItem = menu.findItem(R.id.menu_search);

			if (appContext.searchConfig.getSearchStyle() == 1) {
				searchMenuItem.setVisible(true);
			}

			searchView = (SearchView) searchMenuItem.getActionView();
			setupSearchView();

			if (ColorHelper.getForegroundColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuHelper.tintIcon(appContext, searchMenuItem, R.color.white);
			} else {
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuHelper.tintIcon(appContext, searchMenuItem, R.color.grey600);
			}
		} catch (Exception exc) {
			Logger.error(exc);
		}

	}

	/**
	 * For a preview the read, search, mark, delete, sort and unsubscribe entries are hidden and
	 * the layout entry keeps its inflated state. Otherwise exactly one of show-read and hide-read
	 * is visible, the opposite of the current setting, and metadata switches can hide those two,
	 * both delete entries and the layout entry, which also needs a module id.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		MenuItem showReadItem = menu.findItem(R.id.menu_show_read);
		MenuItem hideReadItem = menu.findItem(R.id.menu_hide_read);

		MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		MenuItem markAllReadItem = menu.findItem(R.id.menu_mark_all_read);
		MenuItem deleteallItem = menu.findItem(R.id.menu_delete_all);
		MenuItem deleteallReadItem = menu.findItem(R.id.menu_deleteallread);
		MenuItem sortbyItem = menu.findItem(R.id.menu_sortby);
		MenuItem layoutItem = menu.findItem(R.id.menu_layout);

		if (displayType == Types.DisplayType.Preview) {
			showReadItem.setVisible(false);
			hideReadItem.setVisible(false);
			searchItem.setVisible(false);
			markAllReadItem.setVisible(false);
			deleteallItem.setVisible(false);
			deleteallReadItem.setVisible(false);
			sortbyItem.setVisible(false);
			unsubscribeItem.setVisible(false);
		} else {
			showReadItem.setEnabled(true);
			hideReadItem.setEnabled(true);
			if (appContext.settings.isHideRead()) {
				showReadItem.setVisible(true);
				hideReadItem.setVisible(false);
			} else {
				showReadItem.setVisible(false);
				hideReadItem.setVisible(true);
			}

			if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
				showReadItem.setVisible(false);
				hideReadItem.setVisible(false);
			}

			if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
				deleteallItem.setVisible(false);
				deleteallReadItem.setVisible(false);
			}

			unsubscribeItem.setVisible(false);
			layoutItem.setVisible(moduleId != null);
			if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
				layoutItem.setVisible(false);
			}
		}

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Toggling hide-read saves the setting and reloads the list so it takes effect. The superclass
	 * result is returned for every entry, handled or not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_hide_read:
				appContext.settings.setHideRead(true);
				refreshList();
				break;
			case R.id.menu_show_read:
				appContext.settings.setHideRead(false);
				refreshList();
				break;
			case R.id.menu_sortby:
				showSortDialog();
				break;
			case R.id.menu_delete_all:
				confirmDeleteItems(false);
				break;
			case R.id.menu_deleteallread:
				confirmDeleteItems(true);
				break;
			case R.id.menu_mark_all_read:
				confirmMarkAllRead();
				break;
			case R.id.menu_layout:
				showSpeedDialog();
				break;
			case R.id.menu_search:
				getActivity().onSearchRequested();
				break;
			case R.id.menu_unsubscribe:
				confirmUnsubscribe();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Re-registers everything onPause removes: the broadcast receiver, the bottom-sheet callback
	 * and the one-second state poll. It also re-lays out when the orientation changed while paused
	 * and, if the fragment was paused, starts UpdateStatesTask to pick up changes made meanwhile.
	 */
	@Override
	public void onResume() {
		super.onResume();
		activity.setContentFragment(this);
		if (adapter != null)
			adapter.setActive(true);
		if (appContext.settings.isHideRead())
			Toast.makeText(appContext, getString(R.string.read_hidden_hint),
					Toast.LENGTH_LONG).show();
			
		setMenuVisibility(true);
		appBarLayout.setExpanded(true);
		if (activity.isPlayerExpanded()) {
			activity.collapsePlayer(null, false);
		}
		// Looked up on each resume; updateTitle does nothing while this field is still null.
		appBarSearch = getActivity().findViewById(R.id.app_bar_search);
		
		// Inside the module pager or for a preview the app bar search field is hidden; otherwise
		// tapping it expands the search action, and the field is shown only for search style 2.
		if ((getParentFragment() instanceof ModulePagerFragment) || displayType == Types.DisplayType.Preview) {	
			appBarSearch.setVisibility(View.GONE);
		} else {
				if (appBarSearch != null) {
					appBarSearch.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							searchMenuItem.expandActionView();
						}
	
					});
					if (appContext.searchConfig.getSearchStyle() == 2) {
						appBarSearch.setVisibility(View.VISIBLE);
					} else {
						appBarSearch.setVisibility(View.GONE);
					}
		
				}
		}

		registerReceiver();
		
		appContext.screenTracker.setScreen(Types.ScreenType.FeedArticleView);
		
		// Check if orientation is changed
		if (orientation != getActivity().getResources().getConfiguration().orientation) {

			// Save the current state of the list
			if (recyclerView != null) {
				if (recyclerView.getLayoutManager() != null) {
					listState = recyclerView.getLayoutManager()
							.onSaveInstanceState();
				}
			}
			setupLayout(false, null, false, false);
			// Stored after setupLayout so getHeaderOffset below reads the new orientation when it
			// sizes the refresh indicator offset.
			orientation = getActivity().getResources().getConfiguration().orientation;
		}
		
		updateTitle();

		if (paused) {
			refreshItemStates();
			paused = false;
		}

		BottomSheetBehaviorEx bottomSheetBehavior =
				(BottomSheetBehaviorEx)BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
		bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);

		// Starts the visible-row poll one second after resuming; refreshVisibleItemStates then
		// reposts itself about once a second.
		delayHandler.postDelayed(refreshRunnable,1000);

		int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		int headerOffset = getHeaderOffset();
		// Both indicator positions are pushed below the header, e.g. in portrait inside a parent
		// fragment each margin grows by 102 dp.
		swipeRefresh.setProgressViewOffset(false, startMargin + headerOffset, headerOffset + endMargin);
		if(!appContext.adFree) {
			activity.updateBottomViews();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Mirrors onResume: clears the adapter's active flag, the receiver, pending delayHandler
	 * callbacks and the bottom-sheet callback, collapses search, and saves the scroll state into
	 * listState. Setting paused makes the next onResume reload item states.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (adapter != null)
			adapter.setActive(false);
		unregisterReceiver();
		// collapse search view
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
			searchMenuItem.collapseActionView();
		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			listState = recyclerView.getLayoutManager().onSaveInstanceState();
		}
		paused = true;

		delayHandler.removeCallbacksAndMessages(null);

		BottomSheetBehaviorEx bottomSheetBehavior =
				(BottomSheetBehaviorEx)BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
		bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
	}

	/**
	 * Detaches the adapter from the recycler view as the fragment is destroyed; the adapter field
	 * itself is kept.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try
		{
			// Clean up before the activity is destroyed
			if (recyclerView != null) {
				recyclerView.setAdapter(null);
			}
		} catch (Exception exc) {
			Logger.error(exc);
		}
	}

	/**
	 * Picks up the layout state saved under LIST_STATE_KEY; setupLayout applies it to the next
	 * layout manager it creates.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {				
			listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
		}
	}

	/**
	 * listState is also refreshed from the live layout manager here, so a retained instance keeps
	 * the latest position in the field as well as in the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
		outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			listState = recyclerView.getLayoutManager().onSaveInstanceState();
			outState.putParcelable("LIST_STATE_KEY", listState);
		}
	}

	/**
	 * Clears the application-wide cache before passing the callback on.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onLowMemory() {
		appContext.clearCache();
		super.onLowMemory();
	
	}

	/**
	 * Broadcasts on the app's action reload the list and the activity's counters only while this
	 * fragment is visible.
	 */
	@Override
	public void onBroadcastReceived(Intent intent) {
		try
		{
			if (isVisible()) {
				refreshList();
				activity.refreshCounts();
			}
		} catch (Exception exc) {
			Logger.error(exc);
		}
	}

	/**
	 * Fetches the next 50 rows past those already shown and appends them. The offset is pageSize
	 * plus 50 for each earlier load-more page: with pageSize 50, successive calls read from 50,
	 * 100 and 150. Preview has no case and loads nothing, and no type queries once endReached is
	 * set.
	 */
	public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
		public List<FeedItem> items;
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}


		@Override
		public Void doInBackground(Void... params) {
			try
			{
				// Incremented before use, so the first call adds (1 - 1) * 50 = 0 rows to
				// pageSize.
				loadPage++;
				if (adapter != null && !endReached) {
					switch (displayType) {
						case Search:
							items = appContext.database.searchFeedItems(searchTerm, 50L, pageSize + (loadPage - 1) * 50L);
							break;
						case Module:
							items = appContext.database.getModuleFeedItems(moduleId, 50L, pageSize + (loadPage - 1) * 50L);
							break;
						case Media:
							items = appContext.database.getModuleFeedItems(moduleId, 50L, pageSize + (loadPage - 1) * 50L);
							break;
						case All:
							items = appContext.database.getAllFeedItems(50L, pageSize + (loadPage - 1) * 50L);
							break;
						case FeedQuery:
							items = appContext.feedCache.getQueryFeedItems(module, 50L, pageSize + (loadPage - 1) * 50L);
							break;
						case FeedGroup:
							Gson gson = new Gson();
							FeedGroup feedGroup = gson.fromJson(module.getJsonData(),
									FeedGroup.class);

							// A FeedGroup without feed ids leaves items null, which the post step
							// treats as the end of the list.
							if (feedGroup != null && feedGroup.feedIds != null && feedGroup.feedIds.size() > 0) {
								items = appContext.database.getFeedGroupFeedItems(feedGroup, 50L, pageSize + (loadPage - 1) * 50L);
							}
							break;
						case Download:
							items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadIdList(), 50L, pageSize + (loadPage - 1) * 50L);
							break;
						default:
							break;
					}
				}

				// Placeholders are inserted into the new page with isPaging true, so their
				// positions continue the spacing of the rows already in the adapter.
				if(!appContext.adFree){
					setupLayoutPlaceholders(items, false, true);
				}

			} catch (Exception exc) {
				Logger.error(exc);
			}
			return null;
		}

		/**
		 * isAdded guards against a fragment detached while the query ran. A page of fewer than 50
		 * rows marks the end, so later scroll callbacks query nothing until the next refresh.
		 */
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try
			{
				if(!isAdded()){
					return;
				}

				if (items == null || items.size() == 0) {
					endReached = true;
				} else {
					adapter.addItems(items);
					page = adapter.getItemCount();
					if (items.size() < 50L) {
						// this is the end
						endReached = true;
					}
				}

			} catch (Exception exc) {
				Logger.error(exc);
			}
		}
	}
	/**
	 * Reloads everything the list depends on: the module and feed maps, the per-feed metadata
	 * cache and the item list, then feeds the existing adapter or builds one through setupLayout.
	 * refreshList starts it only when no other refresh is pending or running.
	 */
	public class RefreshTask extends BackgroundTask<Void, Void, Void> {
		public List<FeedItem> items;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			emptyView.setVisibility(View.GONE);
			showRefreshDelayed();
			loadPage = 0;
			endReached = false;
			if (scrollListener != null) {
				scrollListener.resetState();
			}
			// The reload covers as many rows as the adapter holds now: with 120 rows, placeholders
			// included, it asks for 120 from offset 0; with 50 or fewer it asks for 50.
			if (adapter != null && adapter.getItemCount() > 50)
				pageSize = adapter.getItemCount();
			else
				pageSize = 50;
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				List<Module> moduleList = appContext.database.getModules();
				// Existing maps are updated in place: each id is overwritten, and a map is cleared
				// only when the database returns no list.
				if (modulesById == null) {
					modulesById = new Hashtable<Long, Module>();
				}				
				if (moduleList != null) {
					for (Module m : moduleList) {
						modulesById.put(m.getModuleId(), m);
					}
				} else {
					modulesById.clear();
				}
				
				if (moduleId != null) {
					module = modulesById.get(moduleId);
				} else {
					module = null;
				}
				
				// get channels
				List<Feed> feedList = appContext.database.getFeeds();	
				appContext.feedCache.feeds = feedList;

				if (feedsById == null) {
					feedsById = new Hashtable<Long, Feed>();
				}

				// Rebuilt on every refresh. Each feed is linked to the first metadata entry whose
				// Guid matches its own; feeds with no match get no entry, which the delete checks
				// treat as deletable.
				if(appContext.feedCache.metadataFeeds == null) {
					appContext.feedCache.metadataFeeds = new Hashtable<Long, MetadataModuleFeed>();
				} else {
					appContext.feedCache.metadataFeeds.clear();
				}

				if (feedList != null) {
					for (Feed feed : feedList) {
						feedsById.put(feed.getFeedId(), feed);
						for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
							if(metadataModuleFeed.Guid.equals(feed.getGuid())) {
								appContext.feedCache.metadataFeeds.put(feed.getFeedId(), metadataModuleFeed);
								break;
							}
						}

					}
				} else {
					feedsById.clear();
				}

				// Shares this refresh's feed map with other code that reads feedCache.feedsById.
				appContext.feedCache.feedsById = feedsById;	
				// get feeditems and refresh the view
				switch (displayType) {
				// Every case reads pageSize * (loadPage + 1) rows from offset 0; loadPage was
				// reset to 0 before execution, so this equals pageSize.
				case Search:
					items = appContext.database.searchFeedItems(searchTerm,
							pageSize*(loadPage+1), 0);
					break;
				case Module:
					items = appContext.database.getModuleFeedItems(moduleId,
							pageSize*(loadPage+1), 0);
					break;
				case Media:
					items = appContext.database.getModuleFeedItems(moduleId,
							pageSize*(loadPage+1), 0);
					break;
				case All:
					items = appContext.database
							.getAllFeedItems(pageSize*(loadPage+1), 0);
					break;
				case FeedQuery:
					items = appContext.feedCache.getQueryFeedItems(module,pageSize*(loadPage+1), 0);
					break;
				case FeedGroup:
					Gson gson = new Gson();
					FeedGroup feedGroup = gson.fromJson(module.getJsonData(), FeedGroup.class);

					if (feedGroup != null && feedGroup.feedIds != null && feedGroup.feedIds.size() > 0) {
						items = appContext.database.getFeedGroupFeedItems(
								feedGroup,
								pageSize*(loadPage+1), 0);
					}
					break;
				case Download:
					items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadIdList(), pageSize*(loadPage+1), 0);
					break;
				// The preview link is parsed as RSS, then Atom, then RDF, each tried only when the
				// previous result is null or Failed; a parser that succeeds stamps its feed type
				// on the result.
				case Preview:

					Feed feed = new Feed();
					feed.setLink(previewLink);

					FeedResult<Feed> feedResult = null;
					try {
						RssFeedParser rssParser = new RssFeedParser(appContext);
						feedResult = rssParser.parse(feed);
						if (feedResult!= null && feedResult.getStatus() == FeedResult.Status.Success) {
							feedResult.getData().setFeedType(Feed.FeedTypeEnum.RSS);
						}
						if (feedResult == null || feedResult.getStatus() == FeedResult.Status.Failed) {
							AtomFeedParser atomParser = new AtomFeedParser(appContext);
							feedResult = atomParser.parse(feed);
							if (feedResult!= null && feedResult.getStatus() == FeedResult.Status.Success) {
								feedResult.getData().setFeedType(Feed.FeedTypeEnum.ATOM);
							}
						}
						if (feedResult == null || feedResult.getStatus() == FeedResult.Status.Failed) {
							RdfFeedParser rdfParser = new RdfFeedParser(appContext);
							feedResult = rdfParser.parse(feed);
							if (feedResult!= null && feedResult.getStatus() == FeedResult.Status.Success) {
								feedResult.getData().setFeedType(Feed.FeedTypeEnum.RDF);
							}
						}

						// Any result that is neither Failed nor missing items is used; NoChange
						// returns early with items still null.
						if (feedResult != null && feedResult.getStatus() != FeedResult.Status.Failed && feedResult.getData() != null && feedResult.getData().getFeedItems() != null) {
							// refresh feed has not changed
							if (feedResult.getStatus() == FeedResult.Status.NoChange) {
								return null;
							}

							items = feedResult.getData().getFeedItems();
							module = new Module();

							Feed previewFeed = new Feed();
							// The preview feed gets id -1 and its items ids 0, 1, 2 and so on in
							// parse order, so the adapter can resolve them through the shared feed
							// map.
							previewFeed.setFeedId(Long.valueOf(-1));
							previewFeed.setLink(previewLink);
							previewFeed.setTitle(previewTitle);
							if (previewImages != null && previewImages.size() > 0) { // assign first preview image
								previewFeed.setImageLink(previewImages.get(0));
							}
							// This is the same map assigned from feedsById earlier in this task,
							// so the adapter finds the preview feed under id -1.
							appContext.feedCache.feedsById.put(previewFeed.getFeedId(), previewFeed);
							long feeditemId = 0L;

							for (FeedItem f: items) {
								f.setFeed(previewFeed);
								f.setFeedItemId(feeditemId);
								appContext.syncManager.prepareItem(previewFeed, f);
								feeditemId++;
							}

							appContext.syncManager.prepareItems(items, false);
						}
						else {
							return null;
						}
					}
					catch(Exception ex){
						Logger.error(ex);
					}
					break;

				default:
					break;
				}

				// A null result becomes an empty list, which still receives the leading
				// placeholder below.
				if (items == null) {
					items = new ArrayList<FeedItem>();
				}

				page = items.size();

				if(items!=null){
				// Every loaded item's flag is reset to None before display.
				for(int i=0;i<items.size();i++){
					items.get(i).setFlag(FeedItem.FlagEnum.None);
				}
				}

				// Placeholders are spaced for the current layout; e.g. in a one-column list of 30
				// items nulls land at 1, 12 and 23, leaving 10 items between them after the first
				// row.
				if(!appContext.adFree){
					setupLayoutPlaceholders(items,false,false);
				}

				// The leading null shifts the spaced placeholders by one, e.g. from 1, 12 and 23
				// to 2, 13 and 24.
				items.add(0, null); // placeholder
			} catch (Exception exc) {
				Logger.error(exc);
			}
			return null;
		}

		/**
		 * An adapter already attached to the view just takes the new list; otherwise
		 * setupLayout(true, ...) builds a fresh adapter for the module's layout.
		 * stopRefreshingDelayed zeroes the shared pending count rather than decrementing it.
		 */
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded()) {
					return;
				}	

				stopRefreshingDelayed();

				if (!(getParentFragment() instanceof HomeTabPagerTabFragment)) {
					updateTitle();
				}

				if (adapter != null && recyclerView.getAdapter() != null) {
					adapter.setItems(items);
				} else {
					setupLayout(true,items, false, false);
				}

				// One entry means only the leading placeholder from doInBackground, none that
				// doInBackground returned early (a preview of no feed); either way nothing was
				// loaded, so the empty view replaces the list.
				if (adapter.getItemCount() <= 1) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView
							.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null) {
						recyclerView.setAdapter(adapter);
					}
					recyclerView.setVisibility(
							View.VISIBLE);
				}
			} catch (Exception exc) {
				Logger.error(exc);
			}
			// Cleared even when an exception was logged; refreshList also accepts a FINISHED task,
			// so an early return above still allows the next refresh.
			loadTask = null;
		}
	}

	/**
	 * Deletes one item. With showUndo the row is removed at once and a snackbar offers an undo
	 * that reruns the deletion with showUndo false; without it the list reloads 500 ms after the
	 * database call.
	 */
	public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {

		public FeedItem feedItem;
		public final boolean showUndo;

		public DeleteItemTask(FeedItem item, boolean showUndo) {
			this.feedItem = item;
			this.showUndo = showUndo;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshDelayed();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// Feeds whose metadata forbids deletion are skipped here, off the main thread; a
				// feed with no metadata entry is deleted.
				MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(feedItem.getFeed().getFeedId());
				if(metadataModuleFeed !=null&&!metadataModuleFeed.IsAllowDelete){
					return null;
				}
				appContext.database.deleteFeedItem(feedItem, showUndo);
			} catch (Exception exc) {
				Logger.error(exc);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isAdded()) {
				return;
			}

			if (showUndo) {
				adapter.removeItem(feedItem);

				List<FeedItem> items = adapter.getItems();
				if (appContext.feedCache != null && items != null) {
					items.remove(feedItem);
				}
				// The count is fixed at 1, and the snackbar stays for 6000 ms, the time the undo
				// action is offered.
				Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), 1 + " " + getResources().getString(R.string.deleted), 6000);
				appContext.themeManager.styleSnackbar(snackbar);
				snackbar.setAction(R.string.undo, v -> undoDelete(v));
				snackbar.show();
				activity.updateBottomViews();
			} else {
				// give some delay to sync
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						refreshList();
					}						
				}, 500);

			}

			stopRefreshingDelayed();
			activity.refreshCounts();
		}

		/**
		 * Sends the same item through the database again with showUndo false, so the task then
		 * reloads the list after 500 ms.
		 */
		private void undoDelete(View v) {
			new DeleteItemTask(feedItem, false).execute();
		}
	}

	/**
	 * Marks everything the current view covers as read, choosing the scope by module type: the
	 * whole module for Feed, Media and FeedGroup, the module's SQL query for FeedQuery, and
	 * otherwise only the rows the adapter holds.
	 */
	public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshDelayed();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
					appContext.database.markModuleRead(moduleId);
				} else if (module != null && module.getType().equals("FeedQuery")) {
					// Finds the metadata module carrying this module's Guid and runs the first SQL
					// entry tied to its id; without a match nothing is marked.
					for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
						for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
							if (metadataModule.Id == metadataModuleFeedSql.ModuleId &&
									metadataModule.Guid.equals(module.getGuid())) {
								appContext.database.markReadByQuery(metadataModuleFeedSql.Query);
								return null;
							}
						}
					}
				} else {
					// Any other type, and the all-items list without a module, marks only the items
					// the adapter holds now, placeholders included.
					List<FeedItem> items = adapter.getItems();
					appContext.database.markFeedItemsRead(items);
				}					
			} catch (Exception exc) {
				Logger.error(exc);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isAdded()) {
				return;
			}
			// Reloads the list and the activity's counters after the bulk update.
			refreshList();
			stopRefreshingDelayed();
			activity.refreshCounts();
		}

	}

	/**
	 * Flips the star of the item at a position, in memory and in the database. With the
	 * isolate-starred setting on, starring also marks the item unread, e.g. a read item that gets
	 * starred comes back starred and unread; unstarring leaves the read flag alone.
	 */
	public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {

		public int position;
		public FeedItem feedItem;

		public ToggleStarTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshDelayed();
			try {								
				// Read on the main thread before the background step; a placeholder position
				// leaves feedItem null and the background step then does nothing.
				feedItem = getFeedItemAt(position);
				if (feedItem == null) {
					return;
				}

			} catch (Exception exc) {
				Logger.error(exc);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				if (feedItem == null) {
					return null;
				}
				if (feedItem.getIsStar()) {
					feedItem.setIsStar(false);
					appContext.database.updateStar(feedItem.getFeedItemId(), false);
				} else {
					feedItem.setIsStar(true);
					appContext.database.updateStar(feedItem.getFeedItemId(), true);
					if (appContext.settings.isIsolateStarred()) {
						feedItem.setIsRead(false);
						appContext.database.updateRead(feedItem, false);
					}
				}
			} catch (Exception exc) {
				Logger.error(exc);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isAdded()) {
				return;
			}

			stopRefreshingDelayed();
			adapter.updateItem(feedItem);
		}

	}

	/**
	 * Flips the read flag of the item at a position, in memory and in the database, then redraws
	 * the row and refreshes the activity's counters.
	 */
	public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {

		public int position;
		public FeedItem feedItem;

		public ToggleReadTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshDelayed();
			try {				
				feedItem = getFeedItemAt(position);
				if (feedItem == null) {
					return;
				}
			} catch (Exception exc) {
				Logger.error(exc);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				if (feedItem.getIsRead()) {
					feedItem.setIsRead(false);
					appContext.database.updateRead(feedItem, false);
				} else {
					feedItem.setIsRead(true);
					appContext.database.updateRead(feedItem, true);
				}
			} catch (Exception exc) {
				Logger.error(exc);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (!isAdded()) {
				return;
			}

			stopRefreshingDelayed();

			adapter.updateItem(feedItem);

			activity.refreshCounts();
		}
	}

	/**
	 * Toggles an enclosure between played and unplayed by comparing the stored position with the
	 * duration, keeping the read flag in step with the result.
	 */
	public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {

		public int position;
		public FeedItem feedItem;

		public TogglePlayedTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshDelayed();
			try {				
				feedItem = getFeedItemAt(position);
				if (feedItem == null) {
					return;
				}
			} catch (Exception exc) {
				Logger.error(exc);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// A position equal to a positive duration counts as fully played: it is reset to 0
				// and the item marked unread.
				if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() > 0 && feedItem.getEnclosureDuration().equals(feedItem.getEnclosureCurrentPosition())) {
					if (feedItem.getIsRead()) {
						feedItem.setIsRead(false);
						appContext.database.updateRead(feedItem, false);
					}
					feedItem.setEnclosureCurrentPosition(0);
					appContext.database.updateEnclosurePosition(feedItem.getFeedItemId(), 0);
				} else {
					// Otherwise, with a known non-zero duration, the position jumps to the end,
					// e.g. 120 of 300 becomes 300, and the item is marked read.
					if (feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() != 0) {
						feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());
						if (!feedItem.getIsRead()) {
							feedItem.setIsRead(true);
							appContext.database.updateRead(feedItem, true);
						}
					} else if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureCurrentPosition() > 0) {
						feedItem.setEnclosureCurrentPosition(0);
						if (feedItem.getIsRead()) {
							feedItem.setIsRead(false);
							appContext.database.updateRead(feedItem, false);
						}
					} else {
						// With neither duration nor position, a position of 1 is stored and the
						// item marked read.
						feedItem.setEnclosureCurrentPosition(1);
						if (!feedItem.getIsRead()) {
							feedItem.setIsRead(true);
							appContext.database.updateRead(feedItem, true);
						}
					}
					// One database write stores the position chosen by whichever branch above ran.
					appContext.database.updateEnclosurePosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
				}
			} catch (Exception exc) {
				Logger.error(exc);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (!isAdded()) {
				return;
			}

			stopRefreshingDelayed();

			adapter.updateItem(feedItem);

			activity.refreshCounts();
		}
	}

	/**
	 * Resolves the module that owns an item's feed, through feedsById and the feed's module id,
	 * and opens it in the activity; nothing opens when the item, its feed or the module cannot be
	 * found.
	 */
	public class GoToChannelTask extends BackgroundTask<Void, Void, Void> {
		public final int position;
		public Module module;

		public GoToChannelTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try {
				showRefreshDelayed();
			} catch (Exception exc) {
				Logger.error(exc);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				FeedItem feeditem = adapter.getItem(position);
					if (feeditem != null && feeditem.getFeed() != null) {
						Feed feed = feedsById.get(feeditem.getFeed().getFeedId());
						if (feed != null) {
							module = appContext.database.getModule(feed.getModuleId());
						}
					}
			} catch (Exception exc) {
				Logger.error(exc);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded()) {
					return;
				}

				if (module != null) {
					activity.openModule(module.getType(), module.getModuleId(), module.getGuid(),true, true);
				}
			} catch (Exception exc) {
				Logger.error(exc);
			}
		}
	}

	/**
	 * Re-reads the adapter's items from the database and copies changed state into the objects
	 * already shown, so rows update without replacing the list; the adapter is told to redraw only
	 * when something differed.
	 */
	public class UpdateStatesTask extends BackgroundTask<Void, Void, Void> {
		public List<FeedItem> items;
		public Hashtable<Long, FeedItem> itemsById;
		public boolean changed;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			emptyView.setVisibility(View.GONE);
			showRefreshDelayed();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// The whole adapter list, placeholders included, is passed in; results are indexed
				// by id so each shown row finds its fresh copy in one lookup.
				items = appContext.database.reloadFeedItems(adapter.getItems());
				itemsById = new Hashtable<Long, FeedItem>();
				for (FeedItem item : items) {
					itemsById.put(item.getFeedItemId(), item);
				}

				for (int i = 0; i < adapter.getItemCount(); i++) {
					FeedItem item = adapter.getItem(i);
					// skip placeholders
					if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0L)
					{
						FeedItem newItem = itemsById.get(item.getFeedItemId());
						if (newItem != null) {
							// compare returns false when the stored copy differs; applyChange then
							// updates the shown object in place.
							if (!newItem.compare(item, appContext)) {
								item.applyChange(newItem);
								changed = true;
							}
						}
					}
				}



			} catch (Exception exc) {
				Logger.error(exc);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded()) {
					return;
				}

				stopRefreshingDelayed();

				if (!(getParentFragment() instanceof HomeTabPagerTabFragment)) {
					updateTitle();
				}

				if (adapter != null && recyclerView.getAdapter() != null) {
					if (changed) {
						adapter.notifyDataSetChanged();
					}
				}

				if (adapter.getItemCount() == 1) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView
							.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null) {
						recyclerView.setAdapter(adapter);
					}
					recyclerView.setVisibility(
							View.VISIBLE);
				}

				// Ensures a layout manager exists; when one is already attached this changes
				// nothing.
				setupLayout(false, null, false, false);
			} catch (Exception exc) {
				Logger.error(exc);
			}
			updateStatesTask = null;
		}

	}

	/**
	 * Deletes either a given list or everything the current view covers, skipping starred items,
	 * items of feeds whose metadata forbids deletion and, when unreadOnly is set, unread items.
	 * The items list collects what was passed to the database, so the undo can hand it back.
	 */
	public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {

		public List<FeedItem> items;
		public List<FeedItem> deletedItems;
		public int deletedCount = 0;
		public final boolean showUndo;
		public boolean hasItems;
		public boolean unreadOnly = false;

		/**
		 * A null list makes doInBackground query and filter the view; a given list is deleted as
		 * is, with no filtering.
		 */
		public DeleteAllTask(List<FeedItem> items, boolean showUndo, boolean unreadOnly) {
			this.showUndo = showUndo;

			if (items == null) {
				this.items = new ArrayList<FeedItem>();
				this.unreadOnly = unreadOnly;
				hasItems = false;
			}
			else {
				this.items = items;
				this.unreadOnly = unreadOnly;
				hasItems = true;
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try {
				showRefreshDelayed();
			} catch (Exception exc) {
				Logger.error(exc);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				if (!hasItems) {
					// read items that hide read leaves out of the list are deleted too
					appContext.database.includeRead = true;
					// Up to 50000 rows from offset 0 are read for the current display type, with
					// read items included by the flag set above.
					switch (displayType) {
						case Search:
							deletedItems = appContext.database.searchFeedItems(searchTerm,
									50000, 0);
							break;
						case Media:
							deletedItems = appContext.database.getModuleFeedItems(moduleId,
									50000, 0);
							break;
						case Module:
							deletedItems = appContext.database.getModuleFeedItems(moduleId,
									50000, 0);
							break;
						case All:
							deletedItems = appContext.database
									.getAllFeedItems(50000, 0);
							break;
						case FeedGroup:
							Gson gson = new Gson();
							FeedGroup feedGroup = gson.fromJson(
									module.getJsonData(),
									FeedGroup.class);

							if (feedGroup != null && feedGroup.feedIds != null && feedGroup.feedIds.size() > 0) {
								deletedItems = appContext.database.getFeedGroupFeedItems(feedGroup,
										50000, 0);
							}
							break;
						case FeedQuery:
							deletedItems = appContext.feedCache.getQueryFeedItems(module, 50000, 0);
							break;
						case Download:
							deletedItems = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadIdList(), 50000, 0);
							break;
						default:
							break;
					}
					// Turned back off right after the query and before filtering, so later list
					// queries no longer include read items through this flag.
					appContext.database.includeRead = false;

					for (FeedItem item : deletedItems) {
						// when deleting read items only, keep the unread ones
						if (unreadOnly && !item.getIsRead()) {
							continue;
						}
						if (item.getIsStar()) {
							continue;
						}

						MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());
						if(metadataModuleFeed !=null&&!metadataModuleFeed.IsAllowDelete){
							continue;
						}

						items.add(item);
					}
				}
				// deletedCount takes whatever deleteFeedItems returns and becomes the snackbar
				// text, e.g. "12 deleted".
				if (items != null) {
					deletedCount = appContext.database.deleteFeedItems(items, showUndo);
				}
			} catch (Exception exc) {
				Logger.error(exc);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded()) {
					return;
				}

				// With showUndo the list reloads and a 6000 ms snackbar shows the count with an
				// undo; the undo run passes showUndo false, so its post step only reloads.
				if (showUndo) {
					refreshList();
					stopRefreshingDelayed();
					activity.refreshCounts();
					Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
					appContext.themeManager.styleSnackbar(snackbar);
					snackbar.setAction(R.string.undo, v -> undoDeleteAll(v));
					snackbar.show();
					activity.updateBottomViews();
				} else {
					refreshList();
				}
			} catch (Exception exc) {
				Logger.error(exc);
			}
		}

		/**
		 * Passes the collected items back with showUndo false; the list is non-null, so the query
		 * and filter are skipped.
		 */
		private void undoDeleteAll(View v) {
			new DeleteAllTask(items, false, unreadOnly).execute();
		}
	}

	/**
	 * Unsubscribes the current module, runs the database cleanup and then leaves this screen by
	 * popping the back stack.
	 */
	public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

		@Override
		public Void doInBackground(Void... params) {
			appContext.database.unsubscribeModule(moduleId, false);
			appContext.database.cleanUp();
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (!isAdded()) {
				return;
			}
			getActivity().getSupportFragmentManager().popBackStack();			
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

	}
	/**
	 * The item is flagged deleted in memory before the task starts, so a second request for the
	 * same row does nothing.
	 */
	public void deleteItem(int position) {
		FeedItem feedItem = getFeedItemAt(position);
		if (feedItem == null)
			return;

		if (!feedItem.getIsDeleted()) {
			feedItem.setIsDeleted(true);
			new DeleteItemTask(feedItem, true).execute();
		}
	}

	/**
	 * A long press opens the bottom-sheet menu and consumes the event.
	 */
	private boolean onItemLongClicked(RecyclerView parent, int position, View v) {
		showItemMenu(position);
		return true;
	}

	private void onItemClicked(RecyclerView parent, int position, View v) {
		openItem(position);
	}

	/**
	 * Starts a RefreshTask unless one is still pending or running; a request in that case is
	 * dropped, not queued.
	 */
	public void refreshList() {
        try {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                loadTask = new RefreshTask();
                loadTask.execute();
            }
        } catch (Exception exc) {
            Logger.error(exc);
        }
	}

	/**
	 * Starts an UpdateStatesTask under the same rule: a request while one is unfinished is
	 * dropped.
	 */
	public void refreshItemStates() {
        try {
            if (updateStatesTask == null || updateStatesTask.getStatus() == BackgroundTask.Status.FINISHED) {
                updateStatesTask = new UpdateStatesTask();
                updateStatesTask.execute();
            }
        } catch (Exception exc) {
            Logger.error(exc);
        }
	}

	/**
	 * Syncs only the current module; onRefresh uses it for modules of type Feed.
	 */
	public final void refreshModuleFeeds() {
		appContext.syncManager.syncModule(moduleId, true);
	}

	@Override
	public boolean shouldKeepOpen() {
		return false;
	}

	@Override
	public void onDialogClosed() {
		activity.handleDialogClosed();
	}

	/**
	 * Returning false lets the SearchView handle closing in its usual way.
	 */
	@Override
	public boolean onClose() {
		return false;
	}

	/**
	 * Saves the query as a recent suggestion under the package name plus ".suggestion.provider",
	 * then opens the results as a new Search list that replaces the main content and is added to
	 * the back stack. commitAllowingStateLoss lets the transaction commit even after the activity
	 * saved its state.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
				getActivity().getPackageName() + ".suggestion.provider", 1);
		suggestions.saveRecentQuery(query, null);
		
		// show the search result in a new fragment
		FragmentTransaction ft = getActivity()
				.getSupportFragmentManager().beginTransaction();
		// Create and add the fragment
		Fragment newFragment = new FeedItemListFragment();
		Bundle args = new Bundle();
		args.putString("DisplayType", "Search");
		// The all-items list has no module id to pass on.
		if (moduleId != null) {
			args.putLong("ModuleId", moduleId);
		}
		args.putString("SearchTerm", query);
		args.putBoolean("HideTabStrip", true);
		newFragment.setArguments(args);
		// The results fragment is retained across configuration changes, so its adapter survives
		// and onActivityCreated reattaches it instead of reloading.
		newFragment.setRetainInstance(true);
		
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	    ft.replace(R.id.main_content_frame, newFragment, "ContentFrameFragment");
	    ft.addToBackStack(null);
	    ft.commitAllowingStateLoss();

		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
			searchMenuItem.collapseActionView();
		return true;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	/**
	 * Returning false leaves live typing to the SearchView; only a submission runs a search.
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}

	/**
	 * Copies the suggestion text into the field and submits it, which ends in onQueryTextSubmit.
	 */
	@Override
	public boolean onSuggestionClick(int position) {
		String search = getSuggestionText(position);
		searchView.setQuery(search, true);
		return true;
	}

	/**
	 * Reads SUGGEST_COLUMN_TEXT_1 from the suggestions cursor row at the clicked position.
	 */
	public final String getSuggestionText(int position) {
		Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
		int index = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
		return cursor.getString(index);
	}

	/**
	 * Returns the position unchanged; context menu, bottom sheet and click handlers all pass their
	 * positions through it before indexing the adapter.
	 */
	public final int getAdapterPosition(int selectedAdapterPosition) {
		return selectedAdapterPosition;
	}

	/**
	 * Callers check for null, the value a placeholder row holds.
	 */
	public final FeedItem getFeedItemAt(int position) {
		return adapter.getItem(position);
	}

	/**
	 * Chooses span count and row layouts from the module's layout name and the screen width.
	 * showUndo true builds a new adapter from list; false keeps the current one. A new
	 * GridLayoutManager is made only when none is attached or needRefresh is set, and then
	 * scrolling, decorations and clicks are rewired and listState applied once; append also
	 * scrolls to the anchor. An empty layout name is first replaced by the default layout setting.
	 */
	public final void setupLayout(boolean showUndo, List<FeedItem> list, boolean append, boolean needRefresh) {
        Display display = getActivity()
                .getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // Window width in dp, e.g. 1440 px at density 3.0 is 480 dp.
        float dpWidth = outMetrics.widthPixels / density;
        int columns = 1;

        if (getActivity() != null) {
            // use two columns on wide screens
            columns = (dpWidth >= gutterPx * 2 + 640 + 20) ? 2 : 1;
            // gutterPx is 0, so the thresholds are 660 and 980 dp and both yield 2: columns is 1
            // or 2, e.g. a 700 dp window gets 2 and a 480 dp one gets 1.
            columns = (dpWidth >= gutterPx * 2 + 960 + 20) ? 2 : columns;
        }

		if (module != null) {
			if (TextUtils.isEmpty(module.getLayout())) {
				module.setLayout(appContext.settings.getDefaultLayout());
			}
			if (module.getLayout().equals("GRID")
					|| module.getLayout().equals("GRID_COMPACT")
					|| module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(R.color.main_background_light);
				}
                // Grids use three spans per column and tiles two, e.g. 6 or 4 spans on a
                // two-column screen.
                int gridColumns = 3 * columns;
				int layoutResourceId = R.layout.feeditem_grid_item_classic_simple;
				if(module.getLayout().equals("GRID_COMPACT")){
					layoutResourceId = R.layout.feeditem_grid_item_classic_simple_compact;
				}else if(module.getLayout().equals("TILE")){
					gridColumns=2*columns;
					layoutResourceId = R.layout.feeditem_tile_item_classic_simple;
				}
				if (showUndo) {
					adapter = new FeedItemAdapter(
							appContext,
							list,
							module,
							feedsById,
							modulesById,
							layoutResourceId,
							-1,
							DisplayUtils.dpToPx(appContext, 6),
							true, false, module.getLayout(), activity.getItemListener(), gridColumns + 1);
					adapter.setHasStableIds(false);
				}

				if (recyclerView.getLayoutManager() == null || needRefresh) {
					final GridLayoutManager layoutManager = new GridLayoutManager(appContext, gridColumns);
					final int fullSpan = gridColumns;
					layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

						@Override
						public int getSpanSize(
								int position) {
							// Before an adapter exists every position takes a single span.
							if(adapter==null){
								return 1;
							}

							// header, footer and loading rows span the whole width
							switch (adapter.getItemViewType(position)){
								case -2:
									return fullSpan;
								case -1:
									return fullSpan;
								case 0:
									return fullSpan;
								default:
									return 1;
							}

						}
					});
					if (listState != null) {		            
						layoutManager.onRestoreInstanceState(listState);
						listState = null;
					}
					recyclerView.setLayoutManager(layoutManager);
					setupRecyclerLayout();
					clearItemDecorations();
					int headerOffset = getHeaderOffset();
					setupItemClicks();
					if (append) {
						// Grid layouts scroll one row early by subtracting the span count from the
						// anchor position.
						scrollToTopItem(gridColumns);
					}
				}
				return;
			} else if (module.getLayout().equals("LIST")
					|| module.getLayout().equals("LIST_RICH")) {
				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(R.color.card_background_light);
				}
				if (showUndo) {
					adapter = new FeedItemAdapter(
							appContext,
							list,
							module,
							feedsById,
							modulesById,
							(module.getLayout().equals("LIST_RICH")
									? R.layout.feeditem_list_item_classic_rich_ex
									: R.layout.feeditem_list_item_classic_rich),
							R.layout.feeditem_list_item_classic_rich_3thumb,
							DisplayUtils.dpToPx(appContext, 4), false, true, module.getLayout(), activity.getItemListener(), columns + 1);
				    adapter.setHasStableIds(false);
				}

				if (recyclerView.getLayoutManager() == null || needRefresh) {

					final GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
					final int fullSpan = columns;
					layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

						@Override
						public int getSpanSize(
								int position) {
							if(adapter==null){
								return 1;
							}

							switch (adapter.getItemViewType(position)){
								case -2:
									return fullSpan;
								case -1:
									return fullSpan;
								case 0:
									return fullSpan;
								default:
									return 1;
							}

						}
					});

					if (listState != null) {
						layoutManager.onRestoreInstanceState(listState);
						listState = null;
					}
					recyclerView.setLayoutManager(layoutManager);
					setupRecyclerLayout();
					clearItemDecorations();
					int headerOffset = getHeaderOffset();
					setupItemClicks();
					if (append) {
						// List layouts scroll exactly to the anchor.
						scrollToTopItem(0);
					}
				}
				return;
			} else if (module.getLayout().equals("CARD_MAGAZINE")
					|| module.getLayout().equals("CARD_MAGAZINE_X2")
					|| module.getLayout().equals("CARD_MAGAZINE_X3")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(R.color.main_background_light);
				}
                // Magazine cards use one span per column, doubled or tripled for the X2 and X3
                // variants, e.g. CARD_MAGAZINE_X3 on a two-column screen has 6 spans.
                int gridColumns = columns;
				int layoutResourceId = R.layout.feeditem_list_item_classic_mg_card_light;
				int layoutResourceId3Pic = R.layout.feeditem_list_item_classic_mg_card_light;
				if(module.getLayout().contains("FLAT"))
				{
					layoutResourceId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
					layoutResourceId3Pic = R.layout.feeditem_list_item_classic_mg_card_flat_light;
					if(module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")){
						layoutResourceId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
						layoutResourceId3Pic = R.layout.feeditem_list_item_classic_mg_card_flat_light;
						gridColumns=2*columns;
					}else if(module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")){
						layoutResourceId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
						layoutResourceId3Pic = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
						gridColumns=3*columns;
					}

				}else{
					if(module.getLayout().equals("CARD_MAGAZINE_X2")){
						layoutResourceId = R.layout.feeditem_list_item_classic_mg_card_light;
						layoutResourceId3Pic = R.layout.feeditem_list_item_classic_mg_card_light;
						gridColumns=2*columns;
					}else if(module.getLayout().equals("CARD_MAGAZINE_X3")){
						layoutResourceId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
						layoutResourceId3Pic = R.layout.feeditem_list_item_classic_mg_card_x3_light;
						gridColumns=3*columns;
					}
				}

				if (showUndo) {
					adapter = new FeedItemAdapter(
							appContext,
							list,
							module,
							feedsById,
							modulesById,
							layoutResourceId,
							layoutResourceId3Pic,
							DisplayUtils.dpToPx(appContext, 4), false, false, module.getLayout(), activity.getItemListener(), gridColumns + 1);
					adapter.setHasStableIds(false);
				}

				if (recyclerView.getLayoutManager() == null || needRefresh) {
					final GridLayoutManager layoutManager = new GridLayoutManager(appContext, gridColumns);
					final int fullSpan = gridColumns;
					layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

						@Override
						public int getSpanSize(
								int position) {
							if(adapter==null){
								return 1;
							}

							switch (adapter.getItemViewType(position)){
								case -2:
									return fullSpan;
								case -1:
									return fullSpan;
								case 0:
									return fullSpan;
								default:
									return 1;
							}

						}
					});

					if (listState != null) {
						layoutManager.onRestoreInstanceState(listState);
						listState = null;
					}
					recyclerView.setLayoutManager(layoutManager);
					setupRecyclerLayout();
					clearItemDecorations();
					int headerOffset = getHeaderOffset();
					setupItemClicks();
					if (append) {
						scrollToTopItem(1);
					}
				}
				return;
			} else if (module.getLayout().equals("CARD_FLAT")) {
				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(R.color.main_background_light);
				}
				if (showUndo) {
					adapter = new FeedItemAdapter(
							appContext,
							list,
							module,
							feedsById,
							modulesById,
							R.layout.feeditem_list_item_classic_nice_flat_stroke,
							R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
							DisplayUtils.dpToPx(appContext, 4), false, false, module.getLayout(), activity.getItemListener(), columns + 1);
					adapter.setHasStableIds(false);
				}

				if (recyclerView.getLayoutManager() == null || needRefresh) {
					final GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
					final int fullSpan = columns;
					layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

						@Override
						public int getSpanSize(
								int position) {
							if(adapter==null){
								return 1;
							}

							switch (adapter.getItemViewType(position)){
								case -2:
									return fullSpan;
								case -1:
									return fullSpan;
								case 0:
									return fullSpan;
								default:
									return 1;
							}

						}
					});

					if (listState != null) {
						layoutManager.onRestoreInstanceState(listState);
						listState = null;
					}
					recyclerView.setLayoutManager(layoutManager);
					setupRecyclerLayout();
					clearItemDecorations();
					int headerOffset = getHeaderOffset();
					setupItemClicks();
					if (append) {
						scrollToTopItem(1);
					}
				}
				return;
			}
		}

		// no module or an unknown layout: default list
		if (appContext.themeManager.isDarkTheme()) {
			getView().setBackgroundResource(R.color.main_background_dark);
		} else {
			getView().setBackgroundResource(R.color.main_background_light);
		}
		if (showUndo) {
			// Without a module the adapter receives LIST as the layout name.
			adapter = new FeedItemAdapter(
						appContext,
						list,
						module,
						feedsById,
						modulesById,
						R.layout.feeditem_list_item_classic_nice,
						R.layout.feeditem_list_item_classic_nice_3thumb,
						DisplayUtils.dpToPx(appContext, 4), false, true, module != null ? module.getLayout() : "LIST", activity.getItemListener(), columns + 1);
		    adapter.setHasStableIds(false);
		}

		if (recyclerView.getLayoutManager() == null || needRefresh) {
			final GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
			final int fullSpan = columns;
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

				@Override
				public int getSpanSize(
						int position) {
					if(adapter==null){
						return 1;
					}

					switch (adapter.getItemViewType(position)){
						case -2:
							return fullSpan;
						case -1:
							return fullSpan;
						case 0:
							return fullSpan;
						default:
							return 1;
					}

				}
			});

			if (listState != null) {	            		           
				layoutManager.onRestoreInstanceState(listState);
				listState = null;
			}
			recyclerView.setLayoutManager(layoutManager);
			setupRecyclerLayout();
			clearItemDecorations();
			int headerOffset = getHeaderOffset();
			setupItemClicks();
			if (append) {
				scrollToTopItem(1);
			}
		}
	}

	/**
	 * Installs an endless-scroll listener bound to the current GridLayoutManager; its onLoadMore
	 * starts a LoadMoreTask unless one is running. A new listener is built on each call, since the
	 * old one holds the previous layout manager.
	 */
	public final void setupRecyclerLayout() {
		if (!(recyclerView == null || recyclerView.getLayoutManager() == null)) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                // Recreate the scroll listener with the proper spans
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
                // A rebuilt listener starts counting from scratch. pageSize is reset to the
                // feed items shown (placeholders left out) and the pages to none, so LoadMoreTask
                // offsets follow the rows already shown.
                if (adapter != null && adapter.getItemCount() > 0) {
                    // E.g. 34 adapter rows of which 4 are null give pageSize 30, so the next
                    // load-more reads from offset 30.
                    pageSize = adapter.getItemCount() - Collections.frequency(adapter.getItems(), null);
                    loadPage = 0;
                } else
                    pageSize = 50;
            }
        }

		// Clear the observers
		recyclerView.clearOnScrollListeners();
		// Only the listener built for the current layout manager stays attached.
		recyclerView.addOnScrollListener(scrollListener);
	}

	/**
	 * Removes decorations from index 0 until none remain.
	 */
	public final void clearItemDecorations() {
		while (recyclerView.getItemDecorationCount() > 0) {
			recyclerView.removeItemDecorationAt(0);
		}
	}

	/**
	 * A tap opens the item at that adapter position and a long press opens its bottom-sheet menu.
	 */
	public final void setupItemClicks() {
		ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView, position, v) -> onItemClicked(recyclerView, position, v));
		ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((recyclerView, position, v) -> this.onItemLongClicked(recyclerView, position, v));
	}

	/**
	 * Builds a bottom-sheet menu for one item, hiding entries that do not apply: delete when
	 * metadata forbids it, go-to-channel outside FeedQuery and FeedGroup modules, and the download
	 * controls by download state. Nothing is shown without a module, for a preview, for a
	 * placeholder, or when an enclosure item finds no download manager instance.
	 */
	public final void showItemMenu(int position) {
		if (module == null) {
			return;
		}

		if (displayType == Types.DisplayType.Preview) {
			return;
		}

		final int adapterPosition = getAdapterPosition(position);
		final FeedItem item = getFeedItemAt(adapterPosition);
		if (item == null) {
			return;
		}

		MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());


		int styleResourceId = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
		MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(getActivity(), styleResourceId);

		MenuSheetView menu = new MenuSheetView(getActivity(),MenuSheetView.MenuType.LIST,null,new MenuSheetView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Dismisses the sheet first, then dispatches on the entry id; every path ends by
				// returning true.
				if (dialog.isShowing())
					dialog.dismiss();

				if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
					toggleStar(position);
					return true;
				} else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
					toggleRead(position);
					return true;
				} else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
					goToChannel(position);
					return true;
				} else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
					togglePlayed(position);
				} else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
					FeedItemListFragment.this.deleteItem(position);
					return true;
				} else if (menuItem.getItemId() == R.id.menu_media_download) {
					FeedItemListFragment.this.downloadItem(position);
					return true;
				} else if (menuItem.getItemId() == R.id.menu_delete) {
					appContext.mediaController.deleteDownload(item);
					adapter.updateItem(item);
					return true;
				} else if (menuItem.getItemId() == R.id.menu_resume) {
					appContext.mediaController.resumeDownload(item);
					adapter.updateItem(item);
					return true;
				} else if (menuItem.getItemId() == R.id.menu_pause) {
					appContext.mediaController.pauseDownload(item);
					adapter.updateItem(item);
				}

				return true;
			}
		}, appContext.themeManager.isDarkTheme());

		List<Integer> invisibleMenuItems = new ArrayList<Integer>();
		// Delete is hidden when either the feed's metadata or the app setting forbids it; a feed
		// with no metadata entry keeps delete visible whatever the app setting.
		if (metadataModuleFeed != null) {
			if (!metadataModuleFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete) {
				invisibleMenuItems.add(R.id.feeditem_context_menu_delete);
			}
		}

		if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
			invisibleMenuItems.add(R.id.feeditem_context_menu_goto_channel);
		}

		if (item.getEnclosureLink() != null) {
			if (ExoDownLoadManger.getSingle() == null) {
				return;
			}
			DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
			Download download = exoDownloadTracker.getDownload(item.getMediaUrl());

			// With no download only the download entry stays; while downloading resume is hidden;
			// failed, stopped or queued downloads hide pause; a completed one hides both, leaving
			// delete.
			if (download == null) {
				invisibleMenuItems.add(R.id.menu_resume);
				invisibleMenuItems.add(R.id.menu_pause);
				invisibleMenuItems.add(R.id.menu_delete);
			} else {
				invisibleMenuItems.add(R.id.menu_media_download);
				if (download.state == Download.STATE_DOWNLOADING) {
					invisibleMenuItems.add(R.id.menu_resume);
				}
				if (download.state == Download.STATE_FAILED ||
						download.state == Download.STATE_STOPPED ||
						download.state == Download.STATE_QUEUED) {
					invisibleMenuItems.add(R.id.menu_pause);
				}
				if (download.state == Download.STATE_COMPLETED) {
					invisibleMenuItems.add(R.id.menu_resume);
					invisibleMenuItems.add(R.id.menu_pause);
				}
			}
		} else {
			invisibleMenuItems.add(R.id.menu_resume);
			invisibleMenuItems.add(R.id.menu_pause);
			invisibleMenuItems.add(R.id.menu_delete);
			invisibleMenuItems.add(R.id.menu_media_download);
			invisibleMenuItems.add(R.id.feeditem_context_menu_toggle_played);
		}

		// menu_download is hidden separately whenever a download exists or the item has no
		// enclosure.
		boolean hideDownload = false;
		if (item.getEnclosureLink() != null) {
			if (ExoDownLoadManger.getSingle() == null) {
				return;
			}
			DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
			Download download = exoDownloadTracker.getDownload(item.getMediaUrl());
			if (download != null) {
				hideDownload = true;
			}
		} else {
			hideDownload = true;
		}

		if (hideDownload) {
			invisibleMenuItems.add(R.id.menu_download);
		}

		// The podcast-download setting hides all four download controls regardless of state.
		if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
			invisibleMenuItems.add(R.id.menu_resume);
			invisibleMenuItems.add(R.id.menu_pause);
			invisibleMenuItems.add(R.id.menu_delete);
			invisibleMenuItems.add(R.id.menu_media_download);
		}

		menu.inflateMenu(R.menu.feeditem_context_menu, invisibleMenuItems);


		if (appContext.themeManager.isDarkTheme()) {
			menu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
		} else {
			menu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
		}


		// open the bottom sheet fully expanded
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
				FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
				BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
				// skipCollapsed makes a downward drag hide the sheet instead of leaving it half
				// open.
				behavior.setSkipCollapsed(true);
				behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		});
		dialog.setContentView(menu);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Collects the request ids of all tracked downloads as longs for the Download display queries.
	 * Each is parsed from the request's string id, and downloadItem hands the tracker the feed
	 * item id as a string; a non-numeric id throws NumberFormatException, which the calling task
	 * logs.
	 */
	public final List<Long> getDownloadIdList() {
		DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
		List<Long> downloadIds = new ArrayList<>();

		final Map<Uri, Download> downloadMap = exoDownloadTracker.getDownloads();
		for (Map.Entry<Uri, Download> d : downloadMap.entrySet()) {
			Download download = d.getValue();
			if (download != null && download.request != null) {
				downloadIds.add(Long.valueOf(download.request.id));
			}
		}

		return downloadIds;
	}

	@Override
	public void onScrollChanged(int i, boolean b, boolean b1) {

	}

	@Override
	public void onDownMotionEvent() {

	}

	/**
	 * Scrolling up hides the bottom bar and mini player and scrolling down shows them again; each
	 * switch runs only when the bar is not already in that state.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if (scrollState == ScrollState.UP) {
			if (activity.isBottomBarVisible()) {
				activity.hideBottomBar(null);
				appContext.mediaController.hideMiniPlayer();
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (!activity.isBottomBarVisible()) {
				activity.showBottomBar(null);
				appContext.mediaController.showMiniPlayer();
			}
		}
	}

	/**
	 * Implemented by the host activity to open items; it receives the adapter list with its null
	 * placeholders, the paging state and the tapped position.
	 */
	public interface OnItemsOpenListener {
		void openItems(List<FeedItem> items, Module module, Types.DisplayType displayType, String searchTerm, int page, boolean endReached, int position, Long moduleId);
	}

	/**
	 * Title priority is the search term, then the preview title, then the module name resolved
	 * through StringResolver; nothing changes when none applies or appBarSearch has not been
	 * looked up. Exceptions without a message are not logged.
	 */
	public void updateTitle() {
        try {
            if (appBarSearch != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    activity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    activity.setToolbarTitle(previewTitle);
                } else {
                    if (this.module != null) {
                        String title = StringResolver.resolve(appContext, this.module.getName());
                        activity.setToolbarTitle(title);
                    }
                }
            }
        }
        catch (Exception exc) {
            if(exc.getMessage()!=null) {
                Logger.error(exc);
            }
        }
	}

	/**
	 * Header height the swipe indicator must clear: 48 dp in landscape and 56 dp in portrait, each
	 * 46 dp more when nested in a parent fragment, giving 94 and 102 dp.
	 */
	public int getHeaderOffset() {

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (getParentFragment() != null) {
				return DisplayUtils.dpToPx(appContext, 94);
			} else {
				return DisplayUtils.dpToPx(appContext, 48);
			}
		} else {
			if (getParentFragment() != null) {
				return DisplayUtils.dpToPx(appContext, 102);
			} else {
				return DisplayUtils.dpToPx(appContext, 56);
			}
		}
	}

	/**
	 * Inserts null placeholder rows into list: the first after layoutItems rows, then one after
	 * every interval rows. With removeEmpty existing nulls are stripped first; with isPaging the
	 * spacing continues from the rows already in the adapter instead of starting fresh.
	 */
	public final void setupLayoutPlaceholders(List<FeedItem> list, boolean removeEmpty, boolean isPaging) {
		if (removeEmpty) {
			for (Iterator<FeedItem> iterator = list.iterator(); iterator.hasNext(); ) {
				FeedItem item = iterator.next(); // must be called before you can call iterator.remove()
				if (item == null) {
					iterator.remove();
				}
			}
		}
		// number of items between two placeholders
		int interval = 10;
		// layoutItems is the row count before the first placeholder; both values follow the same
		// width thresholds as setupLayout.
		int columns = 1;
		int layoutItems = 1;
		Display display = getActivity()
				.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = getResources()
				.getDisplayMetrics().density;
		float dpWidth = outMetrics.widthPixels / density;

		if (getActivity() != null) {
			// use two columns on wide screens
			columns = (dpWidth >= gutterPx * 2 + 640 + 20) ? 2 : 1;
			layoutItems = (dpWidth >= gutterPx * 2 + 640 + 20) ? 2 : 1;
			columns = (dpWidth >= gutterPx * 2 + 960 + 20) ? 2 : columns;
			layoutItems = (dpWidth >= gutterPx * 2 + 960 + 20) ? 2 : layoutItems;
		}

		if (module != null) {
			if (TextUtils.isEmpty(module.getLayout())) {
				module.setLayout(appContext.settings.getDefaultLayout());
			}

			if (module.getLayout().equals("GRID")
					|| module.getLayout().equals("GRID_COMPACT")
					|| module.getLayout().equals("TILE")) {
				// Grids place the first placeholder after one full row and then every five rows,
				// e.g. with one column after 3 items and then every 15.
				layoutItems = columns * 3;
				interval = layoutItems * 5;
				if (module.getLayout().equals("TILE")) {
					// Tiles use two per column, e.g. one column gives the first placeholder after
					// 2 items and then every 10.
					columns = columns * 2;
					interval = columns * 5;
					layoutItems = columns;
				}
			} else if (module.getLayout().equals("CARD_MAGAZINE")
					|| module.getLayout().equals("CARD_MAGAZINE_X2")
					|| module.getLayout().equals("CARD_MAGAZINE_X3")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
				if(module.getLayout().contains("FLAT"))
				{
					if(module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")){
						columns = 2 * columns;
						interval = columns * 5;
					}else if(module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")){
						columns = 3 * columns;
						interval = columns * 5;
					}
				}else{
					if(module.getLayout().equals("CARD_MAGAZINE_X2")) {
						columns = 2 * columns;
						interval = columns * 5;
					}else if(module.getLayout().equals("CARD_MAGAZINE_X3")){
						columns = 3 * columns;
						interval = columns * 5;
					}
				}
				// Magazine cards start after one row; X2 and X3 space placeholders every five rows
				// of 2 or 3 cards per column, plain ones keep every 10.
				layoutItems = columns;
			}
		}

		if (isPaging == true && removeEmpty == false) {
			// breakPoint counts the rows after the last placeholder in the adapter. E.g. one
			// column, 34 rows (leading null, 30 items, nulls at 2, 13 and 24): (34 - 1 - 2) % 11 =
			// 9, so the page's first null goes at 10 - 9 = 1, keeping 10 items between
			// placeholders.
			int breakPoint = ((adapter.getItems().size() - layoutItems - 2) % (interval+1));
			if (list != null) {
				for (int index = interval - breakPoint; index <= list.size(); index++, index += interval) {
					list.add(index, null);
				}
			}
		} else if (list != null) {
			// Each insert shifts later rows, so the step of interval plus one skips the inserted
			// null; index may equal the size, so a null can land at the very end.
			for (int index = layoutItems; index <= list.size(); index++, index += interval) {
				list.add(index, null);
			}
		}
	}

	/**
	 * Applies a layout picked in LayoutPickerFragment: placeholders are respaced for the new
	 * layout, adapter and layout manager are detached, and setupLayout builds both anew with
	 * needRefresh set. For an ad-free app the list is reused without placeholder changes.
	 */
	@Override
	public void onLayoutChanged(String layout) {
		module.setLayout(layout);

		List<FeedItem> list = adapter.getItems();
		if (!appContext.adFree) {
			setupLayoutPlaceholders(list, true, false);
			list.add(0, null); // placeholder
		}

		recyclerView.setAdapter(null);
		recyclerView.setLayoutManager(null);
		setupLayout(true, list, false, true);
		if (adapter.getItemCount() <= 1) {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(adapter);
			}
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Scrolls so the anchor item sits gridColumns positions below the target, e.g. an anchor at 10
	 * in a 3-span grid scrolls to 7; the anchor is cleared even when not found or on error.
	 */
	public final void scrollToTopItem(int gridColumns) {
        try {
            if (scrollAnchorId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(scrollAnchorId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - gridColumns);
                    }
                }
            }
        } catch (Exception exc) {
            Logger.error(exc);
        } finally {
            scrollAnchorId = null;
        }
	}

	// shows the refresh indicator after a short delay while work is pending
	public final void showRefreshDelayed() {
		// Each call adds one pending request; the indicator appears 500 ms later only if the count
		// is still above zero, so work finished sooner never shows it.
		refreshCount++;
		swipeRefresh.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (FeedItemListFragment.this.refreshCount > 0) {
					FeedItemListFragment.this.swipeRefresh.setRefreshing(true);
				}
			}
		}, 500);
	}

	/**
	 * Zeroes the count instead of decrementing it, so one finished task cancels every pending
	 * show; the indicator is hidden 500 ms later.
	 */
	public final void stopRefreshingDelayed() {
		refreshCount = 0;
		swipeRefresh.postDelayed(() -> hideRefreshing(), 500);
	}

	private void hideRefreshing() {
		if (FeedItemListFragment.this.swipeRefresh.isRefreshing()) {
			FeedItemListFragment.this.swipeRefresh.setRefreshing(false);
		}
	}

	/**
	 * Saves the chosen sort order and drops the adapter, so the following RefreshTask builds a new
	 * one through setupLayout instead of feeding the old one.
	 */
	public final void showSortDialog() {
		try {
		int checkedItem = 0;
		CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);
		checkedItem = appContext.settings.getSortOrder();
		new MaterialAlertDialogBuilder(getActivity()).setSingleChoiceItems(items,
				checkedItem,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// save preference
						appContext.settings.setSortOrder(which);
						adapter = null;
						recyclerView.setAdapter(null);
						// reload
						refreshList();
						dialog.dismiss();
					}
				}).show();
		} catch (Exception exc) {
			Logger.error(exc);
		}
	}

	/**
	 * Set in onPause and consumed by onResume, which then runs UpdateStatesTask once.
	 */
	public boolean paused = false;

	public final void toggleStar(int position) {
		try
		{
			new ToggleStarTask(position).execute();
		} catch (Exception exc) {
			Logger.error(exc);
		}
	}

	/**
	 * Starts an mp4 download for an item with no existing download, passing its feed item id as a
	 * string, then shows a 6000 ms snackbar; an existing download or a missing manager does
	 * nothing.
	 */
	public void downloadItem(int position) {
		FeedItem feedItem = getFeedItemAt(position);
		if (feedItem == null) {
			return;
		}

		if (ExoDownLoadManger.getSingle() == null) {
			return;
		}
		DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
		Download download = exoDownloadTracker.getDownload(feedItem.getMediaUrl());
		if (download == null) {
			exoDownloadTracker.download(getFragmentManager(),
					feedItem.getFeedItemId().toString(),
					feedItem.getTitle(),
					feedItem.getMediaUrl(),
					"mp4",
					new DefaultRenderersFactory(getContext()));

			Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
					getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
			appContext.themeManager.styleSnackbar(snackbar);
			snackbar.show();
			activity.updateBottomViews();
		}
	}

	public final void toggleRead(int position) {
		try
		{
			new ToggleReadTask(position).execute();
		} catch (Exception exc) {
			Logger.error(exc);
		}
	}

	public final void togglePlayed(int position) {
		try
		{
			new TogglePlayedTask(position).execute();
		} catch (Exception exc) {
			Logger.error(exc);
		}
	}

	public final void goToChannel(int position) {
		new GoToChannelTask(position).execute();
	}

	/**
	 * A new receiver is made on each resume for the app's broadcast action and paired with
	 * unregisterReceiver in onPause.
	 */
	public final void registerReceiver() {

		receiver = new FeedBroadcastReceiver(this);

		IntentFilter filter = new IntentFilter(appContext.broadcastAction);
		getActivity().registerReceiver(receiver, filter);
	}

	public final void unregisterReceiver() {
		getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Passes the full adapter list, placeholders included, to the host along with the paging state
	 * and the tapped position.
	 */
	public final void openItem(int position) {
		listener.openItems(adapter.getItems(), module, displayType, searchTerm, loadPage, endReached, position, moduleId);
	}

	/**
	 * Unsubscribes only after the warning dialog is confirmed; cancel just dismisses it.
	 */
	public final void confirmUnsubscribe() {
		try
		{
			SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(),SweetAlertDialog.WARNING_TYPE);

			sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
		    sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
			sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
			sweetAlertDialog.setCancelable(true);
			sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(final SweetAlertDialog dialog) {
					UnsubscribeTask unsubscribeFeedTask= new UnsubscribeTask();
					unsubscribeFeedTask.execute();

					dialog.dismiss();
				}
			});

			sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel),new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(final SweetAlertDialog dialog) {
					dialog.dismiss();
				}
			});
			sweetAlertDialog.show();
		} catch (Exception exc) {
			Logger.error(exc);
		}
	}

	/**
	 * Asks first only when the confirm setting is on; only the positive button starts
	 * MarkAllReadTask.
	 */
	public void confirmMarkAllRead() {
		try
		{
			DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							new MarkAllReadTask().execute();
							break;
						default:
							break;
					}
				}
			};

			if (appContext.settings.isConfirmMarkAllRead()) {
				new MaterialAlertDialogBuilder(getActivity())
						.setMessage(R.string.confirm_message)
						.setPositiveButton(getString(R.string.ok), confirmListener)
						.setNegativeButton(getString(R.string.cancel),
								confirmListener).show();
			} else {
				new MarkAllReadTask().execute();
			}
		} catch (Exception exc) {
			Logger.error(exc);
		}
	}

	/**
	 * Confirming passes a null list, so DeleteAllTask queries and filters the whole view; the flag
	 * selects read-only deletion.
	 */
	public void confirmDeleteItems(boolean _deleteReadOnly) {
		try {
			SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);

			sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
			sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
			sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
			sweetAlertDialog.setCancelable(true);
			sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(final SweetAlertDialog dialog) {

					DeleteAllTask deleteAllTask = new DeleteAllTask(null, true, _deleteReadOnly);
					deleteAllTask.execute();

					dialog.dismiss();
				}
			});

			sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(final SweetAlertDialog dialog) {
					dialog.dismiss();
				}
			});
			sweetAlertDialog.show();
		} catch (Exception exc) {
			Logger.error(exc);
		}
	}


	/**
	 * Opens the layout picker for this module with this fragment as listener, so a choice arrives
	 * in onLayoutChanged.
	 */
	public final void showSpeedDialog() {
		LayoutPickerFragment fragment = LayoutPickerFragment.newInstance();
		fragment.moduleId = moduleId;
		fragment.module = module;
		fragment.listener = this;
		fragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");

		fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {

			}

		});
	}

	/**
	 * A pull reloads the list and, except for a preview, starts a sync: only this module for a
	 * Feed module, a full sync when getSyncState() is 0, and otherwise just the toast. The
	 * indicator is cleared after one second regardless of progress.
	 */
	@Override
	public void onRefresh() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				FeedItemListFragment.this.swipeRefresh.setRefreshing(false);
			}
		}, 1000);
		refreshList();
		if (displayType != Types.DisplayType.Preview) {
			if (module != null && module.getType().equals("Feed")) {
				refreshModuleFeeds();
			}
			else if(appContext.getSyncState()==0){
				Toast.makeText(appContext,
						R.string.sync_started, Toast.LENGTH_LONG).show();

				appContext.syncManager.syncAll(true);
			}
			else {
				Toast.makeText(appContext,
						R.string.sync_started, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Checks the visible rows and redraws only those whose download progress or playing state
	 * differs from the download tracker and the player state, then reposts itself on the view for
	 * one second later.
	 */
	public final void refreshVisibleItemStates() {
        try {
            DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }

            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

            // Loop over number of visible views
            for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                FeedItem feedItem = adapter.getItem(i);


                if (feedItem != null
                        && feedItem.getFeedItemId() != null
                        && feedItem.getFeedItemId() >= 0) {
                    if (feedItem.getEnclosureLink() != null && exoDownloadTracker != null) {
                        Download download = exoDownloadTracker.getDownload(feedItem.getMediaUrl());

                        if (download != null) {

                            // State and percentage are copied onto the item before notifying, so
                            // the next pass sees no change for it.
                            if (feedItem.DownloadState != download.state ||
                                    feedItem.PercentDownloaded != download.getPercentDownloaded()) {
                                feedItem.DownloadState = download.state;
                                feedItem.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(i, feedItem);
                                Logger.debug("mAdapter: " + i);
                            }
                        } else if (feedItem.DownloadState != -2 &&
                                feedItem.DownloadState != -1) {
                            feedItem.DownloadState = -1;
                            adapter.notifyItemChanged(i, feedItem);
                            Logger.debug("mAdapter: " + i);
                        }
                    }
                    // Redraws when the item's isPlaying flag disagrees with whether it is the
                    // currently playing item.
                    if ((!feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) ||
                        (feedItem.isPlaying && !feedItem.getFeedItemId().equals(appContext.playingFeedItemId))) {
                        adapter.notifyItemChanged(i, feedItem);
                        Logger.debug("mAdapter: " + i);
                    }

                    if (feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) {
                        if (feedItem.playState != appContext.playState) {
                            adapter.notifyItemChanged(i, feedItem);
                            Logger.debug("mAdapter: " + i);
                        }
                    }

                }
            }
        } catch (Exception exc) {
            Logger.error(exc);
        }

		// The next pass is posted only while the fragment has a view.
		if (getView() != null)
			getView().postDelayed(refreshRunnable, 1000);
	}

	/**
	 * Schedules the first poll in onResume; onPause removes its pending callbacks.
	 */
	public Handler delayHandler=new Handler();

	public final Runnable refreshRunnable=new Runnable() {
		public void run()
		{
			FeedItemListFragment.this.refreshVisibleItemStates();
		}
	};

	/**
	 * Reloads the list whenever the bottom sheet becomes hidden or collapsed; registered in
	 * onResume and removed in onPause.
	 */
	public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
		@Override
		public void onStateChanged(View bottomSheet, int newState) {
			try {
			if (newState == BottomSheetBehavior.STATE_HIDDEN) {
				refreshList();
			} else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
				refreshList();
				}
			} catch (Exception exc) {
				Logger.error(exc);
			}
		}

		@Override
		public void onSlide(View bottomSheet, float slideOffset) {

		}


	};

}
