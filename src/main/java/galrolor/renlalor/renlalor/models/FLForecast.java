/*
 * Holds one forecast entry: an integer id, an image string, integer temperature and humidity, and
 * a flag saying whether humidity is shown. Each field can be read or replaced only through its own
 * getter and setter.
 */
package galrolor.renlalor.renlalor.models;

public class FLForecast {
    private int idForecast;
    private String image;
    private int temperature;
    private int humidity;
    private boolean showHumidity;

    // init with default values
    private void init() {
        this.idForecast = 0;
        // Starts as an empty string, not null, so getImage returns "" until setImage is called.
        this.image = "";
        this.temperature = 0;
        this.humidity = 0;
        this.showHumidity = false;
    }

    /**
     * Leaves every field at zero, empty or false.
     */
    public FLForecast() {
        // init with default values
        this.init();
    }

    public int getIdForecast() {
        return idForecast;
    }

    public void setIdForecast(int idForecast) {
        this.idForecast = idForecast;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getHumidity() {
        return humidity;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public boolean isShowHumidity() {
        return showHumidity;
    }

    /**
     * Changing this flag leaves the humidity value untouched.
     */
    public void setShowHumidity(boolean showHumidity) {
        this.showHumidity = showHumidity;
    }

}
