/*
 * Binds PointType rows to a RecyclerView. Each row shows an icon, a name and a code, with a
 * checkbox ticked when that code is in the selected list. The selected list is held by reference
 * and the adapter only reads it, so changes made elsewhere appear on the next bind. Row views are
 * inflated once per holder, and binding only sets their values.
 */
package ru.my1.mytrue.mypoints;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of TypesActivity. A row's checkbox calls the activity's onCheckboxClicked, which reads the
 * code from tw_type beside it.
 */
public class TypePointDataAdapter extends RecyclerView.Adapter<TypePointDataAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    private final List<PointType> types;
    /**
     * Type codes to show as ticked; compared with each row's typeCode.
     */
    private final List<String> selected;

    public TypePointDataAdapter(Context context, List<PointType> types, List<String> selected) {
        this.inflater = LayoutInflater.from(context);
        this.types = types;
        this.selected = selected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.type_point_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PointType type = types.get(position);
        holder.image.setImageResource(type.imageRes);
        holder.name.setText(type.name);
        holder.code.setText(type.typeCode);
        // Set on every bind, because a recycled holder still carries the previous row's tick.
        holder.check.setChecked(selected.contains(type.typeCode));
    }

    @Override
    public int getItemCount() {
        // One row per PointType, in list order.
        return types.size();
    }

    /**
     * Looks up the four child views once per inflated row, so onBindViewHolder only assigns
     * values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name, code;
        final CheckBox check;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.iv_type);
            name = view.findViewById(R.id.tw_name);
            // The code goes into a text view in the row, where the checkbox handler reads it back.
            code = view.findViewById(R.id.tw_type);
            check = view.findViewById(R.id.cb_type);
        }
    }
}
