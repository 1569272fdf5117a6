/*
 * Lets the user edit one map point: its name, coordinates, description, type and folders. onCreate
 * fills the views from the launching intent's extras and loads the folder ids, either from
 * lib.CheckFolderByMonth() for a point without an id or from the PointFolder table for an existing
 * one. It also reads the clipboard for a "lat, lng" pair to offer pasting. onStart, which runs
 * after onCreate and again on return from TypesActivity, rebuilds the type spinner from the
 * "TYPES" setting. Saving sends the edited values as a broadcast inside the app's own package and
 * then returns to MapsActivity; cancelling returns without a broadcast.
 */
package ru.my1.mytrue.mypoints;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EditActivity extends AppCompatActivity {

    public Spinner spTypePoint;
    /**
     * time holds the epoch-millisecond string from the intent, or "" when none was given; accuracy
     * and altitude are shown and then passed back unchanged on save.
     */
    private String  time, accuracy, altitude, FavoriteStr;
    /**
     * Type code from the intent (0 when missing); onStart always puts this type in the spinner,
     * even when it is not in the favourites.
     */
    private int spTypePointSelected;
    ClipboardManager clipboardManager;
    ListView lvFolders;
    Button btFolders;
    EditText TLat, TLng, TE, editDescription;
    TextView Ttime, textViewAccuracy, textViewAltitude, twAccuracy, twAlt;
    /**
     * Coordinates that btPaste writes into the fields; filled from the clipboard in onCreate or by
     * the copy button.
     */
    String BufferTextLat="",BufferTextLng="";
    String id="";
    private Button btPaste;
    /**
     * Folder ids chosen for this point; static, and replaced on every onCreate, so it holds only
     * the current screen's choice.
     */
    public static ArrayList<String> FilterFolders = new ArrayList<String>();
    private InputMethodManager imm;

    public SharedPreferences AppSettings;  //устанавливаем параметры приложения
    private String [] TypePoint;
    /**
     * Maps spinner position to type code; position 0 is always "0", and the adapter reads its
     * labels from here.
     */
    private ArrayList FavoriteAL;

    /**
     * Opens TypesActivity; onStart runs again on return, so favourite changes made there show in
     * the spinner.
     */
    public void onbtPlusClick(View view)
    {imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        try{
            Intent intent = new Intent(getApplicationContext(), TypesActivity.class);
            startActivity(intent);
        }catch (Exception e){Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();}}

    @Override
    protected void onStart()
    {
        super.onStart();
        // The setting is a ";"-separated list of type codes; lib.DEFAULT_TYPES is used until one
        // is saved.
        FavoriteStr = AppSettings.getString("TYPES", lib.DEFAULT_TYPES);

                    FavoriteAL = new ArrayList();
                    // Fixed first entry, added before the favourites, so position 0 never depends
                    // on the setting.
                    FavoriteAL.add("0");

                    String[] InputTypes=FavoriteStr.split(";");

                    ArrayList<String> TypeFavor = new ArrayList<>();
                    for(int I=0;I<InputTypes.length;I++)
                        TypeFavor.add(InputTypes[I]);

                    int pos = 0;

                    // Walks lib.TypePointIndex, so the spinner follows that array's order, not the
                    // order in the setting. Example: TYPES "3;5", selected type 7, index
                    // {"0","3","5","7","9"} gives FavoriteAL ["0","3","5","7"] and pos 3.
                    for(int I=0;I<lib.TypePointIndex.length;I++)
                        if (!(lib.TypePointIndex[I]=="0")) {
                            if (TypeFavor.indexOf(lib.TypePointIndex[I])!=-1 || (Integer.parseInt(lib.TypePointIndex[I])==spTypePointSelected)) FavoriteAL.add(lib.TypePointIndex[I]);
                            // pos stays 0, the "0" entry, when the selected type is not in the
                            // index.
                            if(Integer.parseInt(lib.TypePointIndex[I])==spTypePointSelected)pos=FavoriteAL.size()-1;
                        }

                    MyCustomAdapter adapter = new MyCustomAdapter(this, R.layout.row, FavoriteAL);
                    spTypePoint.setAdapter(adapter);
                    // Selects the incoming type; spTypePointSelected is not updated from the
                    // spinner, so each rebuild restores the type the screen was opened with.
                    spTypePoint.setSelection(pos, true);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_edit);
        AppSettings = getSharedPreferences("settings", MODE_PRIVATE);
        //читаем массив значений типов точек
        TypePoint = getResources().getStringArray(R.array.TypePoint);

        try{
            spTypePointSelected = getIntent().getIntExtra("spTypePoint", 0);
            setContentView(R.layout.activity_edit);
            TE= findViewById(R.id.editText);
            TLat=findViewById(R.id.editLat);
            TLng=findViewById(R.id.editLng);
            editDescription=findViewById(R.id.editDescription);
            editDescription.setText(getIntent().getStringExtra("description"));

            spTypePoint=findViewById(R.id.spTypePoint);

            textViewAccuracy=findViewById(R.id.textViewAccuracy);
            twAccuracy=findViewById(R.id.twAccuracy);
            textViewAltitude=findViewById(R.id.textViewAltitude);
            twAlt=findViewById(R.id.twAlt);
            Ttime=findViewById(R.id.textViewTime);
            id=getIntent().getStringExtra("id");
            TE.setText(getIntent().getStringExtra("TE"));
            TLat.setText(getIntent().getStringExtra("TLat"));
            TLng.setText(getIntent().getStringExtra("TLng"));
            btPaste=findViewById(R.id.btPaste);
            accuracy=getIntent().getStringExtra("accuracy");
            btFolders=findViewById(R.id.btFolders);
            lvFolders=findViewById(R.id.lvFolders);
            String temp_string = "";
            // A missing or empty id means a new point; an id reads the point's existing folder
            // links.
            if (id == null || id.equals("")) temp_string = lib.CheckFolderByMonth();
            else temp_string = CheckPointIdFolders(id);
            FilterFolders = lib.StrToArrayList(temp_string);
            lib.InitListFolders(lvFolders, FilterFolders, this);
            // A non-empty folder list makes the button show its count in red; with none it shows
            // no text.
            if (FilterFolders.size()>0) {
                btFolders.setBackgroundResource(R.drawable.round_button_silver_red);
                btFolders.setText(String.valueOf(FilterFolders.size()));
                btFolders.setTextColor(Color.RED); }
            else {
                btFolders.setTextColor(Color.BLACK);
                btFolders.setText("");}

            // Accuracy is shown only when it is not null, "", "0" or "null"; otherwise both its
            // label and its value are hidden.
            if (!(accuracy==null)&&!accuracy.equals("")&&!accuracy.equals("0")&&!accuracy.equals("null")) textViewAccuracy.setText(accuracy);
            else{
                textViewAccuracy.setVisibility(View.GONE);
                twAccuracy.setVisibility(View.GONE);
            }
            try{
                altitude=getIntent().getStringExtra("altitude");
                // The altitude views are hidden for null, "" or "null", but setText still runs, so
                // a null altitude just leaves the hidden text empty.
                if (altitude==null||altitude.equals("")||altitude.equals("null")){
                    textViewAltitude.setVisibility(View.GONE);
                    twAlt.setVisibility(View.GONE);
                }
                textViewAltitude.setText(altitude);
            }catch (Exception e){}
            time=getIntent().getStringExtra("time");
            // time must parse as epoch milliseconds, e.g. "0" is treated as absent. If parsing
            // fails, the text view stays unchanged but time keeps its raw value and is still sent
            // on save.
            if (!(time==null)&&!time.equals("")&&!time.equals("0")&&!time.equals("null")) {
                try{
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
                    Date netDate = new Date(Long.parseLong(time));
                    Ttime.setText(sdf.format(netDate));
                }catch (Exception e){}

            } else {time="";}
            // The name is selected and the keyboard forced open so that typing replaces the old
            // name at once.
            TE.selectAll();
            imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }catch (Exception e){lib.msg(e);}

        clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        try{
            // Expects clipboard text in the copy button's "lat, lng" form, with decimal commas
            // turned into points: "55,75, 37,61" splits on ", " into "55,75" and "37,61", giving
            // "55.75" and "37.61". No clip, no text or a single part throws, and the paste button
            // is hidden.
            ClipData.Item item = clipboardManager.getPrimaryClip().getItemAt(0);
            String updateData = item.getText().toString();
            String[] parts = updateData.split(", ");
            BufferTextLat = parts[0].replace(",",".");
            BufferTextLng= parts[1].replace(",",".");
            btPaste.setVisibility(View.VISIBLE);
        }catch (Exception e){btPaste.setVisibility(View.INVISIBLE);}
    }

    /**
     * Nothing happens while either coordinate field is empty.
     */
    public void onbtSaveClick(View view) {
            String latitude = TLat.getText().toString();
            String longitude = TLng.getText().toString();
            if (!(latitude.equals(""))&&!(longitude.equals(""))){
                latitude = latitude.replace(",",".");
                longitude = longitude.replace(",",".");
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                // setPackage keeps the broadcast inside this app; its receivers tell a point save
                // apart by the "action" extra.
                Intent intent = new Intent("ru.my1.mytrue.mypoints.EditActivity").setPackage(getPackageName());
                intent.putExtra("action", "save");
                intent.putExtra("TEtext", TE.getText().toString());
                intent.putExtra("TLat", latitude);
                intent.putExtra("TLng", longitude);
                // ArrayAdapter item ids equal positions, so the selected id indexes FavoriteAL and
                // sends the type code, not its label.
                intent.putExtra("spTypePoint", (String) FavoriteAL.get((int) spTypePoint.getSelectedItemId()));
                intent.putExtra("time", time);
                intent.putExtra("accuracy", accuracy);
                intent.putExtra("altitude", altitude);
                intent.putExtra("editDescription", editDescription.getText().toString());
                try {
                    // If the conversion throws, the broadcast goes out without a PointFolders
                    // extra.
                    intent.putExtra("PointFolders", lib.ArrayListToStr(FilterFolders));
                } catch (Exception exception) {

                }
                try{
                    this.getApplicationContext().sendBroadcast(intent);
                    // CLEAR_TOP with SINGLE_TOP brings back the existing map activity and finishes
                    // the screens above it instead of stacking a new map.
                    Intent i = new Intent(this, MapsActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);}
            catch (Exception e){lib.msg(e);}
            }
    }

    /**
     * Cancelling leaves the map as it was, because no broadcast is sent.
     */
    public void onbtCancelClick(View view) {onBackPressed();}


    @Override
    public void onBackPressed() {
        // Toggles the keyboard opened in onCreate before going back to the map.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        Intent intent = new Intent(this, MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);}



    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with lib.Language so this screen's resources use the app's chosen
        // language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase,lib.Language));
    }

    /**
     * Writes the buffered strings even when they are "", which clears the fields.
     */
    public void onbtbtPasteClick(View view) {try{
        TLat.setText(BufferTextLat);
        TLng.setText(BufferTextLng);
        lib.msg("Coordinates pasted");}catch (Exception e){}
    }

    /**
     * Copies in the same "lat, lng" form that onCreate parses, and fills the buffers directly so
     * paste works without reading the clipboard again.
     */
    public void onbtbtCopyClick(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("coordinates", TLat.getText()+ ", " +TLng.getText());
        clipboard.setPrimaryClip(clip);
        lib.msg("Coordinates copied");
        BufferTextLat = TLat.getText().toString();
        BufferTextLng = TLng.getText().toString();
        btPaste.setVisibility(View.VISIBLE);
    }


/**
 * Each press toggles the folder list. Opening rebuilds it from FilterFolders and turns the button
 * into OK; closing shows the chosen folder count, or an empty badge when there is none.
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
     * Returns the point's folder ids as a ";"-terminated string such as "2;5;", with GROUP BY
     * removing duplicates. A non-numeric or null id throws before the query, and the empty string
     * is returned.
     */
    public String CheckPointIdFolders(String IdPoint) {
        String result = "";
        try {
            // the id is parsed as a number so that it cannot alter the query
            Cursor cursor_check_folders = lib.db.rawQuery("SELECT idFolder" +
                    " FROM PointFolder" +
                    " WHERE idPoint = " + Long.parseLong(IdPoint) +
                    " GROUP BY idFolder", null);

            if (cursor_check_folders.moveToFirst()) {
                do {
                    result = result + cursor_check_folders.getString(0) + ";";

                } while (cursor_check_folders.moveToNext());
            }
            cursor_check_folders.close();

        } catch (Exception e) {
        }
        return result;
    }


    /**
     * Builds both the closed spinner view and its dropdown rows through getCustomView, reading the
     * type codes from FavoriteAL.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {
        public MyCustomAdapter(Context context, int textViewResourceId,
                               ArrayList objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt); }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt); }

        public View getCustomView(int position_in_spinner, View convertView,
                                  ViewGroup parent) {
            View row = null;
            try{
                LayoutInflater inflater = getLayoutInflater();
                // A new row is inflated on every call; convertView is not reused.
                row = inflater.inflate(R.layout.row, parent, false);
                TextView main_text = row.findViewById(R.id.twPoint_type);
                String val=(String) FavoriteAL.get(position_in_spinner);
                ImageView left_icon = row.findViewById(R.id.icon);

                // The label comes from the TypePoint resource array at the index
                // lib.GetIndexByTypePoint gives for the code; the icon is set only when a non-zero
                // resource id is returned.
                main_text.setText(TypePoint [lib.GetIndexByTypePoint(val)]);
                int imageResource = lib.GetImageByTypePoint(val);
                if (imageResource != 0) { left_icon.setImageResource(imageResource);}
            }catch (Exception e){Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();}

            return row;
        }
    }
}
