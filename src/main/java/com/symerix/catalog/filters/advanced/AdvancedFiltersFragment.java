package com.symerix.catalog.filters.advanced;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.catalog.Ingredient;
import com.symerix.catalog.filters.SelectedFilters;

import java.util.ArrayList;

/**
 * Clase que represente el fragmento principal de los filtros avanzados
 */
public class AdvancedFiltersFragment extends Fragment {

    /** Vista que contiene todo el contenido */
    private View rootView;
    /** Información de las opciones para los filtros avanzados */
    private AdvancedFilterOptions advancedOptions;
    /** Listener para la selección de nuevas opciones */
    OptionSelectListener optionListener;
    /** Listener para la selección/deselección de nuevos ingredientes */
    IngredientSelectListener ingredientListener;
    /** Listener para cambios en el rango de precios */
    PriceRangeListener priceListener;
    /** Opciones actualmente seleccionadas */
    SelectedFilters selectedFilters;
    /** Contenedor del layout para el cambio de precio */
    private LinearLayout priceLayout;
    /** {@link SeekBar} para modificar el precio */
    private SeekBar priceSeekBar;
    /** {@link TextView} para indicar el precio actual */
    TextView priceText;
    /** Precio mínimo posible */
    int minPrice;
    /** Precio actual antes de modificarlo */
    int currentPrice;

    /**
     * Each cast runs in turn inside one try, so if the activity lacks one interface, that listener
     * and the ones after it stay null. Every click and seek handler checks for null before
     * calling.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            optionListener = (OptionSelectListener) activity;
            ingredientListener = (IngredientSelectListener) activity;
            priceListener = (PriceRangeListener) activity;
        } catch (ClassCastException e) {
            // NO-OP
        }

    }

    /**
     * Método que crea una nueva instancia del fragmento para seleccionar las opciones de filtros
     * avanzados
     *
     * @param selectedFilters  {@link SelectedFilters} con información de los filtros incluidos
     * @param advancedOptions  {@link AdvancedFilterOptions} con todas las opciones de filtrado avanzado
     * @return                 {@link AdvancedFiltersFragment} con la nueva instancia
     */
    public static AdvancedFiltersFragment newInstance(SelectedFilters selectedFilters,
                                                      AdvancedFilterOptions advancedOptions) {
        // The filters travel as Serializable arguments under "selected_filters" and
        // "advanced_options". These keys must match the ones read in onCreateView.
        AdvancedFiltersFragment result = new AdvancedFiltersFragment();
        Bundle b = new Bundle();
        // Añadir información de filtros actuales
        b.putSerializable("selected_filters", selectedFilters);
        // Añadir información básica de opciones de filtros avanzados
        b.putSerializable("advanced_options", advancedOptions);
        result.setArguments(b);
        return result;
    }

    /**
     * Row clicks are bound before the arguments are read. The listeners hold only the fragment and
     * read its listener fields at click time, so this order is harmless.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Obtener vista con contenido
        rootView = inflater.inflate(R.layout.fragment_advanced_filters, container, false);
        // Obtener referecias a los elementos de la vista
        priceLayout = (LinearLayout) rootView.findViewById(R.id.layout_adv_filter_price);
        priceSeekBar = (SeekBar) rootView.findViewById(R.id.seek_adv_filter_price);
        priceText = (TextView) rootView.findViewById(R.id.tv_adv_filter_price);
        // Cargar listeners para los botones del fragmento
        bindRowClicks();
        // Si viene de un cambio de orientación
        if (savedInstanceState != null) {
            // Recuperar filtro actual y opciones guardados
            selectedFilters = (SelectedFilters) savedInstanceState.getSerializable("selected_filters");
            advancedOptions = (AdvancedFilterOptions) savedInstanceState
                    .getSerializable("advanced_options");
            // Indicar el filtro actual seleccionado
            refreshSummaries();
        } else {
            // Obtener filtro actual y opciones
            Bundle b = getArguments();
            // Both keys are required. If either is missing, the fields keep their previous values
            // and the summaries are still refreshed from them.
            if (b != null && b.containsKey("selected_filters")
                    && b.containsKey("advanced_options")) {
                selectedFilters = (SelectedFilters) b.getSerializable("selected_filters");
                advancedOptions = (AdvancedFilterOptions) b
                        .getSerializable("advanced_options");
            }
            // Indicar el filtro actual seleccionado
            refreshSummaries();
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Guardar filtro actual y opciones para el cambio de orientación
        outState.putSerializable("selected_filters", selectedFilters);
        outState.putSerializable("advanced_options", advancedOptions);
    }

    /**
     * Método que actualiza los valores de los filtros actuales
     *
     * @param selectedFilters   {@link SelectedFilters} con los nuevos filtros
     * @param advancedFilters   {@link AdvancedFilterOptions} con las nuevas opciones de filtro
     * @param categoryId        ID de la categoría seleccionada
     * @param subcategoryId     ID de la subcategoría seleccionada
     */
    public void updateFilters(SelectedFilters selectedFilters, AdvancedFilterOptions advancedFilters,
                              int categoryId, int subcategoryId) {
        // Replaces both filter objects and redraws every row. This touches rootView, so it can
        // only run after onCreateView. categoryId and subcategoryId are not read here.
        this.selectedFilters = selectedFilters;
        this.advancedOptions = advancedFilters;
        // Indicar el filtro actual seleccionado
        refreshSummaries();
    }

    /**
     * Método que muestra las opciones y rangos para cada subcategoría de filtros
     */
    private void refreshSummaries() {
        // Si hay información de precios
        if (advancedOptions.getPriceMax() > 0) {
            // Only reached when getPriceMax() is positive; otherwise the seek bar keeps its
            // previous range and progress. advancedOptions and selectedFilters must both be set
            // before refreshSummaries runs, since every row reads from them.
            setupPriceRange(advancedOptions.getPriceMaxMin(), advancedOptions.getPriceMax());
        }
        // Formatos
        updateOptionSummary(advancedOptions.getFormats(), selectedFilters.getFormats(),
                            R.id.tv_adv_filter_format_num, R.id.layout_adv_filter_format);
        // Raciones diarias
        updateOptionSummary(advancedOptions.getServings(), selectedFilters.getServings(),
                            R.id.tv_adv_filter_servings_num, R.id.layout_adv_filter_servings);
        // Sabores
        updateOptionSummary(advancedOptions.getFlavors(), selectedFilters.getFlavors(),
                            R.id.tv_adv_filter_flavors_num, R.id.layout_adv_filter_flavors);
        // Aplicaciones nutricionales
        updateOptionSummary(advancedOptions.getApplications(), selectedFilters.getApplications(),
                            R.id.tv_adv_filter_applications_num, R.id.layout_adv_filter_applications);
        // Campañas
        updateOptionSummary(advancedOptions.getCampaigns(), selectedFilters.getCampaigns(),
                            R.id.tv_adv_filter_campaigns_num, R.id.layout_adv_filter_campaigns);
        // Indicar campos para incluir/excluir ingredientes
        updateIngredientSummary(selectedFilters.getIncludedIngredients(),
                                R.id.tv_adv_filter_ing_included_num, R.id.layout_adv_filter_ing_included);
        // Ingredient rows are never disabled by this method. Only their count text changes.
        updateIngredientSummary(selectedFilters.getExcludedIngredients(),
                                R.id.tv_adv_filter_ing_excluded_num, R.id.layout_adv_filter_ing_excluded);
        // Claims
        updateOptionSummary(advancedOptions.getClaims(), selectedFilters.getClaims(),
                            R.id.tv_adv_filter_claims_num, R.id.layout_adv_filter_claims);
    }

    /**
     * Método que prepara el {@link SeekBar} y {@link TextView} para cambiar el precio de producto
     *
     * @param min  Precio mínimo
     * @param max  Precio máximo
     */
    private void setupPriceRange(int min, int max) {
        // currentPrice is the price before any drag. PriceSeekBarListener reports it as the
        // previous price, and it only changes when this method runs again.
        currentPrice = selectedFilters.getPriceMax();
        // The seek bar works in offsets from min, with range 0..max-min and progress = price -
        // min. With min 10 and max 60 the bar runs 0..50, and a selected price of 25 sits at
        // progress 15.
        minPrice = min;
        // Determinar precio máximo de la barra
        priceSeekBar.setMax(max - min);
        // Si el precio seleccionado es diferente que 0
        if (selectedFilters.getPriceMax() > 0) {
            priceText.setText(String.valueOf(selectedFilters.getPriceMax()));
            priceSeekBar.setProgress(selectedFilters.getPriceMax() - min);
        } else {
            // A selected price of 0 or less means no price filter is set. The label shows "-" and
            // the thumb sits at min.
            priceText.setText("-");
            priceSeekBar.setProgress(0);
        }
        // Listener para cambiar precio
        priceSeekBar.setOnSeekBarChangeListener(new PriceSeekBarListener(this));
    }

    /**
     * Método que indica la información de una opción de filtros.<br/>
     * <em>NOTA:</em> Se debe indicar el número de selecciones y deshabilitar el resto del contenedor
     * en caso de no haber opciones disponibles.
     *
     * @param options     {@link ArrayList} con todas las opciones disponibles
     * @param selections  {@link ArrayList} con las selecciones actualmente seleccionadas
     * @param textViewId  ID de {@link TextView} con información de número de selecciones
     * @param layoutId    ID del {@link LinearLayout} con todos los elementos de la misma fila
     */
    private void updateOptionSummary(ArrayList<FilterOption> options, ArrayList<String> selections,
                                     int textViewId, int layoutId) {
        // Si la opción tiene algún valor
        if (options == null || options.size() == 0) {
            // Null and empty option lists are treated alike: the row is greyed out and disabled,
            // and no selection count is shown.
            setRowEnabled(false, textViewId, layoutId);
        } else {
            // Habilitar el contenedor de la fila
            setRowEnabled(true, textViewId, layoutId);
            // Si hay valor de selecciones
            if (selections != null && selections.size() > 0) {
                // setRowEnabled(true) has just written the "all" text, and this branch overwrites
                // it with the count, so the enable call must come first. A count of 1 uses the
                // singular string; any larger count uses the plural.
                int numSelections = selections.size();
                // Mostrar número de selecciones
                if (numSelections == 1) {
                    ((TextView) rootView.findViewById(textViewId))
                            .setText(String.valueOf(numSelections) + " "
                                     + getString(R.string.adv_filter_selections_singular));
                } else {
                    ((TextView) rootView.findViewById(textViewId))
                            .setText(String.valueOf(numSelections) + " "
                                     + getString(R.string.adv_filter_selections_plural));
                }
            }// En caso de que no haya selecciones
            else {
                // Mostrar resumen de todas las selecciones
                ((TextView) rootView.findViewById(textViewId))
                        .setText(getString(R.string.adv_filter_selections_all));
            }
        }
    }

    /**
     * Método que se encarga de habilitar/deshabilitar el contenedor de la fila
     *
     * @param enabled    Valor de habilitación
     * @param textViewId ID de {@link TextView} con información de número de selecciones
     * @param layoutId   ID del {@link LinearLayout} con todos los elementos de la misma fila
     */
    private void setRowEnabled(boolean enabled, int textViewId, int layoutId) {
        // A disabled row stops delivering taps to its click listener, so an option with no values
        // cannot be opened. Both branches reset background, text and colour, because the same row
        // can switch state between refreshes.
        rootView.findViewById(layoutId).setEnabled(enabled);
        // Si es true
        if (enabled) {
            // Mostrar color de fondo normal
            rootView.findViewById(layoutId).setBackgroundColor(getResources().getColor(R.color.White));
            // Mostrar resumen de todas las selecciones
            ((TextView) rootView.findViewById(textViewId))
                    .setText(getString(R.string.adv_filter_selections_all));
            ((TextView) rootView.findViewById(textViewId)).setTextColor(getResources()
                                                                                .getColor(R.color.Pink5));
        }// En caso contrario
        else {
            // Mostrar color de fondo deshabilitado
            rootView.findViewById(layoutId).setBackgroundColor(getResources().getColor(R.color.Grey7));
            // Mostrar texto de fila deshabilitada
            ((TextView) rootView.findViewById(textViewId))
                    .setText(getString(R.string.adv_filter_selections_disabled));
            ((TextView) rootView.findViewById(textViewId)).setTextColor(getResources()
                                                                                .getColor(R.color.Grey1));
        }
    }

    /**
     * Método que actualiza la información de los ingredienes incluidos/excluidos seleccionados
     *
     * @param ingredients Listado de {@link Ingredient}s seleccionados
     * @param textViewId  ID del {@link TextView} que mostrará el resultado
     * @param layoutId    ID del {@link LinearLayout} con todos los elementos de la misma fila
     */
    private void updateIngredientSummary(ArrayList<Ingredient> ingredients, int textViewId,
                                         int layoutId) {
        // Si hay valor de selecciones
        if (ingredients != null && ingredients.size() > 0) {
            // With no ingredients selected the row shows the "all" text. Otherwise it shows the
            // count, singular for 1 and plural above that.
            int numSelections = ingredients.size();
            // Mostrar número de selecciones
            if (numSelections == 1) {
                ((TextView) rootView.findViewById(textViewId))
                        .setText(String.valueOf(numSelections) + " " + getString(
                                R.string.adv_filter_selections_singular));
            } else {
                ((TextView) rootView.findViewById(textViewId))
                        .setText(String.valueOf(numSelections) + " " + getString(
                                R.string.adv_filter_selections_plural));
            }
        }// En caso de que no haya selecciones
        else {
            // Mostrar resumen de todas las selecciones
            ((TextView) rootView.findViewById(textViewId))
                    .setText(getString(R.string.adv_filter_selections_all));
        }
    }

    /**
     * Método que añade los listeners de evento a cada uno de los botones del fragmento
     */
    private void bindRowClicks() {
        // Formato
        bindOptionClick(R.id.layout_adv_filter_format, 0);
        // Raciones diarias
        bindOptionClick(R.id.layout_adv_filter_servings, 1);
        // Sabores
        bindOptionClick(R.id.layout_adv_filter_flavors, 2);
        // Campañas
        bindOptionClick(R.id.layout_adv_filter_campaigns, 3);
        // Aplicaciones nutricionales
        bindOptionClick(R.id.layout_adv_filter_applications, 4);
        // Claims
        bindOptionClick(R.id.layout_adv_filter_claims, 5);
        // Ingredientes incluidos
        bindIngredientClick(R.id.layout_adv_filter_ing_included, 0);
        // Ingredientes excluidos
        bindIngredientClick(R.id.layout_adv_filter_ing_excluded, 1);
    }

    /**
     * Método que asocia un listener del contenedor de un tipo de filtros
     *
     * @param layoutId ID del contenedor sobre el que se agrega el listener
     * @param filterId ID del filtro que se abre con el listener
     */
    private void bindOptionClick(int layoutId, int filterId) {
        // filterId goes unchanged to OptionSelectListener.openOption: 0 format, 1 servings, 2
        // flavors, 3 campaigns, 4 applications, 5 claims. The activity must use this same
        // numbering, which differs from the order rows are refreshed in.
        rootView.findViewById(layoutId).setOnClickListener(new OptionClickListener(this, filterId));
    }

    /**
     * Método que asocia un listener de la fila para añadir ingredientes
     *
     * @param layoutId   ID del contenedor sobre el que se agrega el listener
     * @param ingredient Tipo de ingrediente que se debe añadir
     */
    private void bindIngredientClick(int layoutId, int ingredient) {
        // ingredient goes unchanged to IngredientSelectListener.openIngredient: 0 for included, 1
        // for excluded.
        rootView.findViewById(layoutId)
                .setOnClickListener(new IngredientClickListener(this, ingredient));
    }

}
