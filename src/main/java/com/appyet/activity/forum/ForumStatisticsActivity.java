/*
 * Shows the forum's statistics through the list base by turning them into four rows, each a label
 * and a value.
 */
package com.appyet.activity.forum;

import android.view.View;
import android.widget.TextView;

import app.core.api.result.ApiResult;
import app.core.model.forum.ForumStatistics;

import com.your.story.feed.R;

import java.util.Arrays;
import java.util.List;

/** The forum's totals: topics, posts, members and who is online now. */
public class ForumStatisticsActivity extends ForumListActivity<String[]> {
    @Override
    protected ApiResult<List<String[]>> load() throws Exception {
        ApiResult<ForumStatistics> result = appContext.forumService.loadStatistics(moduleId);
        // When data is null the list is null, while the success flag and message pass on
        // unchanged.
        ForumStatistics s = result.data;
        // Each row is a label string and the number as text: 120 topics becomes the
        // statistics_topics label and "120".
        return new ApiResult<>(result.success, s == null ? null : Arrays.asList(
                new String[] {getString(R.string.statistics_topics), String.valueOf(s.topics)},
                new String[] {getString(R.string.statistics_posts), String.valueOf(s.posts)},
                new String[] {getString(R.string.statistics_members), String.valueOf(s.members)},
                new String[] {getString(R.string.statistics_online), String.valueOf(s.online)}), result.message);
    }

    /**
     * total[0] is the label and total[1] the value, shown in the default two-line row.
     */
    @Override
    protected void bind(View row, String[] total) {
        ((TextView) row.findViewById(android.R.id.text1)).setText(total[0]);
        ((TextView) row.findViewById(android.R.id.text2)).setText(total[1]);
    }
}
