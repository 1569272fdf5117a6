/*
 * Lets the user choose which point types are selected, stored in the "settings" preferences under
 * TYPES as names each followed by ";". onCreate parses that string into a list, builds a PointType
 * for each type from the lib arrays, and hands both lists to the RecyclerView adapter. Each
 * checkbox click adds or removes one name, then rewrites and saves the whole string and requests a
 * backup. OK and Back return to EditActivity.
 */
package ru.my1.mytrue.mypoints;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TypesActivity  extends Activity {

    private List<PointType> point_type = new ArrayList<>();
    private List<String> point_type_selected = new ArrayList<>();

    private RecyclerView recyclerView;

    public SharedPreferences AppSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_types);

        AppSettings = getSharedPreferences("settings", MODE_PRIVATE);

        String selected_str = AppSettings.getString("TYPES", lib.DEFAULT_TYPES);

        // split drops trailing empty strings, so a stored "a;b;" becomes the two names a and b.
        String[] items = selected_str.split(";");
        for (int i=0; i<items.length; i++) {
            point_type_selected.add(items[i]);
        }

        setInitialData();

        recyclerView = findViewById(R.id.list);
        TypePointDataAdapter adapter = new TypePointDataAdapter(this, point_type, point_type_selected);
        recyclerView.setAdapter(adapter);

    }

    private void setInitialData(){

        String [] stringArray = getResources().getStringArray(R.array.TypePoint);

        // пропускаем первый
        for (int i=1; i<lib.TypePointIndex.length; i++) {
            point_type.add(
                    new PointType(
                            stringArray[i],
                            lib.ImagePointIndex[i],
                            lib.TypePointIndex[i]
                    ));
        }
    }

    @Override
    public void onBackPressed() {
        // Переходыим к редактированию точки
        Intent intent = new Intent(this, EditActivity.class);
        // Reuses the existing EditActivity instance instead of starting a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onbtOkClick(View v) {
        onBackPressed();
    }

    public void onCheckboxClicked(View v){
        // Получаем ссылку на родительский элемент
        View li = (View) v.getParent();
        // получаем TextView с названием типа внутри родительского элемента
        TextView tw = li.findViewById(R.id.tw_type);

        String type = (String) tw.getText();

        CheckBox checkBox = (CheckBox) v;
        try {
            if (checkBox.isChecked()) {
                // Добавляем в список выбранных
                point_type_selected.add(type);
            } else {
                // Удаляем из списка выбранных
                point_type_selected.remove(type);
            }
            SharedPreferences.Editor editor = AppSettings.edit();

            // Rebuilt from the whole list on every click, each name followed by ";", the format
            // that onCreate splits.
            String selected_str = "";
            for (int i=0; i<point_type_selected.size(); i++) {
                selected_str = selected_str + point_type_selected.get(i) + ";";
            }
            editor.putString("TYPES", selected_str);
            editor.apply();
            // Requested after apply() so the backup includes the new type list.
            BackupAgent.requestBackup(getBaseContext());
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lib.Language));
    }
}
