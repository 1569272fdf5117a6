// Stand-in for Google Drive v3 DriveScopes: OAuth scope names.
package com.google.api.services.drive;

public class DriveScopes {
    public static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";
}
