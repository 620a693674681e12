/*
 * Shows the task list layout; the list gets no adapter, so its empty view is what the user sees.
 */
package com.callaren.ipk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.callaren.ipk.R;

public class TaskListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_list);
		// 暂无任务数据(model.Task 为空)
		ListView lvTask = (ListView) findViewById(R.id.lvTask);
		lvTask.setEmptyView(findViewById(android.R.id.empty));
	}

	public void btnBackHandle(View v) {
		finish();
	}
}
