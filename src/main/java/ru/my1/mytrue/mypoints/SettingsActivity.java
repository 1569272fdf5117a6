/*
 * Shows and edits the app's settings in the "settings" SharedPreferences: onCreate reads each key
 * with a default and sets the radio buttons, seek bars, text fields and color button to match. The
 * radio and color handlers change only fields in memory, and nothing is written until
 * onbtSaveClick. That method validates the text fields, writes every key through one editor,
 * pushes the text sizes to the map screen at once, requests a backup and returns to the map.
 * Cancel and Back return to the map without saving.
 */
package ru.my1.mytrue.mypoints;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    private RadioButton rbRu;
    private RadioButton rbEn;
    private RadioButton rbDefaultLn;
    private RadioButton rbBackupYes;
    private RadioButton rbBackupNo;
    private RadioButton rbMetric;
    private RadioButton rbImperial;

    /**
     * Holds "en", "ru" or "" (the default-language choice); the language radio handlers set it and
     * onbtSaveClick stores it as LANGUAGE.
     */
    String SettingLanguage;

    Button btColor;
    SharedPreferences Settings;
    /**
     * Three-state value read from ENABLE_BACKUP: 1 checks the yes radio, -1 checks the no radio,
     * and the default 0 leaves both unchecked until the user picks one.
     */
    int EnableBackup;

    private SeekBar sbLineWidth;
    private SeekBar sbArrowSize;

    int LineWidth; // Толщина линии
    int ArrowSize; // Размер стрелки
    /**
     * Position in LineColor; onbtSaveClick saves LineColor at this index, not SelectedLineColor,
     * so this index decides the stored color.
     */
    int SelectedLineColorIndex; // Выбранный цвет
    int SelectedLineColor; // Выбранный цвет
    int SettingsRoadSize; // Размер дороги

    // Массив поддерживаемых цветов
    int[] LineColor = new int[]{Color.BLACK, Color.BLUE, Color.CYAN, Color.DKGRAY, Color.GRAY, Color.GREEN, Color.LTGRAY, Color.MAGENTA, Color.RED, Color.WHITE,  Color.YELLOW };

    private EditText edRoadWidth;
    private EditText edSpeedTextSize;
    private EditText edLengthTextSize;
    /**
     * On load 0 checks metric and any other value checks imperial; the two unit handlers only ever
     * write 0 or 1.
     */
    int units;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(R.string.title_activity_settings);
        setContentView(R.layout.activity_settings);

        rbRu = findViewById(R.id.rbRu);
        rbEn = findViewById(R.id.rbEn);
        rbDefaultLn = findViewById(R.id.rbDefaultLn);
        rbBackupYes = findViewById(R.id.rbBackupYes);
        rbBackupNo = findViewById(R.id.rbBackupNo);
        rbMetric = findViewById(R.id.rbMetric);
        rbImperial = findViewById(R.id.rbImperial);
        btColor = findViewById(R.id.btColor);
        sbLineWidth = findViewById(R.id.sbLineWidth);
        sbArrowSize = findViewById(R.id.ArrowSize);
        edRoadWidth = findViewById(R.id.edRoadWidth);
        edLengthTextSize = findViewById(R.id.edLengthTextSize);
        edSpeedTextSize = findViewById(R.id.edSpeedTextSize);


        // The same "settings" file is read by TypesActivity, so key names here must stay in step
        // with it.
        Settings = getSharedPreferences("settings", MODE_PRIVATE);
        SettingLanguage = Settings.getString("LANGUAGE", "");
        // Провериить - если в настройках не задан цвет то присовить значение по умолчанию
        SelectedLineColor = Settings.getInt("LINE_COLOR", Color.RED);
        EnableBackup = Settings.getInt("ENABLE_BACKUP", 0); // 0 - default 1 - yes -1 - no

        SettingsRoadSize = Settings.getInt("ROAD_SIZE", 16);

        units = Settings.getInt("SETTINGS_UNITS", 0);
        // Exactly one units radio is always checked, so units always agrees with the screen.
        if (units==0) {
            rbMetric.setChecked(true);
        } else {
            rbImperial.setChecked(true);
        }

        if (EnableBackup==1) {
            rbBackupYes.setChecked(true);
        } else {
            if (EnableBackup==-1) {
                rbBackupNo.setChecked(true);
            }
        }

        // A stored color missing from LineColor leaves the index at 0; the button still shows the
        // stored color, but saving without pressing it writes LineColor[0], BLACK.
        SelectedLineColorIndex = 0;
        for (int i=0; i<LineColor.length; i++) {
            if (LineColor[i]==SelectedLineColor) {
                SelectedLineColorIndex = i;
                break;
            }
        }

        edRoadWidth.setText(String.valueOf(SettingsRoadSize));

        btColor.setBackgroundColor(SelectedLineColor);

        LineWidth = Settings.getInt("LINE_WIDTH", 18);
        ArrowSize = Settings.getInt("ARROW_SIZE", 3);

        // SeekBar clamps progress to its own range, so an out-of-range stored width or arrow size
        // shows at the nearest end and is saved that way.
        sbLineWidth.setProgress(LineWidth);
        sbArrowSize.setProgress(ArrowSize);

        edLengthTextSize.setText(String.valueOf(Settings.getInt("SETTINGS_LENGTH_TEXT_SIZE", 54)));
        edSpeedTextSize.setText(String.valueOf(Settings.getInt("SETTINGS_SPEED_TEXT_SIZE", 50)));

        // Any stored value other than "en" or "ru", including the "" default, checks the
        // default-language radio.
        if (SettingLanguage.equals("en")) {
            rbEn.setChecked(true);
        } else {
            if (SettingLanguage.equals("ru")) {
                rbRu.setChecked(true);
            } else {
                rbDefaultLn.setChecked(true);
            }
        }

    }

    public void onbtSaveClick(View v) {
        // All values go into this one editor and are written together by apply() at the end, so a
        // failure partway stores nothing.
        SharedPreferences.Editor e = Settings.edit();
        e.putString("LANGUAGE", SettingLanguage);
        e.putInt("LINE_COLOR", LineColor[SelectedLineColorIndex]);
        e.putInt("LINE_WIDTH", sbLineWidth.getProgress());
        e.putInt("ARROW_SIZE", sbArrowSize.getProgress());
        e.putInt("ENABLE_BACKUP", EnableBackup);
        e.putInt("SETTINGS_UNITS", units);

        // 30 is kept when parsing fails; for example an empty field or "abc" throws
        // NumberFormatException and the size becomes 30.
        int intSettingSpeedTextSize = 30;
        int intSettingLengthTextSize = 30;
        try {
            intSettingSpeedTextSize = Integer.parseInt(String.valueOf(edSpeedTextSize.getText()));
        } catch (Exception ignored) {
            // Игнорируем
        }

        try {
            intSettingLengthTextSize = Integer.parseInt(String.valueOf(edLengthTextSize.getText()));
        } catch (Exception ignored) {
            // Игнорируем
        }

        // Both sizes are clamped to 30..250: an entry of 12 is stored as 30 and 400 as 250.
        if (intSettingSpeedTextSize < 30) {
            intSettingSpeedTextSize = 30;
        }

        if (intSettingSpeedTextSize > 250) {
            intSettingSpeedTextSize = 250;
        }

        if (intSettingLengthTextSize < 30) {
            intSettingLengthTextSize = 30;
        }

        if (intSettingLengthTextSize > 250) {
            intSettingLengthTextSize = 250;
        }

        e.putInt("SETTINGS_LENGTH_TEXT_SIZE", intSettingLengthTextSize);
        e.putInt("SETTINGS_SPEED_TEXT_SIZE", intSettingSpeedTextSize);

        // Немедленно устанавливаем
        lib.mapsActivity.twSpeed.setTextSize(intSettingSpeedTextSize);
        lib.mapsActivity.twl.setTextSize(intSettingLengthTextSize);

        try {
            // Road width has no range check; a field that is not an integer falls to the catch and
            // stores 16.
            int RoadWidth = Integer.parseInt(edRoadWidth.getText().toString());
            e.putInt("ROAD_SIZE", RoadWidth);

        } catch (Exception ex) {
            // значение по умолчанию
            e.putInt("ROAD_SIZE", 16);
        }
        e.apply();
        // Asked for only after apply(), so the backup sees the new values.
        BackupAgent.requestBackup(getBaseContext());
        // Leaves through the same path as Back, which brings the map to the front.
        onBackPressed();
    }

    public void onbtCancelClick(View v) {
        onBackPressed();
    }

    public void onrbRusClick(View v) {
        SettingLanguage = "ru";
    }

    public void onrbEnClick(View v) {
        SettingLanguage = "en";
    }


    public void onrbDefaultLnClick(View v) {
        SettingLanguage = "";
    }

    /**
     * Steps through LineColor and wraps: from index 10 (YELLOW) the next press goes to 0 (BLACK).
     */
    public void onbtColorClick(View v) {
        if (SelectedLineColorIndex<LineColor.length-1) {
            ++SelectedLineColorIndex;
        } else {
            SelectedLineColorIndex = 0;
        }
        btColor.setBackgroundColor(LineColor[SelectedLineColorIndex]);
        SelectedLineColor = LineColor[SelectedLineColorIndex];
    }

    public void rbBackupYesClick(View v) {
        EnableBackup = 1;
    }

    public void rbBackupNoClick(View v) {
        EnableBackup = -1;
    }

    @Override
    public void onBackPressed() {
        // Возвращаемся на карту
        Intent intent = new Intent(this, MapsActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back the existing map instance and removes activities
        // above it, instead of stacking a new map.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before onCreate, makes this screen's resources use the language in
        // lib.Language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lib.Language));
    }

    public void rbMetricClick(View v) {
        units = 0;
    }

    public void rbImperialClick(View v) {
        units = 1;
    }
}
