/*
 * Lets the user edit an area's name, description, colour and folders. onCreate reads the values
 * from the intent and loads the area's folder ids from the AreaFolder table into the static
 * FilterFolders. The colour button steps through a fixed list of colours. Saving broadcasts the
 * values with the "area_edit" action and returns to MapsActivity; cancelling returns without a
 * broadcast.
 */
package ru.my1.mytrue.mypoints;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class EditAreaActivity extends AppCompatActivity {

    ListView lvFolders;
    Button btFolders;
    private EditText editText;
    private EditText editDescription;
    private Button btColor;
    private String id;
    private InputMethodManager imm;
    /**
     * Colours the colour button cycles through; their count sets where the index wraps.
     */
    int[] ColorArray = {Color.BLACK, Color.BLUE, Color.CYAN, Color.DKGRAY, Color.GRAY,Color.GREEN, Color.LTGRAY,Color.MAGENTA,
            Color.RED, Color.WHITE,Color.YELLOW};//11
    /**
     * AreaColor starts at the intent's colour, red by default, but the index starts at 0 whatever
     * that colour is, so the first press always gives BLUE.
     */
    private int AreaColor, SelectedLineColorIndex;
    /**
     * Folder ids chosen for this area; a static list separate from EditActivity's.
     */
    public static ArrayList<String> FilterFolders = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_area);

        btColor=findViewById(R.id.btColor);
        editDescription=findViewById(R.id.editDescription);
        editText=findViewById(R.id.editText);
        btFolders =findViewById(R.id.btFolders);

        lvFolders=findViewById(R.id.lvFolders);
        id=getIntent().getStringExtra("id");
        // A missing id makes Long.parseLong throw inside CheckAreaIdFolders, which returns "", so
        // the area starts with no folders.
        String temp_string = CheckAreaIdFolders(id);
        FilterFolders = lib.StrToArrayList(temp_string);
        lib.InitListFolders(lvFolders, FilterFolders, this);

        if (FilterFolders.size()>0) {
            btFolders.setBackgroundResource(R.drawable.round_button_silver_red);
            btFolders.setText(String.valueOf(FilterFolders.size()));
            btFolders.setTextColor(Color.RED); }
        else {
            btFolders.setTextColor(Color.BLACK);
            btFolders.setText("");}
        try {
            // The button shows the incoming colour until the first press.
            AreaColor = getIntent().getIntExtra("color", Color.RED);
            btColor.setBackgroundColor(AreaColor);
            editText.setText(getIntent().getStringExtra("name"));
            editDescription.setText(getIntent().getStringExtra("description"));
            setTitle(R.string.area);
            editText.selectAll();
            imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the keyboard open; onbtSaveClick and onBackPressed toggle it through imm,
            // which is set only here.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e){ Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();}
    }

    /**
     * Advances the index and wraps it: index 10 (YELLOW) goes back to 0 (BLACK). The shown colour
     * and AreaColor change together.
     */
    public void onbtColorClick(View view) {
        if (SelectedLineColorIndex < ColorArray.length - 1)
            SelectedLineColorIndex++;
        else {
            SelectedLineColorIndex = 0;
        }
        btColor.setBackgroundColor(ColorArray[SelectedLineColorIndex]);
        AreaColor= ColorArray[SelectedLineColorIndex]; }



    @Override
    protected void onStart() {
        super.onStart();

    }

    public void onbtSaveClick(View view) {

            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            // Uses the same action string as the point editor; receivers tell the two apart by the
            // "action" extra. Unlike there, setPackage is not called.
            Intent intent = new Intent("ru.my1.mytrue.mypoints.EditActivity");
            intent.putExtra("action", "area_edit");
            intent.putExtra("color", AreaColor);
            intent.putExtra("name", editText.getText().toString());
            intent.putExtra("description", editDescription.getText().toString());
            try {
                // If the conversion throws, the broadcast goes out without AreaFolders.
                intent.putExtra("AreaFolders", lib.ArrayListToStr(FilterFolders));
            } catch (Exception exception) {
            }
            this.getApplicationContext().sendBroadcast(intent);
            Intent i = new Intent(this, MapsActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses the running map activity and finishes this one.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }


    public void onbtCancelClick(View view) {onBackPressed();}


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase,lib.Language));
    }

    @Override
    public void onBackPressed() {
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        Intent i = new Intent(this, MapsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);

    }


    /**
     * Opening rebuilds the list from FilterFolders and turns the button into OK; closing shows the
     * folder count in red, or a plain button with no text.
     */
    public void onbtFoldersShowEdit(View view) {
        if (lvFolders.getVisibility() != View.VISIBLE) {
            lib.InitListFolders(lvFolders, FilterFolders, this);
            lvFolders.setVisibility(View.VISIBLE);
            btFolders.setTextColor(Color.BLACK);
            btFolders.setText(android.R.string.ok);
            btFolders.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);
        } else {
            lvFolders.setVisibility(View.INVISIBLE);
            Drawable img = getResources().getDrawable(android.R.drawable.checkbox_on_background);
            btFolders.setCompoundDrawablesWithIntrinsicBounds( null, img, null, null );
            if (FilterFolders.size()>0) {
                btFolders.setBackgroundResource(R.drawable.round_button_silver_red);
                btFolders.setText(String.valueOf(FilterFolders.size()));
                btFolders.setTextColor(Color.RED); }
            else {btFolders.setBackgroundResource(R.drawable.round_button_reverse);
                btFolders.setTextColor(Color.BLACK);
                btFolders.setText("");}
        }

    }

    /**
     * Returns "id;id;" for the area's folders, without duplicates; any failure, including a null
     * or non-numeric id, returns what was read so far, "" before the query.
     */
    public String CheckAreaIdFolders(String IdArea) {
        String result = "";
        try {
            // the id is parsed as a number so that it cannot alter the query
            Cursor cursor_check_folders = lib.db.rawQuery("SELECT idFolder" +
                    " FROM AreaFolder" +
                    " WHERE IdArea = " + Long.parseLong(IdArea) +
                    " GROUP BY idFolder", null);

            if (cursor_check_folders.moveToFirst()) {
                do {
                    result = result + cursor_check_folders.getString(0) + ";";

                } while (cursor_check_folders.moveToNext());
            }
            cursor_check_folders.close();

        } catch (Exception e) {
        }
        return result; }


}
