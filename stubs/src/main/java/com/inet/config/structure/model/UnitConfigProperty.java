/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config.structure.model;

import java.util.List;

/** A number shown in one of several units. */
public class UnitConfigProperty extends ConfigProperty {

    private final List<Unit> units;

    /**
     * @param position the position in its group
     * @param key the key
     * @param label the label
     * @param value the stored value
     * @param units the units
     */
    public UnitConfigProperty( int position, String key, String label, String value, List<Unit> units ) {
        super( position, key, "Unit", label, value, null, null );
        this.units = units;
    }

    /**
     * @return the units
     */
    public List<Unit> getUnits() {
        return units;
    }

    @Override
    public String toString() {
        return super.toString() + " units " + units;
    }

    /** A unit: the stored value times the factor is the value shown in this unit. */
    public static class Unit {

        private final double factor;

        private final String label;

        /**
         * @param factor the factor of the stored value
         * @param label the label
         */
        public Unit( double factor, String label ) {
            this.factor = factor;
            this.label = label;
        }

        /**
         * @return the factor of the stored value
         */
        public double getFactor() {
            return factor;
        }

        @Override
        public String toString() {
            return label + " x" + factor;
        }
    }
}
