/*
 * Saves submitted search queries under a fixed authority in query-only mode, so each suggestion
 * holds just the query text.
 */
package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** The lists' recent searches, offered as suggestions by the search view. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public SuggestionProvider() {
        setupSuggestions("com.your.story.feed.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
