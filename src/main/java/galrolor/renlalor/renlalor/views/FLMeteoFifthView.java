package galrolor.renlalor.renlalor.views;

import java.util.Calendar;
import java.util.List;

import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLForecast;
import galrolor.renlalor.renlalor.models.FLWeather;

/**
 * Fifth weather page: the coming days ("lun.", picto, "19°") in a horizontal scroll.
 */
public class FLMeteoFifthView extends FLMeteoForecastView {

    private static final String[] DAYS = {"dim.", "lun.", "mar.", "mer.", "jeu.", "ven.", "sam."};

    public FLMeteoFifthView(FLMainActivity activity, FLWeather weather, FLMeteoVideoView meteoView, boolean twoColumns) {
        super(activity, weather, meteoView, twoColumns);
    }

    @Override
    protected List<FLForecast> forecasts() {
        return weather.getDays();
    }

    @Override
    protected String label(FLForecast forecast) {
        // id_day is read as a day offset from today (0 today, 1 tomorrow...), the order the DAO
        // sorts them in.
        Calendar calendar = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over into the next month or year.
        calendar.add(Calendar.DAY_OF_YEAR, forecast.getIdForecast());
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so DAYS must start with Sunday. A
        // Monday gives 2 - 1 = 1, which is "lun.".
        return DAYS[calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
    }
}
