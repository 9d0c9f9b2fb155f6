/*
 * Stores one state's list of city names as a row of the cities table, with the whole array kept in
 * a single column.
 */
package ir.pellavo.model.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CityModel.TABLE_NAME)
public class CityModel {

    public static final String TABLE_NAME = "cities";

    public static final String STATE_COLUMN = "state";
    public static final String TOWN_COLUMN = "town";

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public String state;

    /**
     * Saved as a Java-serialized value, so the array is always written and read back whole rather
     * than city by city.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String[] cities;

    public CityModel(String state, String[] cities) {
        this.state = state;
        this.cities = cities;
    }

    /**
     * No-argument constructor that ORMLite needs when reading rows.
     */
    public CityModel() {
    }
}
