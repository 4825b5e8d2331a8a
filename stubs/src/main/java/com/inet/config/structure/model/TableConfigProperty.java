/* Stand-in for the host server's API, which can't be had here. */
package com.inet.config.structure.model;

import java.util.Arrays;
import java.util.List;

/** A table whose rows the administrator edits. */
public class TableConfigProperty extends ConfigProperty {

    private final List<String[]> rows;

    private final ConfigAction[] actions;

    private final ConfigProperty[] columns;

    private boolean sortable;

    /**
     * @param position the position in its group
     * @param key the key
     * @param type the type of the field
     * @param label the label
     * @param value the stored value
     * @param rows the rows
     * @param actions the actions of the table
     * @param columns the columns
     */
    public TableConfigProperty( int position, String key, String type, String label, String value, List<String[]> rows, ConfigAction[] actions,
                                ConfigProperty[] columns ) {
        super( position, key, type, label, value, null, null );
        this.rows = rows;
        this.actions = actions;
        this.columns = columns;
    }

    /**
     * @return the rows
     */
    public List<String[]> getRows() {
        return rows;
    }

    /**
     * @return the columns
     */
    public ConfigProperty[] getColumns() {
        return columns;
    }

    /**
     * @return whether the rows can be reordered
     */
    public boolean isSortable() {
        return sortable;
    }

    /**
     * @param sortable whether the rows can be reordered
     */
    public void setSortable( boolean sortable ) {
        this.sortable = sortable;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder( super.toString() ).append( sortable ? " sortable" : "" ).append( " actions " )
                        .append( Arrays.toString( actions ) );
        for( ConfigProperty column : columns ) {
            builder.append( "\n    column " ).append( column );
        }
        for( String[] row : rows ) {
            builder.append( "\n    row " ).append( Arrays.toString( row ) );
        }
        return builder.toString();
    }
}
