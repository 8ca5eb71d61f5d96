/*
 * Lists the topics of one forum module, and in subscribed mode its subscribed forums too, in a
 * paged ListView. The host must implement OnTopicSelectedListener. onCreate sets appContext and
 * onViewCreated sets up pull-to-refresh. onActivityCreated reads the arguments, wires the list
 * with its header spacer and loading footer, and starts the first LoadTopicsTask. Each task asks a
 * service call chosen by displayMode for page + 1. Its onPostExecute advances page, turns the
 * results into TopicItem rows and appends them to the shared TopicAdapter. Refresh, the refresh
 * menu item and a new-topic result reset page to -1, clear the adapter and load again, while
 * onScroll fetches the next page at the list end.
 */
package app.forum.account;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.api.ForumApi;
import app.core.api.result.ApiResult;
import app.core.common.ColorHelper;
import app.core.common.MenuHelper;
import app.core.constant.Constants.TopicDisplayMode;
import app.core.data.forum.ForumForum;
import app.core.data.forum.ForumTopic;
import app.core.data.forum.TopicItem;
import app.core.data.forum.TopicItem.TopicViewType;
import app.core.helper.BackgroundTask;
import app.core.model.forum.ForumModule;
import app.core.util.DateUtils;
import app.core.util.DisplayUtils;
import app.core.util.Logger;
import app.feed.model.Types;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.your.story.feed.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
		SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
	/**
	 * Set in onCreate from the activity's application context, so it is ready before onViewCreated
	 * reads its theme manager.
	 */
	public ApplicationContext appContext;
	/**
	 * Read from ARG_MODULE_ID in onActivityCreated and passed to every forum service call and to
	 * each screen this fragment opens.
	 */
	public long moduleId;
	public Module module;
	/**
	 * Loaded by module id in onActivityCreated; LoadTopicsTask loads the name and menu items when
	 * they are still null, and the sign-in checks for menus and the floating button read it.
	 */
	public ForumModule forum;
	public ObservableListView listView;
	public TextView emptyView;
	/**
	 * Created by the first successful load and kept by the fragment across reloads, which only
	 * clear it; onActivityCreated attaches it to a newly created list when the last task has
	 * finished.
	 */
	public TopicAdapter adapter;

	/**
	 * onScroll, onRefresh and the refresh menu item only replace this task once it is null or
	 * FINISHED.
	 */
	public LoadTopicsTask loadTask;
	/**
	 * Stays true until a page comes back with fewer than pageSize topics or the mode has no
	 * paging; it decides whether the loading footer is shown and whether scrolling to the end
	 * loads more.
	 */
	public boolean hasMore = true;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, so onScroll starts no second load while
	 * one is in flight.
	 */
	public boolean loading = false;
	/**
	 * Index of the last page merged, -1 meaning none; a task asks for page + 1 and only a
	 * successful result advances it, so after the first page page is 0 and the next request asks
	 * for 1.
	 */
	public int page = -1;
	/**
	 * Topics asked for per request; a shorter result ends paging.
	 */
	public int pageSize = 20;
	public int startOffset = 0;
	/**
	 * Chooses the service call in doInBackground; only Browse shows the new-thread item and the
	 * floating button.
	 */
	public TopicDisplayMode displayMode;
	public String userName;
	public String userId;
	public String searchQuery;
	public String forumId;
	public FloatingActionButton floatingButton;
	/**
	 * Set in onCreateOptionsMenu to true only for Browse; onActivityCreated and the scroll
	 * callbacks read it before showing or hiding the button.
	 */
	public boolean fabVisible = false;
	/**
	 * Loading row at the list end, added while hasMore is true and removed once the last page is
	 * reached.
	 */
	public View footerView;
	public View headerView;
	public MultiSwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the fragment; onRefresh uses it to stop the refresh spinner 1000 ms later.
	 */
	public final Handler handler = new Handler();
	/**
	 * 1 when a spacer header is added, else 0; list positions minus this give adapter positions,
	 * so with a header a tap on list position 3 opens adapter item 2.
	 */
	public int headerCount;
	/**
	 * Set only when the host is MainActivity; onUpOrCancelMotionEvent hides or shows its toolbar
	 * when it is set.
	 */
	public MainActivity mainActivity;

	// Events
	public OnTopicSelectedListener listener;

	/**
	 * Taken from the options menu; it is collapsed after a submitted search and expanded by the
	 * app bar search text.
	 */
	public MenuItem searchMenuItem = null;
	public SearchView searchView;

	// Load topics
	public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
		/**
		 * The sticky and announcement lists are fetched only for page 0 in Browse mode and are put
		 * in front of the regular topics.
		 */
		public List<ForumTopic> stickyTopics;
		public List<ForumTopic> annTopics;
		public List<ForumTopic> topics;
		/**
		 * Filled only for page 0 in Subscribed mode; each forum becomes a forum row placed before
		 * the topic rows.
		 */
		public List<ForumForum> forums;
		/**
		 * Kept apart from doInBackground's return value: it carries the ApiResult flag of the
		 * started-by and replied-by calls, and false shows errorMessage and skips merging, while
		 * an exception is reported through the return value.
		 */
		public boolean success = true;
		public String errorMessage;

		@Override
		public void onPreExecute() {
			// Set before the background work starts so a scroll event in the meantime does not
			// start a second task.
			loading = true;

			// The full-screen progress bar appears only when no rows are listed; with rows present
			// the footer row shows loading instead.
			if (adapter == null || adapter.getCount() == 0) {
				showProgress();
			}
			// A first page, as a reload asks for, pages on to the end again.
			if (page == -1 && !hasMore && footerView != null) {
				hasMore = true;
				listView.addFooterView(footerView, null, false);
			}
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// page holds the last merged page, so after a reload set it to -1 this asks for
				// page 0.
				int pageToLoad = page + 1;

				// The forum name is loaded by module id only while it is still unknown.
				if (forum.name == null) {
					appContext.forumService.loadForumNameByModuleId(moduleId);
				}

				// Categories are loaded once per forum service from the two menu JSON strings, and
				// only then are the module's menu items loaded, while forum.menuItems is null.
				if (forum.menuItems == null) {
					if (!appContext.forumService.isLoadedForumCategories()) {
						String initMenuJson = appContext.forumService.getInitMenuJson(forum);
						String mainMenuJson = appContext.forumService.getMainMenuJson(forum);
						appContext.forumService.loadForumCategories(initMenuJson, mainMenuJson);
					}
					appContext.forumService.loadForumMenuItems(moduleId);
				}

				if (displayMode == TopicDisplayMode.Browse) {
					// Two extra requests for the first page only, differing from the regular call
					// only in their last argument, which is an empty string for the regular list.
					if (pageToLoad == 0) {
						stickyTopics = appContext.forumService.loadTopicsWithParent(moduleId, forumId, pageToLoad, pageSize, "TOP");
						annTopics = appContext.forumService.loadTopicsWithParent(moduleId, forumId, pageToLoad, pageSize, "ANN");
					}

					topics = appContext.forumService.loadTopicsWithParent(moduleId, forumId, pageToLoad, pageSize, "");
				} else if (displayMode == TopicDisplayMode.Subscribed) {
					topics = appContext.forumService.loadSubscribedTopics(moduleId, pageToLoad, pageSize);
					
					// Unread topic counts and the subscribed forums are refreshed with the first
					// page only, not on each scroll.
					if (pageToLoad == 0) {
						appContext.forumService.loadUnreadTopicsByModuleId(moduleId);
						forums = appContext.forumService.loadSubscribedForums(moduleId);
					}
				} else if (displayMode == TopicDisplayMode.Participated) {
					topics = appContext.forumService.loadParticipatedTopics(moduleId, pageToLoad, pageSize, userName, userId);
				} else if (displayMode == TopicDisplayMode.Unread) {
					topics = appContext.forumService.loadUnReadTopics(moduleId, pageToLoad, pageSize);
				} else if (displayMode == TopicDisplayMode.Timeline) {
					topics = appContext.forumService.loadTimeLineTopics(moduleId, pageToLoad, pageSize);
				} else if (displayMode == TopicDisplayMode.StartedBy) {
					// These modes return an ApiResult; a null result leaves topics null and
					// success true, which onPostExecute shows as an empty list.
					ApiResult<List<ForumTopic>> topicsResult = appContext.forumService.loadStartedByTopics(moduleId, userName, userId);
					if (topicsResult != null) {
						topics = topicsResult.data;
						success = topicsResult.success;
						errorMessage = topicsResult.message;
					}

					// No paging for started by
					hasMore = false;
				} else if (displayMode == TopicDisplayMode.RepliedBy) {
					ApiResult<List<ForumTopic>> topicsResult = appContext.forumService.loadRepliedByTopics(moduleId, userName, userId);
					if (topicsResult != null) {
						topics = topicsResult.data;
						success = topicsResult.success;
						errorMessage = topicsResult.message;
					}

					// No paging for replied by
					hasMore = false;
				} else if (displayMode == TopicDisplayMode.Search) {
					// The query comes from ARG_SEARCH_QUERY in the arguments.
					topics = appContext.forumService.loadSearchTopics(moduleId, pageToLoad, pageSize, searchQuery);
				}

			} catch (Exception e) {
				// Any failure, including one in the name or menu loading, is logged and reported
				// as false, which onPostExecute answers with the standard error toast.
				Logger.error(e);
				return false;
			}
			return true;
		}

		@Override
		public void onPostExecute(final Boolean success) {
			try {
				// The task may finish after the fragment has left its activity; views and
				// resources are not touched then.
				if (!isAdded()) {
					return;
				}
				// Whatever the outcome, the next scroll to the end may load again.
				loading = false;

				// Only the ApiResult modes can clear this flag; rows already loaded stay visible
				// and only an empty list falls back to the empty view.
				if (this.success == false) {
					if (!TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
					}

					if (adapter != null && adapter.getCount() > 0) {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}

					fadeOutProgress();
					return;
				}

				// success here is the value doInBackground returned, false after an exception.
				if (success != null && success) {
					// Nothing came back, so page is not advanced and the same page is asked for
					// next time.
					if (topics == null && forums == null) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						fadeOutProgress();
						return;
					}

					// Subscribed forums may come without topics: they are listed alone.
					if (topics == null) {
						topics = new ArrayList<ForumTopic>();
					}

					// The only place page advances, so a failed load repeats the same page.
					page++;

					// Each add(0, ...) puts the item on top, so each list ends up reversed and
					// announcements land above stickies; with stickies [A, B] and announcements
					// [C] the list starts C, B, A, and closed topics are skipped.
					if (page == 0) {
						if ((stickyTopics != null) && (stickyTopics.size() > 0)) {
							for (ForumTopic topic : stickyTopics) {
								if (topic.isClosed) {
									continue;
								}
								topic.isSticky = true;
								topics.add(0, topic);
							}
						}

						if ((annTopics != null) && (annTopics.size() > 0)) {
							for (ForumTopic topic : annTopics) {
								if (topic.isClosed) {
									continue;
								}
								topic.isAnnouncement = true;
								topics.add(0, topic);
							}
						}
					}

					// Rows are built with forums first and topics after, so on a subscribed first
					// page forum rows come before every topic row.
					List<TopicItem> topicItems = new ArrayList<TopicItem>();

					if ((forums != null) && (forums.size() > 0)) {
						for (ForumForum forum : forums) {
							TopicItem forumItem = new TopicItem();
							forumItem.type = TopicViewType.Forum;
							forumItem.forumId = forum.forumId;
							forumItem.forumTitle = forum.title;
							forumItem.forumDescription = forum.description;
							forumItem.isUnread = forum.isUnread;
							forumItem.subOnly = forum.subOnly;
							topicItems.add(forumItem);
						}
					}

					// Each topic is copied field by field into its own TopicItem, and the adapter
					// and menu actions work on these copies.
					for (ForumTopic topic : topics) {
						TopicItem topicItem = new TopicItem();
						topicItem.type = TopicViewType.Topic;
						topicItem.forumId = topic.forumId;
						topicItem.topicId = topic.topicId;
						topicItem.title = topic.title;
						topicItem.isSticky = topic.isSticky;
						topicItem.isAnnouncement = topic.isAnnouncement;
						topicItem.isLocked = topic.isLocked;
						topicItem.isClosed = topic.isClosed;
						topicItem.replyNum = topic.replyNum;
						topicItem.isUnread = topic.isUnread;
						topicItem.viewNum = topic.viewNum;
						topicItem.lastReplyAuthor = topic.lastReplyAuthor;
						topicItem.author = topic.author;
						topicItem.displayName = topic.displayName;
						topicItem.likeNum = topic.likeNum;
						topicItem.lastReplyTime = topic.lastReplyTime;
						topicItem.timestamp = topic.timestamp;
						topicItem.shortContent = topic.shortContent;
						topicItem.iconUrl = topic.iconUrl;
						topicItem.isSubscribed = topic.isSubscribed;
						topicItem.folder = topic.folder;
						topicItem.lastReplyId = topic.lastReplyId;
						topicItem.authorId = topic.authorId;
						topicItem.prefix = topic.prefix;
						topicItem.realTopicId = topic.realTopicId;
						topicItem.lastReplyAuthorId = topic.lastReplyAuthorId;
						topicItem.movedForumId = topic.movedForumId;
						topicItem.firstPostId = topic.firstPostId;
						topicItems.add(topicItem);
					}

					// The first adapter gets the theme's topic card layout as layoutId; later
					// pages are appended with addAll.
					if (adapter == null) {
						if (appContext.themeManager.isDarkTheme()) {
							adapter = new TopicAdapter(appContext, R.layout.forum_topic, topicItems, R.layout.forum_topic_item_card_dark);
						} else {
							adapter = new TopicAdapter(appContext, R.layout.forum_topic, topicItems, R.layout.forum_topic_item_card_light);
						}
						listView.setAdapter(adapter);
					} else {
						adapter.addAll(topicItems);

						// The list may be a newly created view with no adapter yet, while the
						// adapter was kept by the fragment.
						if (listView.getAdapter() == null) {
							listView.setAdapter(adapter);
						}
					}

					// The count includes stickies and announcements put in on page 0, so with
					// pageSize 20, 18 regular topics plus 3 sticky give 21 and paging goes on.
					if (topics.size() < pageSize) {
						// No more to load
						hasMore = false;
					}

					// Removing the footer stops onScroll from reaching the list end, so no further
					// pages are requested until a reload.
					if (!hasMore) {
						listView.removeFooterView(footerView);
					}

					// The empty view replaces the list only when the adapter holds no rows.
					if ((adapter == null) || (adapter.getCount() == 0)) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					} else {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}

				
					if (page == 0) {
						// After a first page the list scrolls to the first row below the header.
						listView.setSelectionAfterHeaderView();
					}
	
					fadeOutProgress();
				} else {
					// The background work threw; the standard message is shown.
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
					// Rows already loaded stay visible.
					boolean empty = adapter == null || adapter.getCount() == 0;
					listView.setVisibility(empty ? View.GONE : View.VISIBLE);
					emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
	
					fadeOutProgress();
				}
			} catch (Exception e) {
				Logger.error(e);
			}
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	// Toggle subscribe Task
	public class SubscribeTask extends BackgroundTask<Void, Void, ApiResult<Void>> {
		/**
		 * Looked up from the adapter on the UI thread in onPreExecute; it is the adapter's own row
		 * object, so flipping its flag shows on the next bind.
		 */
		public TopicItem topic;
		/**
		 * Adapter position, with the header already taken off by the caller.
		 */
		public int position;

		public SubscribeTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Shown here and faded out in onPostExecute whatever the outcome.
			showProgress();
			
			try {
				topic = adapter.getItem(position);
				// Forum rows and missing items ask for cancellation; if the lookup throws, topic
				// stays null, doInBackground fails inside its try and returns null, and
				// onPostExecute reports an error.
				if ((topic == null) || (topic.type != TopicViewType.Topic)) {
					this.cancel(false);
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}

		/**
		 * The flag on the shared TopicItem is flipped before the request, so later binds show the
		 * new state even while the call is in flight. A failed call flips it back.
		 */
		@Override
		public ApiResult<Void> doInBackground(Void... params) {
			try {
				if (topic.isSubscribed) {
					topic.isSubscribed = false;
					return appContext.forumService.unSubscribeTopic(moduleId, topic.topicId);
				} else {
					topic.isSubscribed = true;
					return appContext.forumService.subscribeTopic(moduleId, topic.topicId);
				}

			} catch (Exception e) {
				Logger.error(e);
			}
			// null stands for an exception and is handled in onPostExecute like a failed result.
			return null;
		}

		@Override
		public void onPostExecute(final ApiResult<Void> result) {
			// The progress bar is faded out on success and failure alike.
			fadeOutProgress();
			
			// On failure the server's message is shown if it has one, else the standard one;
			// flipping the flag back and redrawing undoes both the change made in doInBackground
			// and the icon change toggleSubscribe made on the visible row.
			if ((result == null) || (!result.success)) {
				if (result != null && !TextUtils.isEmpty(result.message)) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}
				if (topic != null) {
					topic.isSubscribed = !topic.isSubscribed;
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Adapters

	public class ViewHolder {
		// For forum
		public ImageView forumIcon;
		/**
		 * Forum rows fill only forumIcon and forumItemTitle, and topic rows fill the rest; since
		 * getItemViewType splits recycled views by type, each holder only meets rows of its own
		 * kind.
		 */
		public TextView forumItemTitle;

		// For topic
		public TextView topicTitle;
		public TextView topicAuthor;
		public TextView replyCount;
		public TextView likeCount;
		public ImageView replyIcon;
		public ImageView divider1;
		public TextView viewCount;
		public ImageView viewIcon;
		public ImageView divider2;
		public TextView topicTime;
		public TextView shortContent;
		public SimpleDraweeView userIcon;
		public ImageView stickyIcon;
		public ImageView annIcon;
		public ImageView likeIcon;
		public ImageView closeIcon;
		public ImageView divider3;
		public ImageView subscribeIcon;
		public RelativeLayout forumTitleLayout;
		public TextView forumTitle;
	}

	/**
	 * ArrayAdapter with two row types: forum rows inflate a theme-dependent browse card, and topic
	 * rows inflate layoutId, the topic card chosen by theme when the adapter was created.
	 */
	public class TopicAdapter extends ArrayAdapter<TopicItem> {
		public ApplicationContext appContext;
		public LayoutInflater inflater;
		public int layoutId;

		public TopicAdapter(Context mContext, int resource, List<TopicItem> topics, int layoutId) {
			super(mContext, resource, topics);
			// The application context is taken from whatever context is passed; the fragment
			// passes appContext.
			appContext = (ApplicationContext) mContext.getApplicationContext();
			this.layoutId = layoutId;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getViewTypeCount() {
			// getItemViewType returns the ordinal of each row's TopicViewType, and ListView needs
			// every type within 0 to this count minus one.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Reads through the fragment's adapter field, which refers to this instance by the
			// time the list asks, since setAdapter follows the assignment.
			return adapter.getItem(position).type.ordinal();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Forum rows take this branch; everything else is bound as a topic.
			if (getItemViewType(position) == TopicViewType.Forum.ordinal()) {
				// if we don't have our ViewHolder, create it
				try {
					ViewHolder holder = null;
					if (convertView == null) {
						if (appContext.themeManager.isDarkTheme()) {
							convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
						} else {
							convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
						}
						holder = new ViewHolder();
						holder.forumIcon = convertView.findViewById(R.id.icon);
						holder.forumItemTitle = convertView.findViewById(R.id.title);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					TopicItem item = adapter.getItem(position);
					holder.forumItemTitle.setText(item.forumTitle);

					// Title and icon are dimmed to the footer colour only for read forums when the
					// forum groups topics and the user is signed in, otherwise they get the title
					// colour.
					if (appContext.themeManager.isDarkTheme()) {
						if (forum.isDisplayTopicGroup() && forum.isSignedIn() && !item.isUnread) {
							holder.forumItemTitle.setTextColor(appContext.getResources()
									.getColor(R.color.theme_dark_footer));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
						} else {
							holder.forumItemTitle.setTextColor(appContext.getResources()
									.getColor(R.color.theme_dark_title));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
						}

					} else {
						if (forum.isDisplayTopicGroup() && forum.isSignedIn() && !item.isUnread) {
							holder.forumItemTitle.setTextColor(appContext.getResources()
									.getColor(R.color.theme_light_footer));
							holder.forumIcon.setColorFilter(appContext.getResources()
									.getColor(R.color.theme_light_footer));
						} else {
							holder.forumItemTitle.setTextColor(appContext.getResources()
									.getColor(R.color.theme_light_title));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}

				} catch (Exception ex) {
					Logger.error(ex);
				}
			} else {
				try {
					ViewHolder holder = null;
					if (convertView == null) {
						// layoutId is the dark or light topic card chosen when the adapter was
						// built.
						convertView = inflater.inflate(layoutId, null, false);
						holder = new ViewHolder();
						holder.topicTitle = convertView.findViewById(R.id.topictitle);
						holder.replyCount = convertView.findViewById(R.id.reply_num);
						holder.replyIcon = convertView.findViewById(R.id.reply_icon);
						holder.divider1 = convertView.findViewById(R.id.breaker);
						holder.likeCount = convertView.findViewById(R.id.like_num);
						holder.likeIcon = convertView.findViewById(R.id.like_icon);
						holder.divider3 = convertView.findViewById(R.id.breaker3);

						holder.viewCount = convertView.findViewById(R.id.view_num);
						holder.viewIcon = convertView.findViewById(R.id.view_icon);
						holder.divider2 = convertView.findViewById(R.id.breaker2);
						holder.subscribeIcon = convertView.findViewById(R.id.subscribe_icon);
						holder.topicAuthor = convertView.findViewById(R.id.topicauthor);
						holder.shortContent = convertView.findViewById(R.id.shortcontent);
						holder.topicTime = convertView.findViewById(R.id.topictime);
						holder.userIcon = convertView.findViewById(R.id.usericon);
						holder.stickyIcon = convertView.findViewById(R.id.topic_sticky);
						holder.annIcon = convertView.findViewById(R.id.topic_ann);						
						holder.closeIcon = convertView.findViewById(R.id.close);
						
						holder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);			
						holder.forumTitle = convertView.findViewById(R.id.forumtitle);	
			            
						convertView.setTag(holder);

					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					TopicItem item = adapter.getItem(position);

					if (appContext.themeManager.isDarkTheme()) {
						// The same dimming rule as forum rows: read topics are shown in the footer
						// colour only when grouping is on and the user is signed in.
						if (forum.isDisplayTopicGroup() && forum.isSignedIn() && !item.isUnread) {
							holder.topicTitle.setTextColor(appContext.getResources()
									.getColor(R.color.theme_dark_footer));
						} else {
							holder.topicTitle.setTextColor(appContext.getResources()
									.getColor(R.color.theme_dark_title));
						}

					} else {
						if (forum.isDisplayTopicGroup() && forum.isSignedIn() && !item.isUnread) {
							holder.topicTitle.setTextColor(appContext.getResources()
									.getColor(R.color.theme_light_footer));
						} else {
							holder.topicTitle.setTextColor(appContext.getResources()
									.getColor(R.color.theme_light_title));
						}
					}

					// Both branches set the flag because a recycled view keeps the strike-through
					// of the last topic it showed.
					if (item.isClosed) {
						holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					}
					
					holder.topicTitle.setText(item.title);

					if (appContext.themeManager.isDarkTheme()) {
						holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));

					} else {
						holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					}

					// The author shown is the last replier, then the author, then the display
					// name; the empty text when all are null clears a recycled row.
					String author = item.lastReplyAuthor;
					if (author == null) {
						author = item.author;
					}

					if (author == null) {
						author = item.displayName;
					}

					if (author == null) {
						holder.topicAuthor.setText("");
					} else {
						holder.topicAuthor.setText(author);
					}

					// Views, replies and likes are hidden with their icons when the count is zero
					// or negative.
					int viewNum = item.viewNum;
					if (viewNum > 0) {
						holder.viewCount.setText(String.valueOf(viewNum));
						holder.viewCount.setVisibility(View.VISIBLE);
						holder.viewIcon.setVisibility(View.VISIBLE);
					} else {
						holder.viewCount.setVisibility(View.GONE);
						holder.viewIcon.setVisibility(View.GONE);
					}

					int replyNum = item.replyNum;
					if (replyNum > 0) {
						holder.replyCount.setText(String.valueOf(replyNum));
						holder.replyCount.setVisibility(View.VISIBLE);
						holder.replyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.replyCount.setVisibility(View.GONE);
						holder.replyIcon.setVisibility(View.GONE);
					}
					
					// divider3 follows the like count alone, apart from the two dividers worked
					// out below.
					int likeNum = item.likeNum;
					if (likeNum > 0) {
						holder.likeCount.setText(String.valueOf(likeNum));
						holder.likeCount.setVisibility(View.VISIBLE);
						holder.likeIcon.setVisibility(View.VISIBLE);
						holder.divider3.setVisibility(View.VISIBLE);
					} else {
						holder.likeCount.setVisibility(View.GONE);
						holder.likeIcon.setVisibility(View.GONE);
						holder.divider3.setVisibility(View.GONE);
					}

					// Time
					Date itemLastReplyDate = item.lastReplyTime;
					Date itemTopicDate = item.timestamp;

					// Last reply time is used, else the creation time; a date falling today shows
					// only the time, any other date shows the date, both in the device's default
					// time zone.
					Date itemDate = itemLastReplyDate;
					if (itemDate == null) {
						itemDate = itemTopicDate;
					}

					if (itemDate != null) {
						holder.topicTime.setVisibility(View.VISIBLE);

						boolean isToday = DateUtils.isSameDay(itemDate, new Date());
						if (isToday) {
							holder.topicTime.setText(DateUtils.formatTime(appContext, itemDate, TimeZone.getDefault()));
						} else {
							holder.topicTime.setText(DateUtils.formatDate(appContext, itemDate, TimeZone.getDefault()));
						}
					} else {
						// With no date the time view stays visible with empty text, so it still
						// counts toward the dividers below.
						holder.topicTime.setVisibility(View.VISIBLE);
						holder.topicTime.setText("");
					}

					String shortContent = item.shortContent;

					if ((shortContent != null) && (shortContent.length() > 0)) {
						holder.shortContent.setText(item.shortContent);
						holder.shortContent.setVisibility(View.VISIBLE);
					} else {
						holder.shortContent.setVisibility(View.GONE);
					}

					// A non-empty icon URL is parsed and handed to the drawee view; otherwise the
					// theme's default avatar is shown.
					String iconUrl = item.iconUrl;
					if ((iconUrl != null) && (iconUrl.length() > 0)) {
						Uri uri = Uri.parse(item.iconUrl);
						holder.userIcon.setImageURI(uri);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.userIcon.setImageResource(R.drawable.default_avatar_light);
						}

					}

					if (item.isLocked) {
						holder.closeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.closeIcon.setVisibility(View.GONE);
					}

					if (item.isSticky) {
						holder.stickyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.stickyIcon.setVisibility(View.GONE);
					}

					if (item.isAnnouncement) {
						holder.annIcon.setVisibility(View.VISIBLE);
					} else {
						holder.annIcon.setVisibility(View.GONE);
					}

					// divider
					holder.divider1.setVisibility(View.GONE);
					holder.divider2.setVisibility(View.GONE);

					int dividerCheck = 0;

					if (holder.replyCount.getVisibility() == View.VISIBLE) {
						dividerCheck++;
					}

					if (holder.viewCount.getVisibility() == View.VISIBLE) {
						dividerCheck++;
					}

					if (holder.topicTime.getVisibility() == View.VISIBLE) {
						dividerCheck++;
					}

					// With all three visible both dividers show; with replies 5, views 0 and time
					// visible the count is 2 and not the replies-and-views case, so only divider2
					// shows; with one visible neither does.
					if (dividerCheck == 3) {
						holder.divider1.setVisibility(View.VISIBLE);
						holder.divider2.setVisibility(View.VISIBLE);
					} else if (dividerCheck == 2) {
						if (holder.replyCount.getVisibility() == View.VISIBLE
								&& holder.viewCount.getVisibility() == View.VISIBLE
								&& holder.topicTime.getVisibility() == View.GONE) {
							holder.divider1.setVisibility(View.VISIBLE);
							holder.divider2.setVisibility(View.GONE);
						} else {
							holder.divider1.setVisibility(View.GONE);
							holder.divider2.setVisibility(View.VISIBLE);
						}
					}
					
					// The subscribe icon mirrors the item flag, which SubscribeTask flips before
					// its request.
					if (item.isSubscribed) {
						holder.subscribeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.subscribeIcon.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					Logger.error(ex);
				}
			}

			return convertView;
		}

	}

	/**
	 * Implemented by the host activity, which onAttach casts to it; openTopic calls it with the
	 * module, forum and topic ids.
	 */
	public interface OnTopicSelectedListener {
		void onTopicSelected(Long moduleId, String forumId, String topicId);
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them; settings
	 * come only from the arguments bundle.
	 */
	public ForumTopicFragment() {

	}
	
	/**
	 * Takes an adapter position; forum rows are ignored, and the row is stored in the forum
	 * session before the listener is told, so the next screen can read it.
	 */
	public final void openTopic(int position) {
		try {
			TopicItem item = adapter.getItem(position);
			if ((item == null) || (item.type != TopicViewType.Topic)) {
				return;
			}

			appContext.forumSession.selectedTopic = item;
			listener.onTopicSelected(moduleId, item.forumId, item.topicId);
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}
	
	/**
	 * Passes "-1" as the parent id, so openSubForum picks a topic list or a browse screen from
	 * whether the forum has child forums.
	 */
	public final void openForum(int position) {
		try {
			TopicItem item = adapter.getItem(position);
			openSubForum(moduleId, item.forumId, "-1");
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}
	
	/**
	 * The visible row's icon changes at once, before the request; getItemView takes a list
	 * position, hence the added headerCount, and a failed request undoes the change in
	 * SubscribeTask.
	 */
	public final void toggleSubscribe(int position) {
		try {
			TopicItem topicItem = adapter.getItem(position);
			if (topicItem.isSubscribed) {
				ImageView unSubscribeIcon = getItemView(position + headerCount).findViewById(R.id.subscribe_icon);
				unSubscribeIcon.setVisibility(View.GONE);
			} else {
				ImageView subscribeIcon = getItemView(position + headerCount).findViewById(R.id.subscribe_icon);
				subscribeIcon.setVisibility(View.VISIBLE);
			}

			SubscribeTask task = new SubscribeTask(position);
			task.execute();
		} catch (Exception ex) {
			Logger.error(ex);
		} catch (Error e) {
			Logger.error(e);
		}
	}
	
	/**
	 * Shares plain text through a chooser: the subject is the title, and the text is the title, a
	 * blank line, then the topic URL built by ForumApi; forum rows and missing items are skipped.
	 */
	public final void shareTopic(int position) {
		try {
			TopicItem item = adapter.getItem(position);
			if (item == null) {
				return;
			}
			
			if (item.type != TopicViewType.Topic) {
				return;
			}
			
			String shareText = ForumApi.getTopicUrl(forum, item.topicId, item.title, item.forumId, item.isAnnouncement);

			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);

			share.putExtra(Intent.EXTRA_SUBJECT, item.title);
			share.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + shareText);
			share.setType("text/plain");

			startActivity(Intent.createChooser(share, getString(R.string.share)));
		} catch (Exception ex) {
			Logger.error(ex);
		} catch (Error e) {
			Logger.error(e);
		}
	}
	
	// Reads the action bar size from the current theme
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int[] attrs = {androidx.appcompat.R.attr.actionBarSize};
		TypedArray array = getActivity().obtainStyledAttributes(tv.data, attrs);
		// -1 is returned when the theme has no such size; the array is recycled because typed
		// arrays are pooled.
		int actionBarHeight = array.getDimensionPixelSize(0, -1);
		array.recycle();
		return actionBarHeight;
	}
	
	/**
	 * Opens a forum in the parent fragment's child fragment manager, so the fragment must be
	 * nested; a forum not found by id opens nothing.
	 */
	public void openSubForum(Long moduleId, String forumId, String parentForumId) {
		try {
			ForumModule forum = appContext.forumService.loadForum(moduleId);
			ForumForum lastForum = appContext.forumService.loadForumByForumId(moduleId, forumId);
			
			if (lastForum == null) {
				return;
			}
			
			// The forum has child forums if it is flagged so or another forum names it as parent
			boolean hasChildForum = false;
			if (lastForum.hasChildForum) {
				hasChildForum = true;
			} else {
				List<ForumForum> allForums = forum.forums;
				Iterator<ForumForum> forumIterator = allForums.iterator();
				
				while (forumIterator.hasNext()) {
					ForumForum curForum = forumIterator.next();
					if (curForum.parentId.equals(forumId)) {
						hasChildForum = true;
						break;
					}
				}
			}
			
			// != and == compare string references, not content; with "-1" from openForum, a forum
			// without child forums opens as a topic list and one with children opens
			// ForumBrowseFragment.
			if (((hasChildForum == false) && (parentForumId != forumId)) || (parentForumId == forumId)) {
				Fragment fragment = new ForumTopicFragment();
				Bundle args = new Bundle();
				args.putString(ForumTopicFragment.ARG_FORUM_ID, forumId);
				args.putLong(ForumTopicFragment.ARG_MODULE_ID, moduleId);
				args.putSerializable(ForumTopicFragment.ARG_DISPLAY_MODE, TopicDisplayMode.Browse);
				fragment.setArguments(args);

				// The new list replaces the topic frame and goes on the back stack, so Back
				// returns to this list.
				FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
				fragmentTransaction.addToBackStack("ForumTopicFragment");
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fragmentTransaction.commit();
			} else {
				Fragment browseFragment = new ForumBrowseFragment();
				Bundle bundle = new Bundle();
				bundle.putString("ForumId", forumId);
				bundle.putLong("ModuleId", moduleId);
				browseFragment.setArguments(bundle);

				FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.forum_browse_root_frame, browseFragment,
						"ForumBrowseFragment");
				fragmentTransaction.addToBackStack("ForumBrowseFragment");
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				fragmentTransaction.commit();
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Called only from onCreateOptionsMenu in MainActivity; it takes searchable info from the host
	 * activity's component and routes submit and close to this fragment.
	 */
	public final void setupSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));

			SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(info);
			}

			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		// false lets the SearchView apply its default handling of typed text.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra(ARG_MODULE_ID, moduleId);
		intent.putExtra(ARG_SEARCH_QUERY, query);
		appContext.startActivity(intent);

		if ((searchMenuItem != null) && (searchMenuItem.isActionViewExpanded())) {
			searchMenuItem.collapseActionView();
		}

		// true marks the submit as handled, so the SearchView launches no search of its own;
		// ForumSearchActivity was started above instead.
		return true;
	}

	@Override
	public boolean onClose() {
		// false keeps the SearchView's default close behaviour.
		return false;
	}
	
	
	@Override
	public void onRefresh() {
		// The spinner is stopped after 1000 ms whether or not the load has finished; the progress
		// bar covers the rest.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(false);
			}
		}, 1000);

		// A reload starts only when no task is running; it clears the rows, hides both views and
		// sets page to -1 so the new task asks for page 0, and Subscribed first resets the
		// module's unread counts.
		if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
			if (displayMode == TopicDisplayMode.Subscribed) {
				appContext.forumService.resetTopicUnreadCountForModule(moduleId);
			}

			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			
			page = -1;
			
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}
	
	/**
	 * A view animation does not change visibility, so the bar is set to GONE when the fade ends.
	 */
	public class HideProgressListener implements Animation.AnimationListener {
		public ProgressBar progressBar = null;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Without this the bar would come back at full opacity once the fade ended.
			progressBar.setVisibility(View.GONE);
		}
	}
	
	public final View getItemView(int position) {
		try {
			if (position >= listView.getFirstVisiblePosition() && (position <= listView.getLastVisiblePosition())) {

				// The index counts from the first visible child, so with first visible 4, list
				// position 6 is child 2; positions outside the visible range give null.
				final int childIndex = position - listView.getFirstVisiblePosition();
				return listView.getChildAt(childIndex);

			} else {
				return null;
			}
		} catch (Exception e) {
			Logger.error(e);
		}

		return null;
	}
	
	public final void showProgress() {
		try {
			ProgressBar progressBar = getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	public final void fadeOutProgress() {
		try {
			// Tasks may finish when the fragment has no view, so nothing is animated then.
			if (getView() != null) {
				ProgressBar progressBar = getView().findViewById(R.id.progress);
				Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new HideProgressListener(progressBar));
				progressBar.startAnimation(fadeOut);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without the container; the list, empty view, progress bar and button are looked
		// up in onActivityCreated.
		return inflater.inflate(R.layout.forum_topic_card, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		swipeRefreshLayout = view.findViewById(R.id.swipe_container);   
        // Pull-to-refresh calls onRefresh on this fragment.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
                
        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner starts below the action bar height plus 50 dp, with the start and end
        // margins added to that.
        int actionBarSize = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50f);
        swipeRefreshLayout.setProgressViewOffset(false, actionBarSize + progressBarStartMargin, actionBarSize + progressBarEndMargin);
        // Both the list and the empty view are given as swipeable children, so pulling works
        // whichever one is visible.
        swipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.empty);
        
        if (appContext.themeManager.isDarkTheme()) {
			swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		} else {
			swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			Bundle args = getArguments();
			// Arguments are read first because the service calls and list setup below need
			// moduleId, displayMode and forumId.
			moduleId = args.getLong(ForumTopicFragment.ARG_MODULE_ID);
			userName = args.getString(ForumTopicFragment.ARG_USER_NAME);
			userId = args.getString(ForumTopicFragment.ARG_USER_ID);
			searchQuery = args.getString(ForumTopicFragment.ARG_SEARCH_QUERY);
			module = appContext.database.getModule(moduleId);
			forum = appContext.forumService.loadForum(moduleId);

			displayMode = (TopicDisplayMode) args.getSerializable(ForumTopicFragment.ARG_DISPLAY_MODE);
			// forumId stays null when the argument is absent.
			if (args.containsKey(ForumTopicFragment.ARG_FORUM_ID)) {
				forumId = args.getString(ForumTopicFragment.ARG_FORUM_ID);
			}

			View view = getView();
			emptyView = view.findViewById(R.id.empty);

			listView = view.findViewById(R.id.list);
			
			headerCount = 0;
			
			// The spacer header is action bar height plus 54 dp in MainActivity and plus 4 dp in
			// ForumSearchActivity; other hosts get no header and headerCount stays 0.
			if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
				headerCount = 1;
				int headerOffset;
				if (getActivity() instanceof MainActivity) {
					headerOffset = 50;
				} else {
					headerOffset = 0;
				}
				
				headerView = new View(getActivity());
				headerOffset += 4;
				headerView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						getActionBarHeight() + DisplayUtils.dpToPx(appContext, headerOffset)));
									
				headerView.setMinimumHeight(getActionBarHeight());
				headerView.setClickable(true);
				listView.addHeaderView(headerView);
			}
			
			listView.setScrollViewCallbacks(this);				
			
			floatingButton = view.findViewById(R.id.float_action_button);
			try {
				// The button colour comes from the theme string, and the pressed colour is that
				// colour darkened by 0.2; a colour that does not parse is logged and the button
				// keeps its defaults.
				floatingButton.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
	            floatingButton.setColorPressed(ColorHelper.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
			} catch (Exception ex) {
				Logger.error(ex);
			}
			
			// fabVisible keeps whatever an earlier onCreateOptionsMenu set, such as when the view
			// is created again.
			if (fabVisible) {
				floatingButton.setVisibility(View.VISIBLE);
				floatingButton.show(false);
            } else {
            	floatingButton.setVisibility(View.GONE);
            	floatingButton.hide(false);
            }
			
			floatingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Signed-in users open the new-topic screen with request code 4, which
					// onActivityResult watches; others are sent to sign in.
					if (forum.isSignedIn()) {
						Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
						intent.putExtra(ARG_MODULE_ID, moduleId);
						intent.putExtra(ARG_FORUM_ID, forumId);
						startActivityForResult(intent, 4);
					} else {
						Intent intent = new Intent(appContext, ForumSignInActivity.class);
						intent.putExtra(ARG_MODULE_ID, moduleId);
						appContext.startActivity(intent);
					}
				}
			});

			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);

			registerForContextMenu(listView);
			
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
					if (((TopicItem) parent.getItemAtPosition(position)).type == TopicViewType.Forum) {
						// ListView positions include the header, so headerCount is taken off to
						// reach the adapter row.
						openForum(position - headerCount);
					} else {
						openTopic(position - headerCount);
					}
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Fires when the last visible index reaches the total, which counts header and
					// footer; with 22 items, first 15 and 7 visible the sum is 22 and the next
					// page loads.
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0
							&& ((firstVisibleItem + visibleItemCount) == totalItemCount)) {
						if (!loading) {
							// A load only starts once a task exists and has finished, so scrolling
							// before the first task is created does nothing.
							if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
								loadTask = new LoadTopicsTask();
								loadTask.execute();
							}
						}
					}
				}
			});

			// The footer goes in before any adapter is set, and only while more pages remain.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// A finished task leaves its rows in the kept adapter, which is put on the new list; a
			// task still running attaches the adapter itself in onPostExecute.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// First creation: the first page is loaded.
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Refresh stays enabled every time the menu is prepared.
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			// The menu position counts the header, so headerCount is taken off before the adapter
			// lookup.
			String title = adapter.getItem(info.position - headerCount).title;
			if (title != null) {
				menu.setHeaderTitle(title);
			}
			
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.forum_topic_context_menu, menu);
			
			MenuItem subscribeMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
            // Subscribing needs a signed-in user, so the item is hidden otherwise.
            if (!forum.isSignedIn()) {
            	subscribeMenuItem.setVisible(false);
            }
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {		
		// Context item events go to every fragment until one returns true, so a fragment the user
		// cannot see passes them on.
		if (!getUserVisibleHint()) {
			return false;
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	
		try { 
			if (item.getItemId() == R.id.menu_toggle_subscribe) {
				toggleSubscribe(info.position - headerCount);
	        	return true;
	        }
			else if (item.getItemId() == R.id.menu_share) {
				shareTopic(info.position - headerCount);
				return true;
			}
			else if (item.getItemId() == R.id.menu_jump_to_original_post) {
				return true;
			}
			else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
				return true;
			}
			else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
				return true;
			}
		} catch (Exception e) {
			Logger.error(e);
		}

		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment adds its own options menu; appContext is set here, before onViewCreated and
		// onActivityCreated read it.
		setHasOptionsMenu(true);
		
		if (getActivity() instanceof MainActivity) {
			mainActivity = (MainActivity) getActivity();
		}

		// The application context is cast to ApplicationContext, so the app must run with that
		// class as its application.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}
	
	/**
	 * Keys shared by the arguments bundle and the intent extras this fragment sends to other
	 * screens.
	 */
	public static final String ARG_MODULE_ID = "ARG_MODULE_ID";
	public static final String ARG_FORUM_ID = "ARG_FORUM_ID";
	public static final String ARG_DISPLAY_MODE = "ARG_DISPLAY_MODE";
	public static final String ARG_USER_NAME = "ARG_USER_NAME";
	public static final String ARG_USER_ID = "ARG_USER_ID";
	public static final String ARG_SEARCH_QUERY = "ARG_SEARCH_QUERY";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {

			// The host has to implement the listener, otherwise a ClassCastException naming the
			// host is thrown.
			listener = (OnTopicSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnTopicSelectedListener");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_topic_option_menu, menu);
		
		try {
			// Search
			searchMenuItem = menu.findItem(R.id.menu_search);
			// Search style 1 shows the item, but the sign-in check below sets visibility again, so
			// style 1 without sign-in or guest search still hides it.
			int searchMode = appContext.searchConfig.getSearchStyle();
			if (searchMode == 1) {
				searchMenuItem.setVisible(true);
			}
			
			if (forum.isSignedIn() || forum.isGuestSearchEnabled()) {
				searchMenuItem.setVisible(true);
				
				// Only MainActivity gets a working SearchView; other hosts hide the item even when
				// searching is allowed.
				if (getActivity() instanceof MainActivity) {
					searchView = (SearchView) searchMenuItem.getActionView();
					setupSearchView();
					searchMenuItem.setVisible(true);
				} else {
					searchMenuItem.setVisible(false);
				}
			} else {
				searchMenuItem.setVisible(false);
			}
			
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newThreadItem = menu.findItem(R.id.menu_new_thread);			
			newThreadItem.setVisible(displayMode == TopicDisplayMode.Browse);
			
			// The floating button, like the new-thread item, appears only in Browse mode.
			fabVisible = true;
			if (displayMode != TopicDisplayMode.Browse) {
				fabVisible = false;
			} 
			
			if (fabVisible) {
				floatingButton.show(false);
			} else {
				floatingButton.hide(false);
			}
			
			// Icons are tinted white when white is the foreground colour for the action bar
			// background, otherwise grey600.
			if (ColorHelper.getForegroundColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuHelper.tintIcon(appContext, refreshItem, R.color.white);
				
				newThreadItem.setIcon(R.drawable.pencil_outline);
				MenuHelper.tintIcon(appContext, newThreadItem, R.color.white);
				
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuHelper.tintIcon(appContext, searchMenuItem, R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuHelper.tintIcon(appContext, refreshItem, R.color.grey600);
				
				newThreadItem.setIcon(R.drawable.pencil_outline);
				MenuHelper.tintIcon(appContext, newThreadItem, R.color.grey600);
				
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuHelper.tintIcon(appContext, searchMenuItem, R.color.grey600);
			}
			
			MenuItem subscribeMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
            // The subscribe item is always hidden in the options menu.
            subscribeMenuItem.setVisible(false);
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_refresh) {
			// Same reload as onRefresh, without the spinner delay: cleared rows, page set to -1
			// and a new task, only when none is running.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
				if (displayMode == TopicDisplayMode.Subscribed) {
					appContext.forumService.resetTopicUnreadCountForModule(moduleId);
				}

				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				
				page = -1;
				
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		} else if (itemId == R.id.menu_new_thread) {
			if (forum.isSignedIn()) {
				Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
				intent.putExtra(ARG_MODULE_ID, moduleId);
				intent.putExtra(ARG_FORUM_ID, forumId);
				startActivityForResult(intent, 4);
			} else {
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra(ARG_MODULE_ID, moduleId);
				appContext.startActivity(intent);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
				
		// Request code 4 is the new-topic screen; RESULT_FIRST_USER from it reloads the list from
		// page 0 so the new topic shows.
		if (requestCode == 4) {
			if (resultCode == Activity.RESULT_FIRST_USER) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				
				page = -1;
				
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Each resume records the screen type with the screen tracker.
		appContext.screenTracker.setScreen(Types.ScreenType.FeedArticleView);
		
		// The host's app bar search text, if present, expands the search item when tapped and is
		// shown only for search style 2.
		TextView searchTextView = getActivity().findViewById(R.id.app_bar_search);
		if (searchTextView != null) {	
			searchTextView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					searchMenuItem.expandActionView();
				}
			});
			
			if (appContext.searchConfig.getSearchStyle() == 2) {
				searchTextView.setVisibility(View.VISIBLE);
			} else {
				searchTextView.setVisibility(View.GONE);
			}
		}
		
		// Puts this fragment's menu items back in the menu on each resume.
		setMenuVisibility(true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) { }

	@Override
	public void onDownMotionEvent() { }

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// Scrolling up hides the button and scrolling down shows it, both animated and only where
		// fabVisible is set; the hidden checks avoid repeated calls.
		if (scrollState == ScrollState.UP) {
            if (fabVisible && !floatingButton.isHidden()) {
            	floatingButton.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
        	if (fabVisible && floatingButton.isHidden()) {
            	floatingButton.show(true);
            }           
        } 
		
		// In MainActivity the toolbar follows the same rule, and the toolbar listener is told only
		// when the toolbar actually changes.
		if (mainActivity != null) {
			if (scrollState == ScrollState.UP) {
				if (mainActivity.isToolbarVisible()) {
					mainActivity.hideToolbar(null);
					appContext.toolbarListener.onToolbarHidden();
				}
			} else if (scrollState == ScrollState.DOWN) {
				if (!mainActivity.isToolbarVisible()) {
					mainActivity.showToolbar(null);
					appContext.toolbarListener.onToolbarShown();
				}
			}
		}
	}
}
