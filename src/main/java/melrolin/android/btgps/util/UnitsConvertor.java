package melrolin.android.btgps.util;

import android.content.Context;
import android.preference.PreferenceManager;

import melrolin.android.btgps.Constants;

/**
 *
 * Units convertor: unit conversions for both imperial (english or foot)
 * and metric (units) systems.
 *
 */
public abstract class UnitsConvertor {
    /**
     * Shared instance. Every newInstance call replaces it, so get returns the unit system that was
     * read most recently.
     */
    private static UnitsConvertor instance;
    
    /**
     * Returns a static instance of this unit convertor.
     */
    public static UnitsConvertor get(Context ctx) {
        if(instance == null) {
            // newInstance assigns the instance itself.
            UnitsConvertor.newInstance(ctx);
        }
        return instance;
    }

    /**
     * Create a new instance of this unit convertor.
     */
    public static UnitsConvertor newInstance(Context ctx) {
        // The preference is read only here, so a changed setting has no effect until newInstance
        // is called again.
        boolean useImperial = PreferenceManager.getDefaultSharedPreferences(
                ctx).getBoolean(Constants.PREF_IMPERIAL_UNITS, false);
        instance = useImperial ? new UnitsConvertor.Imperial() : new UnitsConvertor.Metric();
        return instance;
    }

    /**
     * Convert km to miles / units
     */
    public abstract double fromKm(double km);
    /**
     * Convert meter to feet / units
     */
    public abstract double fromMeter(double meter);
    /**
     * Return unit of speed: mph or km/h
     */
    public abstract String displaySpeed();
    /**
     * Return unit of length: ft or m 
     */
    public abstract String displayLength();

    static class Imperial extends UnitsConvertor {
        @Override
        public double fromKm(double km) {
            // 1 km is 0.6213711922 miles, e.g. 100 km/h gives 62.14 mph.
            return km * 0.6213711922;
        }
        @Override
        public double fromMeter(double m) {
            // 1 m is 3.280839895 ft, e.g. 1000 m gives 3280.84 ft.
            return m *  3.280839895;
        }
        @Override
        public String displaySpeed() {
            return "mph";
        }
        @Override
        public String displayLength() {
            return "ft";
        }
    }

    static class Metric extends UnitsConvertor {
        @Override
        public double fromKm(double km) {
            // Metric values pass through unchanged.
            return km;
        }
        @Override
        public double fromMeter(double meter) {
            return meter;
        }
        @Override
        public String displaySpeed() {
            return "km/h";
        }
        @Override
        public String displayLength() {
            return "m";
        }
    }
}
