/*
 * Base type for game events. Each subclass reports a fixed EventType and carries its payload: the
 * side whose army was destroyed, or the soldier that was killed. Each nested handler interface
 * declares the callback for its event and extends the empty GameEventHandler, so handlers of
 * either kind share one type.
 */
package talvavio.com.romanbattles.model;

public abstract class GameEvent {

    public interface GameEventHandler {

    }

    public static class ArmyDestroyedEvent extends GameEvent {

        public interface ArmyDestroyedEventHandler extends GameEvent.GameEventHandler {
            /**
             * The argument is the flag stored by the event, available through isUserArmy.
             */
            void onArmyDestroyed(boolean userArmy);
        }

        private boolean userArmy;

        public ArmyDestroyedEvent(boolean userArmy){
            this.userArmy = userArmy;
        }

        public boolean isUserArmy() {
            return userArmy;
        }

        @Override
        public EventType getEventType() {
            return EventType.ARMY_DESTROYED;
        }
    }

    public static class UnitKilledEvent extends GameEvent {

        public interface UnitKilledEventHandler extends GameEvent.GameEventHandler {
            void onUnitKilled(SoldierBase soldierBase);
        }

        private SoldierBase soldierKilled;

        public UnitKilledEvent(SoldierBase soldierKilled) {
            this.soldierKilled = soldierKilled;
        }

        public SoldierBase getSoldierKilled() {
            return soldierKilled;
        }

        @Override
        public EventType getEventType() {
            return EventType.UNIT_KILLED;
        }
    }

    public enum EventType {
        UNIT_KILLED,
        ARMY_DESTROYED
    }

    public abstract EventType getEventType();

}
