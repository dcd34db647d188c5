/*
 * Collects a feedback text, refuses it when it is blank, and otherwise posts it off the main
 * thread with SendFeedbackTask. The task reads the server's JSON reply and reduces it to success
 * or failure. On success the screen shows a toast and closes itself through exitCurrentActivity;
 * on failure it stays open with the text still in place.
 */
package com.calnelor.magazine.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calnelor.magazine.R;
import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.network.Network;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user send feedback: an empty text is refused, any other is posted (FEEDBACK) and the
 * screen closes once the server took it.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText feedbackContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_feedback);
        feedbackContent = (EditText) findViewById(R.id.feedback_content);
        findViewById(R.id.feedback_back_button).setOnClickListener(this);
        findViewById(R.id.send_feedback_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.feedback_back_button:
            exitCurrentActivity(this);
            break;
        case R.id.send_feedback_button:
            String content = feedbackContent.getText().toString();
            // isBlank also refuses text made only of spaces or line breaks.
            if (StringUtils.isBlank(content)) {
                Toast.makeText(this, R.string.content_can_not_be_empty, Toast.LENGTH_SHORT).show();
            } else {
                // The request runs in doInBackground, which keeps the network call off the UI
                // thread.
                new SendFeedbackTask().execute(content);
            }
            break;
        }
    }

    /**
     * Succeeds when the reply's State Code is 0.
     */
    private class SendFeedbackTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... content) {
            Map<String, String> params = new HashMap<String, String>();
            // Only the first argument is sent; execute is always given exactly one string here.
            params.put("content", content[0]);
            String response = Network.getInstance().requestByPostMethod(FeedbackActivity.this,
                    params, null, InterfaceType.FEEDBACK);
            // A blank reply counts as failure without being parsed.
            if (StringUtils.isBlank(response)) {
                return false;
            }
            try {
                // A reply {"State":{"Code":0}} gives true; any other code gives false, and a
                // missing State or Code throws JSONException, which also gives false.
                return new JSONObject(response).getJSONObject("State").getInt("Code") == 0;
            } catch (JSONException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread, so the toasts and the closing of the screen happen here.
            if (success) {
                Toast.makeText(FeedbackActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();
                exitCurrentActivity(FeedbackActivity.this);
            } else {
                Toast.makeText(FeedbackActivity.this, R.string.send_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
