/*
 * Shows and edits the current user's profile (birthday, age, height, weight and mobile) and
 * uploads part of it to the server. init() fills the static text views from the user held by
 * MyApplication, draws the head image and an add-friend QR code, and wires each row to a date
 * picker or to a picker activity. Picker activities send their values back through
 * onActivityResult, where the result code decides which text view is filled. The save button
 * starts a background HTTP upload, and myhander then copies the saved values into the current user
 * on the main thread.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.callaren.ipk.HttpManager;
import com.callaren.ipk.ImageLoader;
import com.callaren.ipk.MakeQrCode;
import com.callaren.ipk.MyApplication;
import com.callaren.ipk.MyToast;
import com.callaren.ipk.R;
import com.callaren.ipk.TouchAnimation;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class UseredinforActivity extends Activity {
    private TextView nametxt;
    private TextView sextxt;
    /**
     * These text views are static so the static myhander can read them when a reply arrives. Each
     * call to init() replaces them with the views of the newest instance.
     */
    private static TextView timetxt;
    private static TextView weight_txtview;
    private static TextView usered_height_txt;
    private static TextView usered_years_btn;
    private ImageView config_qrcode2;
    private ImageView config_userHead2;
    private Button userkeep;
    private Button userbackbtn;
    private static final String TAG = null;
    private RelativeLayout timebtn;
    private RelativeLayout yearsbtn;
    private RelativeLayout weightbtn;
    private RelativeLayout height_btn_layout;
    private RelativeLayout callbtn;
    private ScrollView scrollView1;
    private ImageLoader imageLoader ;
    private TextView call_txt;
    private Thread thread;
    /**
     * Created with this activity so that upload replies sent from the worker thread are handled on
     * the main thread.
     */
    private Handler handler = new myhander(this);

    /**
     * Static so that myhander can reach the current user. It is set in onCreate before any other
     * use.
     */
    private static MyApplication myApp;
    /**
     * Birthday parts used by the date picker. mMonth is zero-based when passed to
     * DatePickerDialog, but the listener stores it one-based.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Receives the raw upload reply on the main thread and toasts the outcome. If the save
     * succeeded, it writes the shown values into the current user.
     */
    private static final class myhander extends Handler {
        private static final String TAG = "handle 出错";
        /**
         * The reference is static, so it points to the activity that most recently created a
         * handler. A weak reference lets the activity be collected while a request is still
         * running.
         */
        private static WeakReference<UseredinforActivity> mActivity;

        public myhander(UseredinforActivity activity) {
            mActivity = new WeakReference<UseredinforActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            JSONObject jsonobject = null;
            boolean success = false;
            UseredinforActivity activity = mActivity.get();
            if (activity != null) {
                // A null obj means the HTTP call gave nothing back, which is shown as a failed
                // request.
                String content = msg.obj == null ? null : msg.obj.toString();
                if (content == null) {
                    MyToast.showToast(activity, Toast.LENGTH_SHORT, "请求失败，请重新操作");
                } else {
                    try {
                        jsonobject = new JSONObject(content);
                        // getBoolean and getString throw JSONException when the key is missing or
                        // the wrong type; the catch below turns that into a failure toast.
                        success = jsonobject.getBoolean("Success");
                        // Only Success true together with Data equal to "1" counts as saved. The
                        // text views are then parsed as ints, so they must hold plain numbers such
                        // as "170".
                        if (success && jsonobject.getString("Data").equals("1")) {
                            myApp.getCurrentUser().setHeights(Integer.parseInt(usered_height_txt.getText().toString()));
                            myApp.getCurrentUser().setWeights(Integer.parseInt(weight_txtview.getText().toString()));
                            myApp.getCurrentUser().setOldYears(Integer.parseInt(usered_years_btn.getText().toString()));
                            myApp.getCurrentUser().setBirthday(timetxt.getText().toString());
                            Toast.makeText(activity, "上传成功", Toast.LENGTH_SHORT).show();
                        } else if (!jsonobject.getString("Data").equals("1")) {
                            MyToast.showToast(activity, Toast.LENGTH_SHORT, "上传不成功");
                        } else {
                            MyToast.showToast(activity, Toast.LENGTH_SHORT, "上传失败");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        MyToast.showToast(activity, Toast.LENGTH_SHORT, "上传失败");
                    }
                }
                // The save button was disabled before the upload started. It is re-enabled here on
                // every reply path, so another save becomes possible.
                activity.userkeep.setEnabled(true);
            } else {
                Log.i("handle 出错", "操作错误");
            }
            super.handleMessage(msg);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the user check, so finish() on a missing user ends the screen
        // without running init().
        super.onCreate(savedInstanceState);
        myApp = (MyApplication) getApplication();
        setContentView(R.layout.activity_usered_information);
        if (myApp.getCurrentUser() == null) {
            finish();
        } else {
            init();
        }

    }

    static long lasttime = 0;

    @Override
    protected void onDestroy() {
        // Stops the thread kept in this field when the screen is destroyed. The upload thread
        // below is held only in a local variable.
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        super.onDestroy();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Only warns the user. Nothing is reloaded when the activity comes back.
        if (!isNetworkConnected()) {
            Toast.makeText(UseredinforActivity.this, "无网络连接，请检查网络设置", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bundle;
        String years, height,weight,mobile;

        // The branch is picked by resultCode rather than requestCode, so each picker's result code
        // alone decides which field is filled. For example, resultCode 3 reads the "height" extra
        // into the height text. Unknown codes change nothing.
        switch (resultCode) {
            case 2:
                if (data != null) {
                    bundle = data.getExtras();

                    if (bundle != null) {
                        // A missing key gives null, and setText(null) then shows an empty field.
                        years = bundle.getString("years");
                        usered_years_btn.setText(years);
                    }
                }

                break;
            case 3:
                if (data != null) {
                    bundle = data.getExtras();
                    if (bundle != null) {
                        height = bundle.getString("height");
                        usered_height_txt.setText(height);
                    }
                }
                break;
            case 4:
                if (data != null) {
                    bundle = data.getExtras();
                    if (bundle != null) {
                        weight = bundle.getString("weight");
                        weight_txtview.setText(weight);
                    }
                }
                break;

            case 5:
                if (data != null) {
                    bundle = data.getExtras();
                    if (bundle != null) {
                        mobile = bundle.getString("call");
                        call_txt.setText(mobile);
                    }
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 布局的初始化
    private Bitmap qrBm;
    /**
     * Binds every view, fills the fields from the current user, and installs all listeners.
     * onCreate calls it only when a current user exists.
     */
    private void init() {
        callbtn = (RelativeLayout) findViewById(R.id.callbtn);
        timebtn = (RelativeLayout) findViewById(R.id.timebtn);
        weightbtn = (RelativeLayout) findViewById(R.id.weightbtn);
        yearsbtn = (RelativeLayout) findViewById(R.id.yearsbtn);
        height_btn_layout = (RelativeLayout) findViewById(R.id.heightbtn);
        config_qrcode2 = (ImageView) findViewById(R.id.config_qrcode2);
        config_userHead2 = (ImageView) findViewById(R.id.config_userHead2);
        nametxt = (TextView) findViewById(R.id.nametxt);
        sextxt = (TextView) findViewById(R.id.sextxt);
        timetxt = (TextView) findViewById(R.id.timetxt);
        usered_years_btn = (TextView) findViewById(R.id.usered_years_btn);
        usered_height_txt = (TextView) findViewById(R.id.usered_height_txt);
        weight_txtview = (TextView) findViewById(R.id.weight_txtview);
        call_txt = (TextView) findViewById(R.id.call_txt);
        userbackbtn = (Button) findViewById(R.id.userbackbtn);
        userkeep = (Button) findViewById(R.id.userkeep);
        TouchAnimation.setOnTouchAnim(userbackbtn, 200);
        TouchAnimation.setOnTouchAnim(userkeep, 200);
        scrollView1 = (ScrollView) findViewById(R.id.scrollView1);

        // The name and the views below are filled even when offline. Only the profile values
        // inside the network check are skipped.
        nametxt.setText(myApp.getCurrentUser().getNickName());
        if (!isNetworkConnected()) {
            Toast.makeText(UseredinforActivity.this, "无网络连接，请检查网络设置", Toast.LENGTH_SHORT).show();
        } else {
            // The birthday compares as the text "null" when not set. In that case today's date is
            // shown and the user is asked to complete the profile.
            if ("null".equals(myApp.getCurrentUser().getBirthday().toString())) {
                Calendar currentDate = Calendar.getInstance();
                mYear = currentDate.get(Calendar.YEAR);
                mMonth = currentDate.get(Calendar.MONTH);
                mDay = currentDate.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is zero-based, so 1 is added for display; March is 2 in Calendar
                // and shown as 3. Month and day are not zero-padded here.
                timetxt.setText(new StringBuffer().append(mYear).append("-").append(mMonth + 1).append("-").append(mDay));
                MyToast.showToast(this, Toast.LENGTH_SHORT, "请必须填写完整的信息");

            } else {
                // Keeps only the first ten characters, the yyyy-MM-dd part of a value that starts
                // with such a date. The date picker later reads that layout by position.
                timetxt.setText(myApp.getCurrentUser().getBirthday().toString().substring(0, 10));
            }
            // Zero marks an unset weight. The field then keeps its layout text, which the save
            // check treats as unfilled; the same holds for height and age below.
            if (myApp.getCurrentUser().getWeights() == 0) {
                MyToast.showToast(this, Toast.LENGTH_SHORT, "请必须填写完整的信息");
            } else {
                weight_txtview.setText(myApp.getCurrentUser().getWeights().toString());
            }
            if (myApp.getCurrentUser().getHeights() == 0) {
                MyToast.showToast(this, Toast.LENGTH_SHORT, "请必须填写完整的信息");
            } else {
                usered_height_txt.setText(myApp.getCurrentUser().getHeights().toString());
            }
            if (myApp.getCurrentUser().getOldYears() == 0) {
                MyToast.showToast(this, Toast.LENGTH_SHORT, "请必须填写完整的信息");
            } else {
                usered_years_btn.setText(myApp.getCurrentUser().getOldYears().toString());
            }
            // An empty or null mobile leaves call_txt as laid out. The mobile is not sent by the
            // save below.
            if (myApp.getCurrentUser().getMobile() == null || "".equals(myApp.getCurrentUser().getMobile().toString())) {
                Log.i(TAG, "Mobile is null");
            }else {
                call_txt.setText(myApp.getCurrentUser().getMobile().toString());
            }

        }
        // 绑定图片
        imageLoader = new ImageLoader(this);
        // Loaded from the head image URL of the current user by ImageLoader.
        imageLoader.DisplayImage(myApp.getCurrentUser().getHeadImgUrl(), config_userHead2, false);

        // 设置性别
        if (myApp.getCurrentUser().getSex().equals("1")) {
            sextxt.setText("男");

        } else {
            sextxt.setText("女");

        }

        // 设置二维码
        try {
            // The QR content is myApp.scanUrl formatted with "addFriend" and the user id, rendered
            // at size 300. On WriterException qrBm stays null and the small image is left unset.
            qrBm = MakeQrCode.createQRCode(String.format(myApp.scanUrl,"addFriend",""+myApp.getUserID()), 300);
            config_qrcode2.setImageBitmap(qrBm);
        } catch (WriterException e2) {
            e2.printStackTrace();
        }

        // Scales the QR image to 120% around its centre for 150 ms as tap feedback.
        final Animation showAnim = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        showAnim.setDuration(150);

        config_qrcode2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                config_qrcode2.startAnimation(showAnim);
                // Waits for the 150 ms scale animation, builds the enlarged view, then waits
                // another 150 ms. The dialog thus appears about 300 ms after the tap.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        final LinearLayout layout = new LinearLayout(
                                UseredinforActivity.this);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(new LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT));
                        layout.setGravity(Gravity.CENTER);
                        ImageView qrIV = new ImageView(UseredinforActivity.this);
                        // 300 dp is converted to pixels with the screen density, so a density of
                        // 2.0 gives 600 x 600 px.
                        qrIV.setLayoutParams(new LayoutParams(
                                (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP,
                                        300,
                                        getResources().getDisplayMetrics()),
                                (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP,
                                        300,
                                        getResources().getDisplayMetrics())));

                        qrIV.setImageBitmap(qrBm);
                        qrIV.setBackgroundColor(Color.WHITE);
                        TextView msg = new TextView(UseredinforActivity.this);
                        msg.setText("[扫一扫，加好友]");
                        msg.setGravity(Gravity.CENTER);
                        msg.setLayoutParams(new LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT));
                        layout.addView(qrIV);
                        layout.addView(msg);
                        // The dialog is cancelable, so back or an outside tap closes it.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                new AlertDialog.Builder(UseredinforActivity.this)
                                        .setView(layout) // 自定义的布局
                                        .setCancelable(true) // 可以取消 ,false为不能取消
                                        .show();

                            }
                        }, 150);


                    }
                }, 150);

            }

        });

        // 时间设置
        timebtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent Event) {
                // Down highlights the row, up clears the highlight and opens the picker, and
                // cancel only clears it. Returning true consumes the whole gesture, so a separate
                // click listener would not fire.
                switch (Event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timebtn.setBackgroundColor(getResources().getColor(
                                R.color.action_down_color));
                        break;
                    case MotionEvent.ACTION_UP:
                        timebtn.setBackgroundColor(Color.TRANSPARENT);
                        // With no stored birthday, or an empty field, the picker opens on today's
                        // date.
                        if ("null".equals(myApp.getCurrentUser().getBirthday().toString()) || timetxt.length() == 0){
                            Calendar currentDate = Calendar.getInstance();
                            mYear = currentDate.get(Calendar.YEAR);
                            mMonth = currentDate.get(Calendar.MONTH);
                            mDay = currentDate.get(Calendar.DAY_OF_MONTH);

                            new DatePickerDialog(UseredinforActivity.this, listener, mYear, mMonth, mDay).show();
                        }else {

                            // Reads the field by position and assumes yyyy-MM-dd. Characters 0 to
                            // 3 are the year, and 5 to 6 the month, made zero-based by subtracting
                            // 1.
                            mYear = Integer.parseInt(timetxt.getText().toString().substring(0, 4));
                            // For "....-07-..", substring(5, 7) is "07", so mMonth becomes 6, July
                            // in Calendar terms.
                            mMonth = Integer.parseInt(timetxt.getText().toString().substring(5, 7)) - 1;
                            // The last two characters are taken as the day, so "...-05" gives 5.
                            mDay = Integer.parseInt(timetxt.getText().toString().substring(timetxt.getText().length() - 2, timetxt.getText().length()));
                            new DatePickerDialog(UseredinforActivity.this, listener, mYear, mMonth, mDay).show();
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        timebtn.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                // Returning true keeps the later move, up and cancel events coming to this
                // listener.
                return true;
            }
        });

        // 回退按钮
        userbackbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 选择年龄
        yearsbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        yearsbtn.setBackgroundColor(getResources().getColor(
                                R.color.action_down_color));
                        break;
                    case MotionEvent.ACTION_UP:
                        yearsbtn.setBackgroundColor(Color.TRANSPARENT);
                        Intent inten = new Intent(UseredinforActivity.this, SizeActivity.class);
                        // Request code 0; the result is routed in onActivityResult by its result
                        // code.
                        UseredinforActivity.this.startActivityForResult(inten, 0);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        yearsbtn.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return true;
            }
        });

        // 选择身高
        height_btn_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        height_btn_layout.setBackgroundColor(getResources()
                                .getColor(R.color.action_down_color));
                        break;
                    case MotionEvent.ACTION_UP:
                        height_btn_layout.setBackgroundColor(Color.TRANSPARENT);
                        Intent intent_height = new Intent(UseredinforActivity.this,
                                HeightActivity.class);
                        // Request code 1; the height comes back through onActivityResult as the
                        // "height" extra.
                        startActivityForResult(intent_height, 1);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        height_btn_layout.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return true;
            }
        });

        // 选择体重
        weightbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        weightbtn.setBackgroundColor(getResources().getColor(
                                R.color.action_down_color));
                        break;
                    case MotionEvent.ACTION_UP:
                        // Resource 0 removes the background, so the row turns see-through again
                        // after the highlight.
                        weightbtn.setBackgroundResource(0);
                        Intent intent_weight = new Intent(UseredinforActivity.this,
                                WeightActivity.class);
                        startActivityForResult(intent_weight, 2);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        weightbtn.setBackgroundResource(0);
                        break;
                }
                return true;
            }
        });

        callbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        callbtn.setBackgroundColor(getResources().getColor(
                                R.color.action_down_color));
                        break;
                    case MotionEvent.ACTION_UP:
                        // Request code 3; the mobile returns as the "call" extra and is shown in
                        // call_txt.
                        callbtn.setBackgroundResource(0);
                        Intent intent_call = new Intent(UseredinforActivity.this,
                                CallActivity.class);
                        startActivityForResult(intent_call, 3);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        callbtn.setBackgroundResource(0);
                }
                return true;
            }
        });

        // 选择是否上传
        userkeep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 上传数据前对数据进行本地判断，判断数据是否完整
                if (!isNetworkConnected()) {
                    Toast.makeText(UseredinforActivity.this, "无网络连接，请检查网络设置", Toast.LENGTH_SHORT).show();
                } else {
                    // A field whose text is still its label word ("年龄", "身高" or "体重") counts as
                    // unfilled. Checks run in the order age, height, weight, and only the first
                    // gap is reported. The birthday is not checked.
                    if (usered_years_btn.getText().toString().equals("年龄")) {
                        MyToast.showToast(UseredinforActivity.this, Toast.LENGTH_SHORT, "请必须填写完整的年龄信息");
                    } else if (usered_height_txt.getText().toString().equals("身高")) {
                        MyToast.showToast(UseredinforActivity.this, Toast.LENGTH_SHORT, "请必须填写完整的身高信息");
                    } else if (weight_txtview.getText().toString().equals("体重")) {
                        MyToast.showToast(UseredinforActivity.this, Toast.LENGTH_SHORT, "请必须填写完整的体重信息");
                    } else {
                        // 设置是否上传信息的Diglog
                        userkeep.setEnabled(false);
                        // The save button is disabled just before this dialog opens. Only Cancel
                        // or a reply in myhander enables it again.
                        final AlertDialog aler = new AlertDialog.Builder(UseredinforActivity.this)
                                .create();
                        aler.show();
                        // An outside tap cannot close the dialog, so it can only end through
                        // Confirm or Cancel. Neither path leaves the button disabled without a
                        // reply coming.
                        aler.setCanceledOnTouchOutside(false);
                        // The window's content is replaced after show(), because the window's
                        // views are in place only once the dialog is shown. Its buttons are then
                        // looked up in that window.
                        aler.getWindow().setContentView(R.layout.my_alertdialog);
                        // Shows the two-button row and hides the one-button row of the shared
                        // dialog layout.
                        aler.getWindow().findViewById(R.id.myDialog2btn).setVisibility(View.VISIBLE);
                        aler.getWindow().findViewById(R.id.myDialog1btn).setVisibility(View.INVISIBLE);
                        ((TextView) aler.getWindow().findViewById(R.id.myDialogMsg))
                                .setText("是否上传数据");
                        aler.getWindow().findViewById(R.id.confirm)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // 如果确定上传数据
                                        aler.dismiss();
                                        /**
                                         * 上传数据
                                         */
                                        Thread thread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // 获取Http请求
                                                HttpManager http = myApp
                                                        .getHttpManager();
                                                // Runs off the main thread and sends weight, height,
                                                // birthday text and age in that order. The three
                                                // numbers are read with Integer.parseInt from the
                                                // text views.
                                                String content = http.UpdateUserInfo(
                                                        Integer.parseInt(weight_txtview.getText()
                                                                .toString()),
                                                        Integer.parseInt(usered_height_txt.getText()
                                                                .toString()), timetxt.getText().toString()
                                                        , Integer.parseInt(usered_years_btn.getText().toString()));
                                                Message msg = new Message();
                                                msg.obj = content;
                                                // The reply, or null, goes to myhander, which runs
                                                // the result on the main thread.
                                                handler.sendMessage(msg);
                                            }
                                        });
                                        thread.start();
                                    }
                                });
                        aler.getWindow().findViewById(R.id.cancel)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        aler.dismiss();
                                        // Cancelling sends nothing, so the save button is enabled
                                        // again right here.
                                        userkeep.setEnabled(true);
                                    }
                                });
                    }
                }
            }
        });
    }

    // 判断网络状态
    public boolean isNetworkConnected() {
        // Checks only whether an active network is reported, not whether the server can be
        // reached.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return ni != null ? ni.isAvailable() : false;
    }


    /**
     * Stores the chosen date, derives the age, and writes the birthday as zero-padded yyyy-MM-dd
     * for the positional parsing in the touch handler.
     */
    private DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear = year;
            // DatePicker months are zero-based, so 1 is added here and mMonth becomes one-based.
            // The touch handler subtracts it again before reopening.
            mMonth = monthOfYear + 1;
            mDay = dayOfMonth;
            // The age is the current year minus the birth year, without month or day. A birth year
            // 30 years back shows 30 even if the birthday has not come yet.
            usered_years_btn.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - mYear));
            // The four branches cover each mix of one- and two-digit month and day, adding "0"
            // where needed. Month 3, day 15 falls to the last branch and gives "-03-15".
            if (String.valueOf(mMonth).length() == 2 && String.valueOf(mDay).length() == 2) {
                timetxt.setText(new StringBuffer().append(mYear).append("-").append(mMonth).append("-").append(mDay));
            } else if (String.valueOf(mMonth).length() == 1 && String.valueOf(mDay).length() == 1) {

                timetxt.setText(new StringBuffer().append(mYear).append("-").append("0").append(mMonth).append("-").append("0").append(mDay));
            } else if (String.valueOf(mMonth).length() == 2 && String.valueOf(mDay).length() == 1) {
                timetxt.setText(new StringBuffer().append(mYear).append("-").append(mMonth).append("-").append("0").append(mDay));

            } else {
                // Reached only for a one-digit month with a two-digit day.
                timetxt.setText(new StringBuffer().append(mYear).append("-").append("0").append(mMonth).append("-").append(mDay));

            }
        }

    };
}
