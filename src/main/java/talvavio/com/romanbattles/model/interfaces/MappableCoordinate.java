/*
 * Integer map position with two yes/no checks: countable coordinates, and belonging to the user's
 * army.
 */
package talvavio.com.romanbattles.model.interfaces;

public interface MappableCoordinate {

    boolean canCountCoordinates();

    boolean isUserArmyForMappable();

    int getMappableX();

    int getMappableY();
}
