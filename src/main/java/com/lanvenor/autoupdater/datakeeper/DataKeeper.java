/*
 * Stores each download task as a JSON string in the "AutoUpdaterTasks" preferences, keyed by its
 * task id, and rebuilds beans from those strings. Saving the same id again replaces the entry, and
 * deleteTask drops it once the download is done.
 */
package com.lanvenor.autoupdater.datakeeper;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvenor.autoupdater.datakeeper.bean.DownloadTaskBean;
import com.lanvenor.autoupdater.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** Keeps the unfinished downloads (one JSON entry a task id), so a new service takes them up again. */
public class DataKeeper {
    private final SharedPreferences tasks;

    public DataKeeper(Context context) {
        tasks = context.getSharedPreferences("AutoUpdaterTasks", Context.MODE_PRIVATE);
    }

    public ArrayList<DownloadTaskBean> getAllTasks() {
        return getTasks(null);
    }

    /** The tasks of that package (all with null). */
    public ArrayList<DownloadTaskBean> getTasks(String packageName) {
        ArrayList<DownloadTaskBean> list = new ArrayList<DownloadTaskBean>();
        // The list is built from the map's values with no sorting, so its order is not fixed by
        // this code.
        for (Object value : tasks.getAll().values()) {
            try {
                JSONObject json = new JSONObject((String) value);
                DownloadTaskBean task = new DownloadTaskBean();
                // Each of the seven keys is required: a missing one, or a value that cannot be
                // read as the asked type, throws JSONException, and that entry alone is logged and
                // skipped.
                task.setTaskId(json.getString("taskId"));
                task.setPackageName(json.getString("packageName"));
                task.setFileName(json.getString("fileName"));
                task.setFilePath(json.getString("filePath"));
                task.setDownloadUrl(json.getString("downloadUrl"));
                task.setDownloadedSize(json.getLong("downloadedSize"));
                task.setTotalSize(json.getLong("totalSize"));
                // Filtered only after parsing, so a broken entry is logged even when it belongs to
                // another package.
                if (packageName == null || packageName.equals(task.getPackageName())) {
                    list.add(task);
                }
            } catch (JSONException e) {
                Logger.warn("AutoUpdater", "Skipped a broken download task: " + e);
            }
        }
        return list;
    }

    public void saveTask(DownloadTaskBean task) {
        try {
            JSONObject json = new JSONObject()
                    .put("taskId", task.getTaskId())
                    .put("packageName", task.getPackageName())
                    .put("fileName", task.getFileName())
                    .put("filePath", task.getFilePath())
                    .put("downloadUrl", task.getDownloadUrl())
                    .put("downloadedSize", task.getDownloadedSize())
                    .put("totalSize", task.getTotalSize());
            // commit writes to disk before returning, so the task survives the process ending
            // right after.
            tasks.edit().putString(task.getTaskId(), json.toString()).commit();
        } catch (JSONException e) {
            Logger.warn("AutoUpdater", "Could not keep the download task: " + e);
        }
    }

    public void deleteTask(String taskId) {
        // Removing an id that is not stored changes nothing.
        tasks.edit().remove(taskId).commit();
    }
}
