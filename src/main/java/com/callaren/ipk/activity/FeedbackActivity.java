/*
 * Android screen where a logged-in user sends written feedback plus a contact number through the
 * application's HTTP manager. onCreate closes the screen at once when no current user exists.
 * Otherwise, init binds the views and hint listeners, and setClickListener wires the two buttons.
 * Confirm validates the input on the UI thread and starts FeedbackTask, which shows the loading
 * dialog, posts a two-entry map in the background, reports the boolean result as progress, and
 * dismisses the dialog at the end. The contact and feedback fields carry the text from the click
 * handler to the background thread.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.callaren.ipk.HttpManager;
import com.callaren.ipk.LoadingDialog;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends Activity {
    private MyApplication myApp;
    private Button feedback_cancel;
    private Button feedback_confirm;
    private EditText feedback_contact;
    private EditText feedback_content;
    private ImageView image1;
    private ImageView image2;


    private ProgressDialog pd;
    /**
     * Set by the confirm handler just before a task starts and read later in doInBackground on the
     * worker thread.
     */
    private String feedback;
    private String contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myApp = (MyApplication) this.getApplication();
        setContentView(R.layout.activity_feedback);
        // Without a current user the screen finishes, and init is skipped, so no views or
        // listeners are bound.
        if (myApp.getCurrentUser() == null) {
            FeedbackActivity.this.finish();
        } else {
            init();
            setClickListener();
        }
    }

    public void init() {
        pd = new LoadingDialog(this);
        feedback_contact = (EditText) this.findViewById(R.id.feedback_contact);
        feedback_content = (EditText) this.findViewById(R.id.feedback_content);
        feedback_cancel = (Button) this.findViewById(R.id.feedback_cancel);
        feedback_confirm = (Button) this.findViewById(R.id.feedback_confirm);
        image1 = (ImageView) this.findViewById(R.id.inamge1);
        image2 = (ImageView) this.findViewById(R.id.image2);
        TouchAnimation.setOnTouchAnim(feedback_confirm, 200);
        // The hint image1 shows only when the contact field loses focus while empty; focusing the
        // field or leaving it filled hides it.
        feedback_contact.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!feedback_contact.getText().toString().isEmpty() && !"".equals(feedback_contact.getText().toString())) {
                        image1.setVisibility(View.INVISIBLE);
                    } else {
                        image1.setVisibility(View.VISIBLE);
                    }
                } else {
                    image1.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Same hint rule as above, applied to the content field and image2.
        feedback_content.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!feedback_content.getText().toString().isEmpty() && !"".equals(feedback_content.getText().toString())) {
                        image2.setVisibility(View.INVISIBLE);
                    } else {
                        image2.setVisibility(View.VISIBLE);
                    }
                } else {
                    image2.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void setClickListener() {
        feedback_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FeedbackActivity.this.finish();
            }
        });
        feedback_confirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                contact = feedback_contact.getText().toString();
                feedback = feedback_content.getText().toString();
                // Checks run in order: empty content first, then contact length. Only input
                // passing both starts a new FeedbackTask.
                if (feedback == null || feedback.equals("")) {
                    MyToast.showToast(FeedbackActivity.this, 1000, "反馈内容不能为空！");
                } else if (feedback_contact.getText().toString().length() != 11) {
                    // the contact must be an 11-digit phone number
                    MyToast.showToast(FeedbackActivity.this, 1000, "号码填写不正确");
                } else {
                    new FeedbackTask().execute();
                }
            }
        });
    }


    public class FeedbackTask extends AsyncTask<Object, Boolean, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
        }

        @Override
        protected Object doInBackground(Object... params) {
            HttpManager hm = myApp.getHttpManager();
            boolean result = false;
            Map<String, String> map = new HashMap<String, String>();
            // These two keys name the values in the posted map; PostFeedback's boolean decides
            // which toast appears.
            map.put("Contact", contact);
            map.put("Advice", feedback);
            result = hm.PostFeedback(map);
            // The result travels through publishProgress so the toast and finish run on the UI
            // thread; the returned null carries nothing.
            publishProgress(result);
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            // A single Boolean is published, so values holds exactly one element.
            boolean result = values[0];
            if (result) {
                MyToast.showToast(FeedbackActivity.this, 3000, "汉姆非常感谢主人的意见！");
                // On success the screen closes; on failure it stays open with the inputs intact
                // for a retry.
                FeedbackActivity.this.finish();
            } else {
                MyToast.showToast(FeedbackActivity.this, 3000, "反馈失败，请重试...");
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The progress update is queued before this, so the dialog closes after the toast
            // whatever the result.
            pd.dismiss();
        }

    }

}
