package com.symerix.catalog.filters.advanced;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerix.R;

import java.util.List;

/**
 * Clase que representa el adapter con información para pintar las opciones de búsqueda
 */
class FilterOptionAdapter extends ArrayAdapter<FilterOption> {

    /**
     * Constructor del adapter con las opciones de filtro
     *
     * @param context         Contexto de la aplicación
     * @param textViewResId   Recurso con el layout de la vista de las opciones
     * @param elements        Listado con opciones de filtros
     */
    public FilterOptionAdapter(Context context, int textViewResId, List<FilterOption> elements) {
        super(context, textViewResId, elements);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate row
        View row = inflateRow(convertView);
        // Obtener información de la fila
        RowHolder rowHolder = getRowHolder(row);
        // Obtener información del item
        FilterOption item = getItem(position);
        // Determinar propiedades en base al tipo de item
        switch (item.getType()) {
            // Si el item es un header
            case 0:
                // Every case sets the visibility of all three parts, because convertView may be a
                // recycled row that last showed another type.
                rowHolder.elementLayout.setVisibility(View.GONE);
                rowHolder.separatorView.setVisibility(View.GONE);
                rowHolder.titleView.setVisibility(View.VISIBLE);
                rowHolder.titleView.setText(item.getLabel());
                break;
            // Si el item es un separador
            case 1:
                rowHolder.elementLayout.setVisibility(View.GONE);
                rowHolder.separatorView.setVisibility(View.VISIBLE);
                rowHolder.titleView.setVisibility(View.GONE);
                break;
            // Si es una de las opciones seleccionables
            case 2:
                rowHolder.elementLayout.setVisibility(View.VISIBLE);
                rowHolder.separatorView.setVisibility(View.GONE);
                rowHolder.titleView.setVisibility(View.GONE);
                // Indicar nombre de la opción
                rowHolder.elementNameView.setText(item.getLabel());
                // Si está seleccionado
                if (item.isSelected()) {
                    // The icon is set in both branches for the same reason: otherwise a recycled
                    // row would keep its previous check state.
                    rowHolder.selectedIcon.setImageResource(R.drawable.symerix_btn_check_on_holo_light);
                } else {
                    rowHolder.selectedIcon.setImageResource(R.drawable
                                                                     .symerix_btn_check_off_holo_light);
                }
                break;
        }

        // A type outside 0 to 2 matches no case, and the row keeps whatever a recycled view last
        // showed.
        return row;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only selectable options respond to taps. Headers and separators are disabled list items.
        return getItem(position).getType() == 2;
    }

    /**
     * Método que hace un inflate de la vista de la fila y la devuelve
     *
     * @param convertView Vista a ser infalda o a la que se debe añadir espacios
     *
     * @return Vista inflada y lista para usar
     */
    private View inflateRow(View convertView) {
        // Si necesita un inflate por no existir todavía
        if (convertView == null) {
            // Obtener inflater desde el sistema
            LayoutInflater layoutInflater = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate de vista
            return layoutInflater.inflate(R.layout.row_filter_selections, null);
        }
        return convertView;
    }

    /**
     * Método que obtiene el {@link RowHolder} con información de la fila si existe, en caso
     * contrario se debe generar. Este es un helper de métodos de {@link View#findViewById(int)}
     * que mejora la performance
     *
     * @param row Vista con layout infalda a la cual se debe añadir información
     *
     * @return {@link RowHolder} con la información de la fila
     */
    private RowHolder getRowHolder(View row) {
        // The holder is stored as the row's tag, so findViewById runs once per inflated row and
        // recycled rows reuse it. The instanceof check skips a tag of any other type.
        RowHolder rowHolder;
        // Obtener tag de la vista
        Object tag = row.getTag();
        // Si existe un tag y es válido
        if (tag != null && tag instanceof RowHolder) {
            rowHolder = (RowHolder) tag;
        } else {
            // Obtener todos los elementos del row
            rowHolder = new RowHolder();
            rowHolder.titleView = (TextView) row.findViewById(R.id.tv_row_option_filter_title);
            rowHolder.elementLayout = (LinearLayout) row
                    .findViewById(R.id.layout_row_option_filter_element);
            rowHolder.elementNameView = (TextView) row
                    .findViewById(R.id.tv_row_option_filter_element_name);
            rowHolder.selectedIcon = (ImageView) row
                    .findViewById(R.id.img_row_option_filter_element_selected);
            rowHolder.separatorView = row.findViewById(R.id.v_row_option_filter_separator);
            // Asignar tag a la vista de la fila
            row.setTag(rowHolder);
        }
        return rowHolder;
    }
}
