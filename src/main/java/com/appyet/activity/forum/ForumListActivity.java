/*
 * Gives forum list screens a ListView fed by an ArrayAdapter whose rows the subclass draws in
 * bind. onCreate puts the list and an empty-text view in a FrameLayout and starts one LoadTask. On
 * success the task's rows fill the adapter; otherwise a toast shows. Subclasses supply load and
 * bind, and may change the row layout.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.api.result.ApiResult;
import app.core.helper.BackgroundTask;
import app.core.util.Logger;

import com.appyet.context.ApplicationContext;
import com.your.story.feed.R;

import java.util.List;

/**
 * A forum screen (ARG_MODULE_ID) listing rows that it loads from the module's forum off the UI
 * thread: none shows the empty text, a failure the forum's message.
 */
public abstract class ForumListActivity<T> extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public ArrayAdapter<T> adapter;
    public TextView emptyView;
    public LoadTask loadTask;

    /** The rows, from the forum. */
    protected abstract ApiResult<List<T>> load() throws Exception;

    /** Shows the item in its row. */
    protected abstract void bind(View row, T item);

    /**
     * The default two-line row has text1 and text2, which subclasses that keep it fill in bind.
     */
    protected int getRowLayout() {
        return android.R.layout.simple_list_item_2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        // getRowLayout is read here and again on inflation, so an override must return the same
        // layout each time.
        adapter = new ArrayAdapter<T>(this, getRowLayout()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as it is. bind runs for every position, so it must set
                // every view the row shows.
                View row = convertView != null ? convertView : getLayoutInflater().inflate(getRowLayout(), parent, false);
                bind(row, getItem(position));
                return row;
            }
        };
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        emptyView = new TextView(this);
        emptyView.setText(R.string.empty_list);
        emptyView.setVisibility(View.GONE);
        // The ListView switches between itself and emptyView by the adapter's count, so with no
        // rows the empty text shows.
        listView.setEmptyView(emptyView);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(listView);
        layout.addView(emptyView);
        setContentView(layout);
        loadTask = new LoadTask();
        loadTask.execute();
    }

    public class LoadTask extends BackgroundTask<Void, Void, ApiResult<List<T>>> {
        @Override
        protected ApiResult<List<T>> doInBackground(Void... params) {
            try {
                // An exception is logged and becomes null, which is reported as the standard error
                // message.
                return load();
            } catch (Exception ex) {
                Logger.error(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ApiResult<List<T>> result) {
            if (result != null && result.success) {
                // Rows are appended and the adapter notifies the list, which hides the empty text
                // once there are rows.
                adapter.addAll(result.data);
            } else {
                Toast.makeText(ForumListActivity.this, result != null && !TextUtils.isEmpty(result.message)
                        ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }
}
