// Stand-in, as a Robolectric shadow, for HeadlessJsTaskService.startTask, which needs React
// Native's JavaScript runtime: it records the task handed to React Native and logs it.
package com.facebook.react.jstasks;

import android.util.Log;
import com.facebook.react.HeadlessJsTaskService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(HeadlessJsTaskService.class)
public class ShadowHeadlessJsTaskService extends ShadowService {
  private String startedTask;

  @Implementation
  protected void startTask(HeadlessJsTaskConfig taskConfig) {
    startedTask = taskConfig.getTaskKey() + " (timeout " + taskConfig.getTimeout() + " ms, "
        + (taskConfig.isAllowedInForeground() ? "" : "not ") + "allowed in foreground)";
    Log.i("HeadlessJsTask", "Handed to React Native: " + startedTask);
  }

  public String getStartedTask() {
    return startedTask;
  }
}
