package galrolor.renlalor.renlalor.views;

import java.util.List;

import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLForecast;
import galrolor.renlalor.renlalor.models.FLWeather;

/**
 * Fourth weather page: the coming hours ("14h", picto, "21°") in a horizontal scroll.
 */
public class FLMeteoFourthView extends FLMeteoForecastView {

    public FLMeteoFourthView(FLMainActivity activity, FLWeather weather, FLMeteoVideoView meteoView, boolean twoColumns) {
        super(activity, weather, meteoView, twoColumns);
    }

    @Override
    protected List<FLForecast> forecasts() {
        return weather.getHours();
    }

    /**
     * The label has no leading zero and no minutes: 9 gives "9h" and 14 gives "14h".
     */
    @Override
    protected String label(FLForecast forecast) {
        // id_hour is the hour of the day, 0 to 23.
        return forecast.getIdForecast() + "h";
    }
}
