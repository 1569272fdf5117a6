// Stand-in for Google Drive v3 Drive (the server): uploads kept as <id>_<name> in System property "drive.standin.dir", else <credential context files dir>/drive.
package com.google.api.services.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class Drive {
    private final HttpRequestInitializer initializer;

    Drive(HttpRequestInitializer initializer) {
        this.initializer = initializer;
    }

    public Files files() {
        return new Files();
    }

    java.io.File folder() throws IOException {
        String path = System.getProperty("drive.standin.dir");
        if (path == null) {
            if (!(initializer instanceof GoogleAccountCredential)) throw new IOException("401 Unauthorized");
            path = ((GoogleAccountCredential) initializer).getContext().getFilesDir() + "/drive";
        }
        java.io.File dir = new java.io.File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        return dir;
    }

    public class Files {
        public Request create(File metadata, AbstractInputStreamContent content) {
            return new Request(null, metadata, content);
        }

        public Request update(String fileId, File metadata, AbstractInputStreamContent content) {
            return new Request(fileId, metadata, content);
        }

        public class Request {
            private final String fileId;
            private final File metadata;
            private final AbstractInputStreamContent content;
            private String fields;

            Request(String fileId, File metadata, AbstractInputStreamContent content) {
                this.fileId = fileId;
                this.metadata = metadata;
                this.content = content;
            }

            public Request setFields(String fields) {
                this.fields = fields;
                return this;
            }

            /**
             * Nothing is uploaded, unlike the real call: content is saved locally as id_name,
             * create picks a random UUID, and update throws "404 File not found" when that id has
             * no file.
             */
            public File execute() throws IOException {
                java.io.File dir = folder();
                String id = fileId == null ? UUID.randomUUID().toString() : fileId;
                java.io.File old = null;
                for (java.io.File f : dir.listFiles()) if (f.getName().startsWith(id + "_")) old = f;
                if (fileId != null && old == null) throw new IOException("404 File not found: " + fileId);
                String name = metadata.getName() != null ? metadata.getName() : old.getName().substring(id.length() + 1);
                java.io.File target = new java.io.File(dir, id + "_" + name);
                try (OutputStream out = new FileOutputStream(target)) {
                    content.writeTo(out);
                }
                if (old != null && !old.equals(target)) old.delete();
                // The id is always set and fields is matched as a substring, while the real
                // service returns only the fields the mask names.
                File result = new File().setId(id);
                if (fields == null || fields.contains("name")) result.setName(name);
                if (fields == null || fields.contains("mimeType")) result.setMimeType(metadata.getMimeType());
                return result;
            }
        }
    }

    public static final class Builder {
        private final HttpRequestInitializer initializer;

        /**
         * Ignores transport and JSON factory, so no HTTP request is ever sent.
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
            this.initializer = initializer;
        }

        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public Drive build() {
            return new Drive(initializer);
        }
    }
}
