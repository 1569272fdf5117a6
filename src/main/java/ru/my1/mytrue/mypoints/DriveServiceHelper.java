package ru.my1.mytrue.mypoints;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;

/**
 * Uploads backup files to Drive; called by lib.BackupFile from a background thread.
 */
public class DriveServiceHelper {
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    // Creates the file when fileId is null or "", else replaces that file. Returns the Drive file id.
    public String uploadFile(java.io.File localFile, String mimeType, String name, String fileId) throws IOException {
        File metadata = new File().setName(name).setMimeType(mimeType);
        FileContent content = new FileContent(mimeType, localFile);
        File file = fileId == null || fileId.isEmpty()
                ? mDriveService.files().create(metadata, content).setFields("id").execute()
                : mDriveService.files().update(fileId, metadata, content).setFields("id").execute();
        return file.getId();
    }
}
