package ru.my1.mytrue.mypoints;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

/**
 * Android backup of the "settings" preferences; declared as the application's backupAgent.
 */
public class BackupAgent extends BackupAgentHelper {
    @Override
    public void onCreate() {
        addHelper("settings", new SharedPreferencesBackupHelper(this, "settings"));
    }

    public static void requestBackup(Context c) {
        new BackupManager(c).dataChanged();
    }
}
