/*
 * Edits one report that belongs to a parent item, scoped by id_parent and type_report, with at
 * most one photo shown. InitReport fills the form from lib.db for the current id, or blanks it
 * when id is null, and finds the reports just before and after it by time; the Next and Previous
 * handlers only change id and call InitReport again. A new photo, taken by the camera or picked
 * from the gallery, is first written to one temp file in the app's external Pictures directory.
 * onbtSaveClick writes the report through lib, then copies that temp file to a per-report name and
 * records it. Deletes go through confirm dialogs, and every exit returns to MapsActivity through
 * onBackPressed.
 */
package ru.my1.mytrue.mypoints;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class EditReportActivity extends AppCompatActivity {
    TextView tvDate;
    /**
     * id_parent and type_report come from the intent once and scope every Report query, so
     * navigation stays within the same parent.
     */
    String id_parent;
    String type_report;
    /**
     * Id of the report on screen; null means a new, unsaved report, so InitReport blanks the form
     * and onbtSaveClick inserts instead of updating.
     */
    String id;
    String info;
    /**
     * Report time in epoch milliseconds; besides being shown, it is the boundary that the next and
     * previous queries compare against.
     */
    long time_long;
    EditText editInfo;
    EditText editTextDateTime;
    Button bt_photo;
    Button bt_attach;
    Button bt_delete_photo;
    Button btNext;
    Button btPrevious;
    Button bt_delete;
    ImageView iv_thumbnail;
    /**
     * Id and file name of the newest ReportPhoto row for this report; the file name is relative to
     * the external Pictures directory.
     */
    String id_photo;
    /**
     * Ids of the neighbouring reports by time, or null when there is none on that side.
     */
    String id_next;
    String id_previous;
    String photoFilename;
    /**
     * Absolute path opened by ShowPhoto(View); set when a saved photo is loaded or by
     * createTempImageFile for a pending one.
     */
    String photoFilenameFullPath;
    /**
     * Used both to show and to parse the time, so the edited text must match this pattern exactly;
     * because seconds are not in it, saving rounds the time down to the whole minute.
     */
    SimpleDateFormat formatForDateNow = new SimpleDateFormat("HH:mm dd.MM.yyyy");
    /**
     * Request code sent with the camera permission request.
     */
    static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    /**
     * REQUEST_TAKE_PHOTO and PICK_PHOTO tell the two activity results apart in onActivityResult.
     */
    static final int REQUEST_TAKE_PHOTO = 3;
    static final int PICK_PHOTO = 4;
    /**
     * Content URI from FileProvider for the temp file the camera app writes into; read back when
     * REQUEST_TAKE_PHOTO returns.
     */
    Uri photoURI;
    /**
     * Temp file holding a photo not yet saved; non-null tells onbtSaveClick to copy it and add a
     * ReportPhoto row.
     */
    File new_photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_report);

        id_parent = getIntent().getStringExtra("id_parent");
        type_report = getIntent().getStringExtra("type_report");
        editInfo= findViewById(R.id.editInfo);
        bt_photo= findViewById(R.id.bt_photo);
        bt_attach = findViewById(R.id.bt_attach);
        bt_delete_photo= findViewById(R.id.bt_delete_photo);
        btNext= findViewById(R.id.btNext);
        btPrevious= findViewById(R.id.btPrevions);
        bt_delete= findViewById(R.id.bt_delete);
        tvDate = findViewById(R.id.tvDate);
        editTextDateTime= findViewById(R.id.editTextDateTime);
        iv_thumbnail = findViewById(R.id.iv_thumbnail);

        //----Display Report-----------
        InitReport();
    }

    /**
     * Reloads the whole screen for the current id. HidePhoto runs first so that a report without a
     * photo does not keep the previous report's thumbnail, and a photo not yet saved is dropped.
     */
    private void InitReport(){
        //----------- DB-------------------
        HidePhoto();
        // Drops the pending photo, so moving to another report and saving does not attach it
        // there.
        new_photoFile = null;
        try {
            //----Return Max Date Id-----
            String sql;
            // Id of the latest report for this parent; when several share the maximum time, the
            // first row returned wins. A new report uses it as its previous, so Previous steps
            // back to the latest one.
            Cursor c= lib.db.rawQuery("SELECT id FROM Report WHERE id_parent = ? and type_parent = ? and time = (SELECT MAX(time) FROM Report WHERE id_parent = ? and type_parent = ?)", new String[]{id_parent, type_report, id_parent, type_report});
            String id_max=null;
            if (c.moveToFirst()) {
                id_max=c.getString(0);
            }
            c.close();
            if(id==null){
                id_previous=id_max;
                id_next=null;

                editInfo.setText("");
                tvDate.setText("");
                // A new report defaults to the current time.
                time_long = System.currentTimeMillis();
                editTextDateTime.setText(formatForDateNow.format(time_long));

                //------Button Delete--------
                bt_delete.setVisibility(View.INVISIBLE);
            }else if(id!=null) {
                //------Button Delete--------
                bt_delete.setVisibility(View.VISIBLE);

                //----get report-----
                sql = "SELECT id, info, time "+
                        "FROM Report "+
                        "WHERE id_parent = ? and type_parent = ? and id = ?";

                // If no row matches, the text fields and time_long keep whatever they held before.
                c= lib.db.rawQuery(sql, new String[]{id_parent, type_report, this.id});
                if (c.moveToFirst()) {
                    this.id=c.getString(0);
                    info=c.getString(1);
                    time_long = c.getLong(2);

                    editInfo.setText(info);
                    editTextDateTime.setText(formatForDateNow.format(time_long));
                }
                c.close();


                //---Return Id Next-----
                id_next=null;
                // Next is the report with the smallest time strictly greater than this one;
                // because both neighbour queries use strict comparisons, other reports with
                // exactly the same time are not reached through Next or Previous.
                c= lib.db.rawQuery("SELECT id FROM Report WHERE id_parent = ? and type_parent = ? and time = (SELECT MIN(time) FROM Report WHERE id_parent = ? and type_parent = ? AND time > "+time_long+")", new String[]{id_parent, type_report, id_parent, type_report});
                if (c.moveToFirst()) {
                    id_next=c.getString(0);
                }
                c.close();

                //----Return Id Previous-----
                id_previous=null;
                // Previous is the report with the largest time strictly below this one.
                c= lib.db.rawQuery("SELECT id FROM Report WHERE id_parent = ? and type_parent = ? and time = (SELECT MAX(time) FROM Report WHERE id_parent = ? and type_parent = ? AND time < "+time_long+")", new String[]{id_parent, type_report, id_parent, type_report});
                if (c.moveToFirst()) {
                    id_previous=c.getString(0);
                }
                c.close();

                //----get photo report-----
                this.id_photo = null;
                this.photoFilename = null;
                // Only the newest photo row, by highest id, is loaded.
                sql = "SELECT id, file_name "+
                        "FROM ReportPhoto "+
                        "WHERE id_report = ? ORDER BY id DESC Limit (1)";
                c= lib.db.rawQuery(sql, new String[]{this.id});

                if (c.moveToFirst()) {
                    id_photo=c.getString(0);
                    photoFilename = c.getString(1);
                }
                c.close();

                if (photoFilename!=null) {
                    try {
                        photoFilenameFullPath=getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/"+photoFilename;
                        // decodeFile returns null when the file cannot be read or decoded;
                        // ShowPhoto then shows an empty thumbnail but still hides the photo
                        // buttons.
                        Bitmap myBitmap = BitmapFactory.decodeFile(photoFilenameFullPath);

                        ShowPhoto(myBitmap);
                    } catch (Exception e){
                        lib.msg(e);
                    }
                }
            }
        } catch (Exception e){
            lib.msg(e);
        }

        //----Отображаем кнопки далее назад если нужно---
        if (id_previous==null) {
            btPrevious.setVisibility(View.INVISIBLE);
        } else btPrevious.setVisibility(View.VISIBLE);
        if (id==null) {
            btNext.setVisibility(View.INVISIBLE);
        } else btNext.setVisibility(View.VISIBLE);
    }

    /**
     * When id_next is null, id becomes null and InitReport shows a blank new-report form.
     */
    public void onbtNext(View view) {
        id=id_next;
        InitReport();
    }
    /**
     * From a new report, id_previous holds the latest report, so this opens it.
     */
    public void onbtPrevions(View view) {
        id=id_previous;
        InitReport();
    }

    /**
     * Shows the thumbnail and its delete button, and hides the take and attach buttons so only one
     * photo is offered per report.
     */
    void ShowPhoto(Bitmap bMap){
        //----Theme photo------
        iv_thumbnail.setImageBitmap(bMap);
        iv_thumbnail.setVisibility(View.VISIBLE);

        //----Show Delete Button-------
        bt_delete_photo.setVisibility(View.VISIBLE);
        bt_photo.setVisibility(View.INVISIBLE);
        bt_attach.setVisibility(View.INVISIBLE);
    }
    /**
     * Reverse of ShowPhoto; setImageResource(0) releases the previous bitmap from the view.
     */
    void HidePhoto(){
        //----Theme photo------
        iv_thumbnail.setVisibility(View.INVISIBLE);
        iv_thumbnail.setImageResource(0);

        //----Hide Delete Button-------
        bt_delete_photo.setVisibility(View.INVISIBLE);
        bt_photo.setVisibility(View.VISIBLE);
        bt_attach.setVisibility(View.VISIBLE);
    }



    /**
     * Handles results of both the camera and the gallery picker. A cancelled camera result clears
     * new_photoFile, so Save does not store the empty temp file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case REQUEST_TAKE_PHOTO:
                if(resultCode == RESULT_OK){
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoURI);
                        ShowPhoto(bitmap);
                    } catch (Exception e){
                        lib.msg(e);
                    }
                } else new_photoFile = null;
                // falls through to the picked-image handling
            case PICK_PHOTO:
                // Acts only when the result carries data; the picked image is decoded, re-encoded
                // as JPEG at quality 100 into the temp file, then shown.
                if (resultCode == RESULT_OK && data != null) {
                    try {
                        //переносим в исходящий файл
                        Uri selectedImage = data.getData();
                        Bitmap bitmap;
                        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                        try {
                            // createTempImageFile reuses one fixed path, so a newer pick replaces
                            // an earlier pending photo.
                            new_photoFile = createTempImageFile();
                            try (FileOutputStream out = new FileOutputStream(new_photoFile)) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (IOException e){
                            lib.msg(e);
                        }

                        //Отображаем
                        ShowPhoto(bitmap);

                    } catch (Exception e){
                        lib.msg(e);
                    }
                }
        }
    }

    /**
     * Asks for confirmation, then removes the photo row through lib; the file delete and the UI
     * reset only run when a saved file name is known.
     */
    public void onbtDeletePoto(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String question = getString(R.string.delete_photo)+"?";
        builder.setCancelable(false)
                .setMessage(question)
                .setPositiveButton(getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            // The parameter named id hides the report id field inside this
                            // listener; only id_photo and photoFilename are used here.
                            public void onClick(final DialogInterface dialog, final int id) {
                                lib.RemoveReportPhoto(id_photo);

                                //Remove Photo File
                                if (photoFilename!=null) {
                                    String AbsoluteFileName = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + photoFilename;
                                    File file = new File(AbsoluteFileName);
                                    file.delete();

                                    HidePhoto();
                                    id_photo = null;
                                    photoFilename = null;
                                }
                            }
                        })

                .setNegativeButton(getString(R.string.cancel), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks for confirmation, then removes the photo row, the photo file, and the report itself
     * before returning to the map.
     */
    public void onbtDelete(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String question = getString(R.string.delete)+"?";
        builder.setCancelable(false)
                .setMessage(question)
                .setPositiveButton(getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            // The parameter is named id_dialog, so id below still refers to the
                            // report field.
                            public void onClick(final DialogInterface dialog, final int id_dialog) {
                                lib.RemoveReportPhoto(id_photo);

                                //Remove Photo File
                                String AbsoluteFileName = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + photoFilename;
                                File file = new File(AbsoluteFileName);
                                file.delete();

                                HidePhoto();
                                lib.RemoveReport(id);
                                onBackPressed();
                            }
                        })

                .setNegativeButton(getString(R.string.cancel), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Without camera permission it only requests it, and only when no rationale is due; the user
     * has to tap again once it is granted.
     */
    public void onbtPhoto(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
        } else {
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    try {
                        new_photoFile = createTempImageFile();
                    } catch (IOException e){
                        lib.msg(e);
                    }

                    if (new_photoFile != null) {
                        try {
                            // The authority string has to match the FileProvider declared for the
                            // app; ShowPhoto(View) builds it from getPackageName() plus
                            // ".provider".
                            photoURI = FileProvider.getUriForFile(this, "ru.my1.mytrue.mypoints.provider", new_photoFile);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                        } catch (Exception e){
                            lib.msg(e);
                        }
                    }
                }
            }catch (Exception ignored){
            }
        }
    }

    /**
     * Returns the same fixed temp path each time; createNewFile leaves an existing file in place,
     * and the path is also stored so tapping the thumbnail opens the pending photo.
     */
    private File createTempImageFile() throws IOException {
        // Path to external storage
        File new_dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        //Create tempfile name
        String filename = new_dir+"/temp_file";
        // the thumbnail of a fresh photo opens this file (ShowPhoto)
        photoFilenameFullPath = filename;
        // Create a new placeholder file for the photo
        File photoFile = new File(filename);
        // Create the file
        photoFile.createNewFile();
        return photoFile;
    }

    /**
     * Builds a name from type and id, for example report_type "A" and idr "12" give A_12.jpg, so
     * saving another photo for the same report writes over the same file.
     */
    private File createImageFile(String idr, String report_type) throws IOException {
        // Path to external storage
        File new_dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        //Create file name
        String filename = new_dir+"/"+report_type+"_"+idr+".jpg";
        // Create a new placeholder file for the photo
        File photoFile = new File(filename);
        // Create the file
        photoFile.createNewFile();
        return photoFile;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Opens the current photo in an external viewer; from Android N on a FileProvider content URI
     * with a read grant is needed, older versions take a plain file URI.
     */
    public void ShowPhoto(View view) {
        File file = new File(photoFilenameFullPath);

        String type = "image/*";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ? FileProvider.getUriForFile(this, getPackageName() + ".provider", file)
                : Uri.fromFile(file), type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }


    /**
     * Parses the time first; on failure the field turns red and nothing is written. The local
     * time_long hides the field until it is copied back.
     */
    public void onbtSaveClick(View view) {
        //----Проверяем дату-----------------
        long time_long;
        try {
            time_long = formatForDateNow.parse(editTextDateTime.getText().toString()).getTime();
            this.time_long = time_long;
        } catch (ParseException e) {
            editTextDateTime.setBackgroundColor(Color.RED);
            return;
        }
        //----Записываем репорт-----------------
        if(id==null) {//-----------------Новый репорт----------
            // AddReport returns the new id; if it is null, the photo step below is skipped.
            id = lib.AddReport(id_parent, type_report, time_long, editInfo.getText().toString());
        } else if(id!=null){//----------------Редактировать репорт-----------
            lib.UpdateReport(id, time_long, editInfo.getText().toString());
        }

        //----Записываем фото----------------
        if(id!=null && new_photoFile!=null){//if file photo is Not Null
            try {
                //Новое имя файла
                File file = createImageFile(id, type_report);


                //Копируем
                copyFile(new_photoFile, file);
                lib.AddReportPhoto(id, file.getName());
            } catch (IOException e){
                lib.msg(e);
            }
        }

        //----Close Activity-----------------
        onBackPressed();
    }

    public void onbtCancelClick(View view){
        onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with lib.Language, so this screen is shown in the app's chosen
        // language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lib.Language));
    }

    @Override
    public void onBackPressed() {
        // Brings the existing MapsActivity to the front, with activities above it cleared, instead
        // of only finishing this screen.
        Intent intent = new Intent(this, MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Copies the whole source in one channel transfer; closing each channel in try-with-resources
     * also closes its stream.
     */
    private void copyFile(File src, File dst) throws IOException {
        try (FileChannel inChannel = new FileInputStream(src).getChannel();
             FileChannel outChannel = new FileOutputStream(dst).getChannel())
        {
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
    }

    /**
     * Opens the gallery picker; its result arrives in onActivityResult under PICK_PHOTO.
     */
    public void onbtAttach(View view) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, PICK_PHOTO);
    }
}
