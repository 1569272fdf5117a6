/*
 * Manages the user's folders on one screen. The list shows only folders with an empty special_ind,
 * in sort order. Tapping a row puts its name in the edit field and its id into edit_id_folder,
 * which decides whether saving updates that folder or inserts a new one. Deleting asks for
 * confirmation, removes the folder and its point links, and clears the saved folder filter. The
 * views are static so that the static InitListEditFolders and its row listeners can reach them.
 */
package ru.my1.mytrue.mypoints;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class EditFolderActivity extends AppCompatActivity {

    /**
     * 0 means "new folder"; a row tap sets it to that folder's id, and the add button resets it.
     */
    public static int edit_id_folder;
    Button btSaveFolder, btAddFolder;
    /**
     * Static fields hold the views of the most recently created instance of this screen.
     */
    static Button btDeleteFolder;
    static ListView lvFolders;
    public static EditText etFolderName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_folder);

        lvFolders = findViewById(R.id.lvFolders);
        btDeleteFolder = findViewById(R.id.btDeleteFolder);
        btDeleteFolder.setVisibility(View.INVISIBLE);
        btSaveFolder = findViewById(R.id.btSaveFolder);
        btAddFolder = findViewById(R.id.btAddFolder);

        etFolderName = findViewById(R.id.etFolderName);

        // Starts in insert mode; no folder is selected yet.
        edit_id_folder=0;
        InitListEditFolders();
        // InitListEditFolders hides the list, so it must run before this line makes the list
        // visible.
        lvFolders.setVisibility(View.VISIBLE);
    }


    public void OnbtSaveFolderClick (View view) {


        // An empty name is ignored, so nothing is saved and the screen stays open.
        if (etFolderName.getText().toString().equals("")) return;

        // The name is passed as a bind argument; the id is an int, so joining it into the SQL
        // cannot change the statement.
        if (edit_id_folder > 0) {
            lib.db.execSQL("update Folder set name = ? where id = " + edit_id_folder,
                    new Object[]{etFolderName.getText().toString()});
        } else
            lib.db.execSQL("insert into Folder( name, special_ind, color, sort) values (?,null,'-1', 0)",
                    new Object[]{etFolderName.getText().toString()});

        // Returns to the map; the list on this screen is not refreshed.
        BackPressed();
    }

    public void OnbtAddFolderClick (View view) {
        edit_id_folder=0;
        try {

            // getChildCount covers only the row views now attached, so this unchecks the visible
            // rows.
            for(int i=0; i<lvFolders.getChildCount(); i++){
                CheckedTextView item=lvFolders.getChildAt(i).findViewById(android.R.id.text1);
                item.setChecked(false);
            }

        }catch (Exception e){}
        etFolderName.setText("");
        btDeleteFolder.setVisibility(View.INVISIBLE);
    }



    public void BackPressed() {
        Intent i = new Intent(this, MapsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);

    }

    /**
     * On OK, the folder's PointFolder links are deleted before the Folder row, and the in-memory
     * folder filter and its "FILTER_FOLDERS" setting are cleared.
     */
    public void OnbtDeleteFolderClick (View view) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(getString(R.string.delete) + "?");
        dlg.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                lib.db.execSQL("DELETE FROM PointFolder WHERE idFolder = " +edit_id_folder);
                lib.db.execSQL("DELETE FROM Folder WHERE id = " +edit_id_folder);
                lib.FilterFolders.clear();
                lib.SaveStringSettings("FILTER_FOLDERS", "");
                BackPressed(); } });

        dlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alr = dlg.create();
        alr.show();
    }

    /**
     * Loads the listed folders into three arrays indexed by row and binds them to a single-choice
     * list. Each row's click listener takes over selection, filling the name field, storing the
     * folder id and showing the delete button. On any error lib.msg reports it and the list keeps
     * its previous adapter.
     */
    public static void InitListEditFolders() {

        try {

            Cursor folder_cursor = lib.db.rawQuery("SELECT id, name, color" +
                    " FROM Folder" +
                    " WHERE (special_ind IS NULL OR special_ind ='')" +
                    " ORDER BY sort", null);


            final String[] fields;
            final int[] fields_color;
            final int[] id_folder;
            // All three arrays are sized to the cursor's row count, so row i always lines up with
            // the folder read i-th.
            fields = new String[folder_cursor.getCount()];
            fields_color = new int[folder_cursor.getCount()];
            id_folder = new int [folder_cursor.getCount()];
            if (folder_cursor.getCount() > 0) {
                if (folder_cursor.moveToFirst()) {
                    int i = 0;
                    do {
                        id_folder[i] = folder_cursor.getInt(0);
                        fields[i] = folder_cursor.getString(1);
                        fields_color[i] = folder_cursor.getInt(2);
                        i++;
                    } while (folder_cursor.moveToNext());
                }
            }
            folder_cursor.close();
            // Left hidden here; onCreate shows it after this call.
            lvFolders.setVisibility(View.INVISIBLE);

            lvFolders.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            lvFolders.setAdapter(new ArrayAdapter<String>(lvFolders.getContext(), android.R.layout.simple_list_item_single_choice, fields) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    final CheckedTextView item = view.findViewById(android.R.id.text1);


                    try {
                        // The row's position is its folder's index, also for duplicate names.
                        item.setBackgroundColor(fields_color[position]);
                        // The tag carries the folder id that the click listener reads.
                        item.setTag(id_folder[position]);
                    } catch (Exception e) {
                    }

                    // This listener replaces the list's own choice handling: it unchecks the
                    // visible rows, then checks the tapped one.
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{

                                for(int i=0; i<lvFolders.getChildCount(); i++){
                                    CheckedTextView item=lvFolders.getChildAt(i).findViewById(android.R.id.text1);
                                    item.setChecked(false);
                                }
                            }catch (Exception e){}


                            etFolderName.setText(((CheckedTextView) v).getText());
                            ((CheckedTextView) v).setChecked(true);
                            // The tag was stored as an Integer, so the cast unboxes it back to the
                            // folder id.
                            edit_id_folder=(int)((CheckedTextView) v).getTag();
                            btDeleteFolder.setVisibility(View.VISIBLE);

                        }
                    });

                    return view;
                }
            });

        } catch (Exception e) {lib.msg(e);}

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with lib.Language so this screen's resources use the app's chosen
        // language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lib.Language));
    }
}
