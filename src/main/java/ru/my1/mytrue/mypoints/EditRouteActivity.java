/*
 * Edits a route's name, description, colour and folder set. The starting values come from intent
 * extras; the folders come from the RouteFolder table for an existing route, or from
 * lib.CheckFolderByMonth for a new one. The folders are held in the static FilterFolders list,
 * which is handed to lib.InitListFolders for display. Saving does not touch the database here: it
 * broadcasts the edited values with action "route_edit", then returns to MapsActivity.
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

public class EditRouteActivity extends AppCompatActivity {
    private Button btColor;
    private EditText editText;
    private EditText editDescription;
    private InputMethodManager imm;

    private String id;
    /**
     * Colour applied on save; it starts from the "color" extra, or red when that extra is absent.
     */
    private int RouteColor;
    /**
     * Starts at 0 whatever the incoming colour is, so the first tap on the colour button gives
     * index 1, BLUE.
     */
    private int SelectedLineColorIndex;
    /**
     * Static, so it is shared by every instance and replaced on each onCreate; its contents at
     * save time are what gets sent.
     */
    public static ArrayList<String> FilterFolders = new ArrayList<String>();

    /**
     * Palette that the colour button cycles through in this order.
     */
    int[] RouteColorArray = {Color.BLACK, Color.BLUE, Color.CYAN,
            Color.DKGRAY, Color.GRAY, Color.GREEN, Color.LTGRAY, Color.MAGENTA, Color.RED, Color.WHITE, Color.YELLOW};
    Button btFolders;
    ListView lvFolders;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_route);

        btColor= findViewById(R.id.btColor);
        editDescription= findViewById(R.id.editDescription);
        editText= findViewById(R.id.editText);
        btFolders = findViewById(R.id.btFolders);
        lvFolders = findViewById(R.id.lvFolders);

        id=getIntent().getStringExtra("id");
        String str_folders="";
        // A null or empty id means a new route.
        if(id== null || id.equals("")) {
            //new route
            str_folders =  lib.CheckFolderByMonth();
        } else if(id!= null){
            //existing route
            str_folders = CheckRouteIdFolders(id);
        }
        // The folder string uses ";" as separator, as built by CheckRouteIdFolders.
        FilterFolders = lib.StrToArrayList(str_folders);
        lib.InitListFolders(lvFolders, FilterFolders, this);

        // With folders selected, the button shows their count in red on the highlighted
        // background.
        if (FilterFolders.size()>0){//Если фильтр установлен, отображаем его количество на кнопке фильтр. Цвет кнопки изменим.
            btFolders.setBackgroundResource(R.drawable.round_button_silver_red);
            btFolders.setText(String.valueOf(FilterFolders.size()));
            btFolders.setTextColor(Color.RED);
        } else {
            btFolders.setTextColor(Color.BLACK);//Если фильтр не установлен, показываем кнопку фильтра как обычно
            btFolders.setText("");
        }
        try {
            RouteColor=getIntent().getIntExtra("color",Color.RED);
            btColor.setBackgroundColor(RouteColor);
            editText.setText(getIntent().getStringExtra("name"));
            editDescription.setText(getIntent().getStringExtra("description"));
            setTitle(R.string.route);

            editText.selectAll();
            // Forces the keyboard open for the selected name; save and back hide it again.
            imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        } catch (Exception E) {
            Toast.makeText(this, E.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Steps to the next palette colour; at the last index, 10 (YELLOW), it wraps to 0 (BLACK).
     */
    public void onbtColorClick(View view) {
        if (SelectedLineColorIndex < RouteColorArray.length-1){
            SelectedLineColorIndex++;
        } else SelectedLineColorIndex=0;
        btColor.setBackgroundColor(RouteColorArray[SelectedLineColorIndex]);
        RouteColor=RouteColorArray[SelectedLineColorIndex];
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void onbtSaveClick(View view) {
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

        // Receivers must register for this exact action string to get the edited route.
        Intent intent = new Intent("ru.my1.mytrue.mypoints.EditActivity");
        intent.putExtra("action", "route_edit");
        intent.putExtra("color", RouteColor);
        intent.putExtra("name", editText.getText().toString());
        intent.putExtra("description", editDescription.getText().toString());
        try {
            // If converting the folders fails, the broadcast goes out without the RouteFolders
            // extra.
            intent.putExtra("RouteFolders", lib.ArrayListToStr(FilterFolders));
        } catch (Exception E){
        }

        getApplicationContext().sendBroadcast(intent);

        Intent intmap = new Intent(this, MapsActivity.class);
        intmap.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intmap);
    }

    public void onbtCancelClick(View view){
        onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lib.Language));
    }

    @Override
    public void onBackPressed() {
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        Intent intent = new Intent(this, MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Toggles the folder list; while it is open the button reads OK, and on closing it shows the
     * folder count again, or a plain button when the list is empty.
     */
    public void onbtFoldersShowEdit(View view) {
        if(lvFolders.getVisibility()!=View.VISIBLE){
            lib.InitListFolders(lvFolders, FilterFolders, this);
            lvFolders.setVisibility(View.VISIBLE);

            btFolders.setTextColor(Color.BLACK);
            btFolders.setText(android.R.string.ok);
            btFolders.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            lvFolders.setVisibility(View.INVISIBLE);
            Drawable icon = getResources().getDrawable(android.R.drawable.checkbox_on_background);
            btFolders.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            if (FilterFolders.size()>0){//Если фильтр установлен, отображаем его количество на кнопке фильтр. Цвет кнопки изменим.
                btFolders.setBackgroundResource(R.drawable.round_button_silver_red);
                btFolders.setText(String.valueOf(FilterFolders.size()));
                btFolders.setTextColor(Color.RED);
            } else {
                btFolders.setBackgroundResource(R.drawable.round_button_reverse);
                btFolders.setTextColor(Color.BLACK);//Если фильтр не установлен, показываем кнопку фильтра как обычно
                btFolders.setText("");
            }
        }
    }

    /**
     * Joins the distinct folder ids of a route, each followed by ";"; for example folders 3 and 5
     * give "3;5;". On an error the string built so far is returned.
     */
    public String CheckRouteIdFolders(String IdRoute){
        String str_folders="";
        try {
            String sql = "SELECT idFolder "+
                    "FROM RouteFolder "+
                    "WHERE IdRoute = ? GROUP BY idFolder";

            Cursor c= lib.db.rawQuery(sql, new String[]{IdRoute});
            if (c.moveToFirst()) {
                do{
                    String idFolder = c.getString(0);
                    str_folders = str_folders + idFolder + ";";
                }while (c.moveToNext());
            }
            c.close();
        } catch (Exception E){
        }
        return str_folders;
    }

}
