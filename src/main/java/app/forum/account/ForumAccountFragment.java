/*
 * Shows a forum module's account screen as two cards: an account card whose entries depend on
 * sign-in state and the module's enabled features, and a forum card with people and statistics
 * entries. onCreate stores the application context, and onActivityCreated reads the module id,
 * loads the module into the account field, hides both card views and starts LoadAccountTask. That
 * task makes sure config and user are loaded off the main thread, then builds fresh cards from the
 * account's state and shows them. The refresh menu item and activity result 111 rerun the load.
 * Tapping an entry opens the matching forum activity, and a search submitted in the options menu
 * opens the search activity.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.core.common.ColorHelper;
import app.core.common.MenuHelper;
import app.core.helper.BackgroundTask;
import app.core.model.forum.ForumModule;
import app.core.util.Logger;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.your.story.feed.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the query and close listener of the options-menu SearchView, so submitted
 * queries arrive in onQueryTextSubmit.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Set in onCreate and read by every later callback, inner card and task for the forum service,
     * settings and theme manager, so onCreate has to run before onCreateView or any menu or card
     * code.
     */
    public ApplicationContext appContext;

    /**
     * Loaded in onActivityCreated. The cards read its flags, such as signed-in state and enabled
     * features, only when they are built, so a change shows up only after the next load. Sign-out
     * sets its user to null.
     */
    public ForumModule account;
    /**
     * The most recent load. Refresh starts a new load only when this is null or finished, while
     * onActivityCreated and onActivityResult replace it without that check.
     */
    public LoadAccountTask loadTask;

    /**
     * Found in the activity's layout rather than the fragment's own view, and kept GONE until the
     * first load finishes so an empty card never shows.
     */
    public CardViewNative accountCard;
    public CardViewNative forumCard;

    /**
     * Read from the ARG_MODULE_ID argument and passed on under the same key to every activity this
     * fragment starts, and to the service calls.
     */
    public long moduleId;

    public SearchView searchView;
    /**
     * Stays null until the options menu is inflated, which is why onQueryTextSubmit checks it
     * before collapsing.
     */
    public MenuItem searchMenuItem = null;

    /**
     * Starts the search activity through the application context with the module id and raw query.
     * It then collapses the expanded search item so the bar is closed on return, and returns true
     * so the SearchView does not also run its default search action.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        var intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", s);
        appContext.startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Returning false leaves text changes to the SearchView's default handling; nothing is
     * searched until submit.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    /**
     * Returning false keeps the SearchView's default close behaviour of clearing the text and
     * collapsing.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * A view animation does not change the view's visibility, so without setting GONE when the
     * fade ends, the progress bar would reappear once the fade-out finishes.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);

        }

        public void onAnimationRepeat(Animation animation) {

        }

        public void onAnimationStart(Animation animation) {

        }

    }

    /**
     * Needs the ARG_MODULE_ID argument to be present, since getArguments() is dereferenced
     * directly. Both card views start hidden and become visible only in
     * LoadAccountTask.onPostExecute.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        moduleId = getArguments().getLong("ARG_MODULE_ID");
        account = appContext.forumService.loadForum(moduleId);

        accountCard = getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);

        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    /**
     * Only request code 111 reloads the account. Any other code does nothing here, including 3 and
     * 7, which the sign-in and sign-up entries pass to the activity's startActivityForResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    /**
     * setHasOptionsMenu(true) is what makes onCreateOptionsMenu and onOptionsItemSelected get
     * called for this fragment.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Inflates the browse menu and decides whether search is offered. All of the account-dependent
     * work sits in one try block, so any exception while reading the account or tinting icons is
     * logged and leaves the menu as inflated.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search is hidden unless the host is MainActivity and either guest search is enabled
            // or the user is signed in. For example, a signed-out user with guest search disabled
            // gets no search item, while the same user with guest search enabled gets it when the
            // host is MainActivity.
            if (!(account.isGuestSearchEnabled() || account.isSignedIn()) || !(getActivity() instanceof MainActivity)) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();

                setupSearchView();

                // Both branches set the same refresh and magnify icons; only the tint differs. It
                // is white when the action bar background calls for a white foreground and grey600
                // otherwise, so the icons stay readable on light or dark bars.
                if (ColorHelper.getForegroundColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.refresh);
                    MenuHelper.tintIcon(appContext, refreshItem, R.color.white);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuHelper.tintIcon(appContext, searchMenuItem, R.color.white);
                } else {
                    refreshItem.setIcon(R.drawable.refresh);
                    MenuHelper.tintIcon(appContext, refreshItem, R.color.grey600);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuHelper.tintIcon(appContext, searchMenuItem, R.color.grey600);
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Chooses the dark or light layout from the current theme. Inflating with a null parent means
     * the root's layout parameters are not taken from any container.
     */
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {

        if (appContext.themeManager.isDarkTheme()) {
            return layoutInflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return layoutInflater.inflate(R.layout.forum_account_light, null);
        }

    }

    /**
     * Ignores refresh taps while a load is still running, so repeated taps never run two loads at
     * once. It always passes the item on to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_refresh) {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                loadTask = new LoadAccountTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Makes sure the fragment's options menu items are shown again whenever it resumes.
     */
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    /**
     * Configures the SearchView to start collapsed with a localized hint and locale text
     * direction. It attaches the host activity's searchable configuration when the search service
     * exists, and routes query and close events back to this fragment. Any failure is logged and
     * leaves the view partly configured.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * getView() returns null before the view exists or after it is destroyed; the resulting
     * exception is caught and logged rather than thrown.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Unlike showProgress, this checks for a view first, because it runs from onPostExecute, which
     * can come after the view is gone. The bar is faded out and then set to GONE by
     * FadeOutListener.
     */
    public final void hideProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Runs one load cycle: onPreExecute shows the progress bar, doInBackground fills in missing
     * config and user data, and onPostExecute rebuilds and shows both cards, then fades out the
     * progress bar.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            showProgress();

        }

        /**
         * Loads the config only when the account has none, and the user only when none is cached,
         * so a refresh with both present makes no service calls. When the user is missing and the
         * service is not logged in, it first logs in with the username and password stored in
         * settings for this account. Any exception is logged and turns the result into false.
         */
        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                if (account.config == null) {
                    appContext.forumService.loadConfig(moduleId);
                }

                if (account.user == null) {
                    if (!appContext.forumService.isLoggedIn()) {
                        var username = appContext.settings.getUserName(account);
                        var password = appContext.settings.getPassword(account);
                        appContext.forumService.login(username, password);
                    }
                    appContext.forumService.loadUser(moduleId);
                }

                return true;
            } catch (Exception ex) {
                Logger.error(ex);
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean user) {
            if (!isAdded()) {
                return;
            }
            AccountCard accountCard = new AccountCard(appContext);
            accountCard.init();
            // On the first load the card view holds no card, so it gets one through setCard. Later
            // loads, from refresh or an activity result, hand the new card over through replaceCard
            // instead.
            if (ForumAccountFragment.this.accountCard.getCard() == null) {
                ForumAccountFragment.this.accountCard.setCard(accountCard);
            } else {
                ForumAccountFragment.this.accountCard.replaceCard(accountCard);
            }
            // The card view stays hidden until it holds a card from the first load; after that it
            // is simply kept visible.
            ForumAccountFragment.this.accountCard.setVisibility(View.VISIBLE);

            ForumCard forumCard = new ForumCard(appContext);
            forumCard.init();
            if (ForumAccountFragment.this.forumCard.getCard() == null) {
                ForumAccountFragment.this.forumCard.setCard(forumCard);
            } else {
                ForumAccountFragment.this.forumCard.replaceCard(forumCard);
            }
            ForumAccountFragment.this.forumCard.setVisibility(View.VISIBLE);

            // Hidden only after both cards are in place, so the progress bar covers the whole
            // rebuild.
            hideProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Lists account actions for the current sign-in state. CardWithList builds the header through
     * initCardHeader and the rows through initChildren, then fills each row with setupChildView
     * using the themed row layout from getChildLayoutId.
     */
    public class AccountCard extends CardWithList {
        public List<CardWithList.ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            AccountHeader accountHeader = new AccountHeader(getContext());
            // Falls back to the generic account title when signed out or when the username is
            // empty. The short-circuit means account.user is dereferenced only when signed in, and
            // an avatar URL is set only in the signed-in case.
            if (!account.isSignedIn() || TextUtils.isEmpty(account.user.userName)) {
                accountHeader.setTitle(getString(R.string.account));
            } else {
                accountHeader.setTitle(account.user.userName);
                accountHeader.avatarUrl = account.user.avatarUrl;
            }
            return accountHeader;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // Builds rows in a fixed order: sign in, sign up, messages, conversations, profile,
            // sign out. For example, signed out with sign-up enabled gives [Sign in, Sign up].
            // Signed in with messages enabled and conversations disabled gives [Messages, Profile,
            // Sign out].
            items = new ArrayList<CardWithList.ListObject>();
            if (!account.isSignedIn()) {
                AccountItem accountItem = new AccountItem(this);
                accountItem.label = getString(R.string.sign_in);
                accountItem.action = "SIGNIN";
                accountItem.iconRes = R.drawable.account_outline;
                items.add(accountItem);
            }

            if (!account.isSignedIn() && account.isSignUpEnabled()) {
                AccountItem accountItem = new AccountItem(this);
                accountItem.label = getString(R.string.sign_up);
                accountItem.action = "SIGNUP";
                accountItem.iconRes = R.drawable.account_outline;
                items.add(accountItem);
            }

            if (account.isSignedIn() && account.isMessageEnabled()) {
                AccountItem accountItem = new AccountItem(this);
                accountItem.label = getString(R.string.messages);
                accountItem.action = "MESSAGE";
                accountItem.iconRes = R.drawable.message_text_outline;
                items.add(accountItem);
            }

            if (account.isSignedIn() && account.isConversationEnabled()) {
                AccountItem accountItem = new AccountItem(this);
                accountItem.label = getString(R.string.conversations);
                accountItem.action = "CONVERSATION";
                accountItem.iconRes = R.drawable.message_text_outline;
                items.add(accountItem);
            }

            if (account.isSignedIn()) {
                AccountItem accountItem = new AccountItem(this);
                accountItem.label = getString(R.string.profile);
                accountItem.action = "PROFILE";
                accountItem.iconRes = R.drawable.account_outline;
                items.add(accountItem);
            }

            if (account.isSignedIn()) {
                AccountItem accountItem = new AccountItem(this);
                accountItem.label = getString(R.string.sign_out);
                accountItem.action = "SIGNOUT";
                accountItem.iconRes = R.drawable.logout_variant;
                items.add(accountItem);
            }

            return items;
        }

        @Override
        public void initCard() {
        }

        /**
         * Fills one recycled row from its item. The icon is tinted with the value text's current
         * color so it follows the light or dark row layout.
         */
        @Override
        public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent) {
            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);
            // Every item built by initChildren in this card is an AccountItem, so the cast holds.
            var item = (AccountItem) object;
            label.setText(item.label);
            value.setText(item.value);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(value.getCurrentTextColor());
            return convertView;
        }

        /**
         * Uses the shared header layout and fills its icon and title from avatarUrl and the title
         * set by initCardHeader.
         */
        public class AccountHeader extends CardHeader {
            /**
             * Set by initCardHeader only for a signed-in user with a non-empty username; otherwise
             * it stays null and the default avatar is shown.
             */
            public String avatarUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {

                if (view != null) {
                    //Avatar
                    DraweeView crtItemAvatarView = view.findViewById(R.id.card_header_ico);
                    if (crtItemAvatarView != null) {
                        try {
                            // An empty or null URL shows the bundled default avatar for the
                            // current theme; any other URL is loaded by Fresco. Passing the old
                            // controller lets Fresco reuse it when the header view is rebound.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.themeManager.isDarkTheme()) {
                                    crtItemAvatarView.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(crtItemAvatarView.getController())
                                            .build());
                                } else {
                                    crtItemAvatarView.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(crtItemAvatarView.getController())
                                            .build());
                                }
                            } else {
                                crtItemAvatarView.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(crtItemAvatarView.getController())
                                        .build());
                            }
                        } catch (Exception ex) {
                            Logger.error(ex);
                        }
                    }

                    //Header main title
                    var crtItemMainTitle = (TextView) view.findViewById(R.id.card_header_title);
                    if (crtItemMainTitle != null) {
                        // mTitle holds the value given to setTitle in initCardHeader: the username
                        // or the generic account title.
                        crtItemMainTitle.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            crtItemMainTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            crtItemMainTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }

                    }

                }
            }

        }

        /**
         * One account row. action is the key the click listener matches on, and initChildren sets
         * it on every row it creates.
         */
        public class AccountItem extends CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            /**
             * Compared with equals in the click listener, so every item must get a non-null action
             * before it can be tapped.
             */
            public String action;

            public AccountItem(Card parentCard) {
                super(parentCard);
                setupClickListener();
            }

            public final void setupClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject object) {
                        // Each branch starts its activity with the module id. Message,
                        // conversation, settings, people and profile screens are started from the
                        // application context, while sign-in and sign-up go through the hosting
                        // activity for a result.
                        var sent = (AccountItem) object;
                        if (sent.action.equals("MESSAGE")) {
                            var intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (sent.action.equals("CONVERSATION")) {
                            var intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (sent.action.equals("SETTINGS")) {
                            var intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (sent.action.equals("PEOPLE")) {
                            var intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (sent.action.equals("PROFILE")) {
                            // Sign-in state is checked again at tap time, because the card
                            // reflects the state from its last load. The profile screen needs the
                            // user's name and id, which exist only while signed in.
                            if (account.isSignedIn()) {
                                var intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", account.user.userName);
                                intent.putExtra("ARG_USER_ID", account.user.userId);
                                appContext.startActivity(intent);
                            }

                        } else if (sent.action.equals("SIGNIN")) {
                            // Request code 3 goes to the activity's startActivityForResult, not
                            // the fragment's, and this fragment's onActivityResult reloads only
                            // for code 111.
                            var intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 3);
                        } else if (sent.action.equals("SIGNUP")) {
                            var intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Request code 7 takes the same route as sign-in: the activity
                            // receives the result, not this fragment.
                            getActivity().startActivityForResult(intent, 7);
                        } else if (sent.action.equals("SIGNOUT")) {
                            (new MaterialAlertDialogBuilder(getActivity()))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    // Clears the cached user and the stored username and
                                                    // password before LogoutTask runs, so the next load
                                                    // finds neither a user nor saved credentials for
                                                    // this account.
                                                    account.user = null;
                                                    appContext.settings.setUserName(account, null);
                                                    appContext.settings.setPassword(account, null);

                                                    // Sign-out and session reset run in the background;
                                                    // meanwhile the host MainActivity is asked to
                                                    // refresh this module straight away.
                                                    LogoutTask logoutTask = new LogoutTask();
                                                    logoutTask.execute();

                                                    ((MainActivity) getActivity()).refreshModule(true, false, moduleId);
                                                }
                                            })
                                    .setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }
        }

    }

    /**
     * Lists forum-wide entries under a fixed "forum" title, using the same themed row layout as
     * the account card.
     */
    public class ForumCard extends CardWithList {
        public List<CardWithList.ListObject> items;

        public ForumCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            //Create a Header
            ForumHeader forumHeader = new ForumHeader(getContext());
            forumHeader.setTitle(getString(R.string.forum));

            return forumHeader;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {

            // Rows appear in the order people, then statistics, each only when the module enables
            // it. With both disabled the list is empty and the card shows only its header.
            items = new ArrayList<CardWithList.ListObject>();

            if (account.isPeopleEnabled()) {
                ForumItem peopleItem = new ForumItem(this);
                peopleItem.label = getString(R.string.people);
                peopleItem.action = "PEOPLE";
                peopleItem.iconRes = R.drawable.account_outline;
                items.add(peopleItem);
            }

            if (account.isStatisticsEnabled()) {
                ForumItem statItem = new ForumItem(this);
                statItem.label = getString(R.string.statistics);
                statItem.action = "STATISTICS";
                statItem.iconRes = R.drawable.label_variant_outline;
                items.add(statItem);
            }

            return items;
        }

        @Override
        public void initCard() {
        }

        /**
         * Same row filling as in AccountCard: label, value and icon, with the icon tinted to the
         * value text color.
         */
        @Override
        public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent) {

            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);
            // Every item built by initChildren in this card is a ForumItem, so the cast holds.
            var forumItem = (ForumItem) object;
            label.setText(forumItem.label);
            value.setText(forumItem.value);
            icon.setImageResource(forumItem.iconRes);
            icon.setColorFilter(value.getCurrentTextColor());
            return convertView;
        }

        //My CustomItem
        public class ForumItem extends CardWithList.DefaultListObject {
            /**
             * One forum row; the click listener matches on action to pick statistics or people.
             */
            public String label;
            public String value;
            public int iconRes;
            public String action;

            public ForumItem(Card parentCard) {
                super(parentCard);
                setupClickListener();
            }

            public final void setupClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject object) {

                        // Only STATISTICS and PEOPLE are handled. Both start their activity from
                        // the application context with the module id, so each opens in a new
                        // screen rather than returning a result.
                        var sent = (ForumItem) object;
                        if (sent.action.equals("STATISTICS")) {
                            var intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (sent.action.equals("PEOPLE")) {
                            var intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }

        //My CustomHeader
        public class ForumHeader extends CardHeader {
            /**
             * When empty or null the header icon is hidden, not replaced with a default image as
             * in AccountHeader; when set, Fresco loads it.
             */
            public String avatarUrl;

            public ForumHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {

                if (view != null) {
                    //Header icon
                    var firstItemIcon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (firstItemIcon != null) {
                        if (TextUtils.isEmpty(avatarUrl)) {
                            // Hiding the icon with GONE lets the title take the space instead of
                            // leaving an empty image slot.
                            firstItemIcon.setVisibility(View.GONE);
                        } else {
                            try {
                                firstItemIcon.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(firstItemIcon.getController())
                                        .build());
                            } catch (Exception ex) {
                                Logger.error(ex);
                            }
                        }
                    }

                    //Header main title
                    var mainTitle = (TextView) view.findViewById(R.id.card_header_title);
                    if (mainTitle != null) {
                        // mTitle is the "forum" string set in initCardHeader; its color follows
                        // the theme, matching AccountHeader.
                        mainTitle.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            mainTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            mainTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }

        }

    }

    /**
     * Ends the forum session off the main thread after the sign-out dialog has cleared the local
     * user and credentials.
     */
    public class LogoutTask extends BackgroundTask<Void, Void, Void> {
        public boolean changed;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // The result of signOut is kept in changed; resetSession runs whatever that result is.
            changed = appContext.forumService.signOut(moduleId);
            appContext.forumService.resetSession();
            return null;
        }

        @Override
        public void onPostExecute(Void param) {
            try {
                // Returns early when the fragment has been detached by the time the background
                // work ends.
                if (!isAdded()) {
                    return;
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }
}
