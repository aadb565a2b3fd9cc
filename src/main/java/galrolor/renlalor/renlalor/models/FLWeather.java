/*
 * Mutable data holder for the current weather, a colour, a picto, the sunrise and sunset texts and
 * two forecast lists. Numbers start at 0, strings empty and each colour channel at 255, which is
 * white. init creates the two lists once, and they have getters but no setters, so filling code
 * adds to them in place and readers see the same instances.
 */
package galrolor.renlalor.renlalor.models;

import java.util.ArrayList;

/**
 * Current weather with its picto, plus the hourly and daily forecasts.
 */
public class FLWeather {
    private double temperature;
    private double humidity;
    private int uv;
    private double visibility;
    private int wind;
    private String direction;
    /**
     * No range is checked on these channels, so a value outside 0 to 255 is stored as given.
     */
    private int red;
    private int green;
    private int blue;
    private String animation;
    private String image;
    private String condition;
    /**
     * Sun times are plain text, not Date, so this class does no parsing or time zone work on them.
     */
    private String sunup;
    private String sundown;
    private ArrayList<FLForecast> hours;
    private ArrayList<FLForecast> days;

    // init with default values
    private void init() {
        // Zero defaults mean an unfilled object reads as 0 degrees and 0 humidity rather than as
        // missing data.
        this.temperature = 0.0;
        this.humidity = 0.0;
        this.uv = 0;
        this.visibility = 0.0;
        this.wind = 0;
        this.direction = "";
        this.red = 255;
        this.green = 255;
        this.blue = 255;
        this.animation = "";
        this.image = "";
        this.condition = "";
        this.sunup = "";
        this.sundown = "";
        // FLWeatherDAO adds the forecasts straight into these lists.
        this.hours = new ArrayList<FLForecast>();
        this.days = new ArrayList<FLForecast>();
    }

    public FLWeather() {
        // init with default values
        this.init();
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getHumidity() {
        return humidity;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public int getUv() {
        return uv;
    }

    public void setUv(int uv) {
        this.uv = uv;
    }

    public double getVisibility() {
        return visibility;
    }

    public void setVisibility(double visibility) {
        this.visibility = visibility;
    }

    public int getWind() {
        return wind;
    }

    public void setWind(int wind) {
        this.wind = wind;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public int getGreen() {
        return green;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public int getBlue() {
        return blue;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }

    public String getAnimation() {
        return animation;
    }

    public void setAnimation(String animation) {
        this.animation = animation;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getSunup() {
        return sunup;
    }

    public void setSunup(String sunup) {
        this.sunup = sunup;
    }

    public String getSundown() {
        return sundown;
    }

    public void setSundown(String sundown) {
        this.sundown = sundown;
    }

    /**
     * Returns the list itself, not a copy; clearing it empties this weather object's hourly
     * forecasts, and the same holds for getDays.
     */
    public ArrayList<FLForecast> getHours() {
        return hours;
    }

    public ArrayList<FLForecast> getDays() {
        return days;
    }

}
