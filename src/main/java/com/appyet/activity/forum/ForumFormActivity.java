/*
 * Builds a vertical form at run time from the subclass's hint list: one text field per hint, then
 * a submit button. A click collects the texts in hint order and hands them to a SendTask, which
 * calls send. On success onSent sets the result and the activity finishes. Subclasses supply the
 * hints and send, and may replace onSent.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.api.result.ApiResult;
import app.core.helper.BackgroundTask;
import app.core.util.DisplayUtils;
import app.core.util.Logger;

import com.appyet.context.ApplicationContext;
import com.your.story.feed.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain form on the module's forum: a field a hint and a button. The fields' texts go to send()
 * off the UI thread; success returns the form's result, failure shows the server's message.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    /**
     * Filled in onCreate in the order of getFieldHints, so values[i] in send is the text of the
     * i-th hint.
     */
    public final List<EditText> fields = new ArrayList<>();

    /** The fields' hints. */
    protected abstract int[] getFieldHints();

    /** The forum call the form makes with the fields' texts. */
    protected abstract ApiResult<Void> send(String[] values) throws Exception;

    /** After a successful send: the result for the caller. */
    protected void onSent(String[] values) {
        // The default result carries the module id back. Subclasses that override without calling
        // super return only a code.
        setResult(RESULT_OK, new Intent().putExtra("ARG_MODULE_ID", moduleId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // Gives 0 when the intent has no ARG_MODULE_ID.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = DisplayUtils.dpToPx(this, 16);
        layout.setPadding(padding, padding, padding, padding);
        for (int hint : getFieldHints()) {
            EditText field = new EditText(this);
            field.setHint(hint);
            // Only the field whose hint is the password string is masked; every other field takes
            // multi-line text.
            field.setInputType(hint == R.string.password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            fields.add(field);
            layout.addView(field);
        }
        Button submit = new Button(this);
        // The button shows the activity's title, so each form's label comes from its own title.
        submit.setText(getTitle());
        submit.setOnClickListener(v -> {
            // Texts are read on the UI thread at click time, and the task gets only the strings,
            // never the views.
            String[] values = new String[fields.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = fields.get(i).getText().toString();
            }
            new SendTask(values).execute();
        });
        layout.addView(submit);
        setContentView(layout);
    }

    public class SendTask extends BackgroundTask<Void, Void, ApiResult<Void>> {
        public final String[] values;

        public SendTask(String[] values) {
            this.values = values;
        }

        @Override
        protected ApiResult<Void> doInBackground(Void... params) {
            try {
                // Any exception from send is logged and becomes null, which onPostExecute reports
                // with the standard error message.
                return send(values);
            } catch (Exception ex) {
                Logger.error(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ApiResult<Void> result) {
            if (result != null && result.success) {
                // onSent runs before finish, because a result set after finish would not reach the
                // caller.
                onSent(values);
                finish();
            } else {
                // An empty or missing server message falls back to the standard error text.
                Toast.makeText(ForumFormActivity.this, result != null && !TextUtils.isEmpty(result.message)
                        ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }
}
